/*
 * Exercises the shared-controller detail screen against a controllers web site reached over HTTP.
 * setUp prepares storage and uploads a controller under a fresh name, keeping the delete code the
 * site returns. tearDown deletes that controller and restores the download-hit address, which one
 * test points at an unreachable port. Each test opens the detail by name or by link, waits with
 * idleUntil for the network results to reach the views, and then checks the view text, the files
 * in the controllers folder, the counts the site lists, and the static state in Constants,
 * Class_ControllerInternalInfo and Class_ChangeMonitor.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 14 to 19 and 2 on the shared-controller detail, and the start's address resolution, against
 * the stand-in site with a controller uploaded by this test.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDetailTest {

	private File dir;
	/**
	 * Unique for each test, so runs never find each other's uploads on the site.
	 */
	private String sName;
	/**
	 * Delete code returned by the upload; tearDown needs it to remove the controller.
	 */
	private String sCode;

	@Before
	public void setUp() throws Exception {
		dir = SiteSupport.prepare();
		sName = SiteSupport.unique("dd");
		sCode = SiteSupport.upload(sName, Class_Category.SNES);
	}

	@After
	public void tearDown() throws Exception {
		// Undoes the address change made by the report test, so later tests send hits to the
		// working site.
		Constants.BTWebSiteDownloadHit = SiteSupport.SITE + "downloadHit.php";
		// Deletes the upload by name and code, so uploads do not pile up on the site.
		SiteSupport.get("deleteController.php?ControllerName=" + sName + "&DeleteCode=" + sCode);
	}

	private Activity_ControllerDownloadDetail open(Intent intent) {
		return Robolectric.buildActivity(Activity_ControllerDownloadDetail.class, intent).setup().get();
	}

	/**
	 * The detail screen looks the controller up from the DOWNLOADS_CONTROLLER_NAME extra.
	 */
	private Activity_ControllerDownloadDetail openByName() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_ControllerDownloadDetail.class);
		intent.putExtra(Activity_ControllerDownloadDetail.DOWNLOADS_CONTROLLER_NAME, sName);
		return open(intent);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Builds every row view through the adapter and joins their description texts, each followed
	 * by a space; a later contains(NAME + " ") then matches the end of a row's text, not just a
	 * prefix.
	 */
	private static String managerRows(Activity_ControllerManager manager) {
		ListView list = (ListView) manager.findViewById(android.R.id.list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(text(list.getAdapter().getView(i, null, list), R.id.ivControllerDesc)).append(' ');
		}
		return rows.toString();
	}

	/**
	 * Returns "" instead of failing when no warning dialog is showing, so it can serve as an
	 * idleUntil condition that is polled before the dialog appears.
	 */
	private static String warning() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg != null && dlg.isShowing() && dlg.findViewById(R.id.tvWarningContent) != null
				? text(dlg.getWindow().getDecorView(), R.id.tvWarningContent) : "";
	}

	@Test
	public void startResolvesTheSiteAddress() throws Exception {
		Application_BTControllerEditor app = (Application_BTControllerEditor) RuntimeEnvironment.getApplication();
		// The URLs are emptied and onCreate is run again, so the start-up routine has to fill them
		// in afresh; awaitStart waits for that background work.
		Constants.strControllersURL = "";
		Constants.BTViewControllerURL = "";
		app.onCreate();
		SiteSupport.awaitStart();
		// The base address and every page URL built from it are filled in from the resolved site.
		assertEquals("http://controllers.example", Constants.BTBASE_SITE);
		assertEquals(SiteSupport.SITE + "getControllers.php", Constants.strControllersURL);
		assertEquals(SiteSupport.SITE + "viewController.php?ControllerName=", Constants.BTViewControllerURL);
		assertEquals(SiteSupport.SITE + "deleteController.php", Constants.BTWebSiteDeleteController);
		// the address the site redirects to, or the fixed address when no site answers
		assertEquals("http://127.0.0.1", Class_URL.resolveURLRedirect("http://127.0.0.1").toExternalForm());
		assertEquals("http://controllers.example", Class_URL.resolveURLRedirect("http://localhost:1").toExternalForm());
	}

	@Test
	public void downloadPutsTheControllerInTheFolderAndCountsIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The manager is opened through the launcher intent and must not list the controller yet;
		// pause and stop let it be restarted later so it reloads its list.
		ActivityController<Activity_ControllerManager> manager = Robolectric.buildActivity(Activity_ControllerManager.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		assertFalse(managerRows(manager.get()).contains(sName.toUpperCase()));
		manager.pause().stop();

		final Activity_ControllerDownloadDetail activity = openByName();
		// not in the kept list: fetched from the site
		TestSupport.idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.tvDownloadCreatedBy).equals("tester"), 10000);
		View root = activity.getWindow().getDecorView();
		assertEquals(sName.toUpperCase(), text(root, R.id.tvDownloadDetails_ControllerName));
		// The category SNES is shown as "Snes".
		assertEquals("Snes", text(root, R.id.tvDownloadCategory));
		assertEquals("about " + sName, text(root, R.id.tvDownloadDescription));
		// The download count starts at 0 for a new upload.
		assertEquals("0", text(root, R.id.tvDownloadDetailsDownloads));

		activity.findViewById(R.id.ivDownloaded).performClick();
		// The progress bar shows as soon as the download starts.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadProgessBar1).getVisibility());
		// The count reaching 1 marks the end; by then the bar has advanced and been hidden again.
		TestSupport.idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.tvDownloadDetailsDownloads).equals("1"), 10000);
		assertTrue(((ProgressBar) activity.findViewById(R.id.downloadProgessBar1)).getProgress() > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.downloadProgessBar1).getVisibility());
		// The downloaded XML equals what controllerXml builds with an empty layout, and the PNG
		// bytes equal what the site serves.
		assertEquals(TestSupport.controllerXml(sName, sName + ".png", ""), TestSupport.read(new File(dir, sName + ".xml")));
		assertArrayEquals(SiteSupport.png(0x3366CC), Files.readAllBytes(new File(dir, sName + ".png").toPath()));
		// Field 5 of the site's listing for the controller is its download count.
		assertEquals("1", SiteSupport.listed(sName)[5]);
		// The kept list entry is updated to the same count.
		assertEquals(1, Class_ControllerInternalInfo.GetControllerDetailsByXMLName(sName).iDownloads);

		// back in the controller list
		activity.finish();
		// Restarting and resuming the manager makes it reload its list, which now holds the
		// downloaded controller.
		manager.restart().resume();
		assertTrue(managerRows(manager.get()).contains(sName.toUpperCase() + " "));
	}

	@Test
	public void thumbsUpAndDownAreCountedForAControllerOfTheKeptList() throws Exception {
		// Loads the kept list from the site's controller list, so the detail screen fills in at
		// once from it; CreatedBy is read without waiting.
		Class_ControllerInternalInfo.KeepControllerList(RuntimeEnvironment.getApplication(), SiteSupport.get("getControllers.php"));
		Class_ControllerDetails kept = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(sName);
		kept.iThumbsUp = 2000; // as the site might list them: shown as "2.00k" and "1.00k"
		kept.iThumbsDown = 1002;
		final Activity_ControllerDownloadDetail activity = openByName();
		final View root = activity.getWindow().getDecorView();
		assertEquals("tester", text(root, R.id.tvDownloadCreatedBy));
		// 1002 is shown as "1.00k".
		assertEquals("1.00k", text(root, R.id.tvDownloadDetailsThumbsDown));

		// Each click shows that button's progress bar, and the next click waits until the bar is
		// hidden again.
		activity.findViewById(R.id.ivThumbsUp).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.thumbsuppbar).getVisibility());
		TestSupport.idleUntil(() -> activity.findViewById(R.id.thumbsuppbar).getVisibility() == View.GONE, 10000);
		activity.findViewById(R.id.ivThumbsDown).performClick();
		TestSupport.idleUntil(() -> activity.findViewById(R.id.thumbsdownpbar).getVisibility() == View.GONE, 10000);
		activity.findViewById(R.id.ivThumbsDown).performClick();
		TestSupport.idleUntil(() -> activity.findViewById(R.id.thumbsdownpbar).getVisibility() == View.GONE, 10000);

		// Local counts go from 2000 to 2001 and from 1002 to 1004, and are compared through
		// ToSimpleAmount.
		assertEquals(Tools.ToSimpleAmount(2001), text(root, R.id.tvDownloadDetailsThumbsUp));
		assertEquals(Tools.ToSimpleAmount(1004), text(root, R.id.tvDownloadDetailsThumbsDown));
		String[] listed = SiteSupport.listed(sName);
		// The site itself only saw these three votes, so it lists 1 up and 2 down; the 2000 and
		// 1002 existed only in the kept entry.
		assertEquals("1", listed[6]);
		assertEquals("2", listed[7]);
		// The kept entry is changed in place, so the same object shows the new counts.
		assertEquals(2001, kept.iThumbsUp);
		assertEquals(1004, kept.iThumbsDown);
		assertTrue(Class_ChangeMonitor.bDownloadDataChanged);
	}

	@Test
	public void reportIsSentWithItsMessageAndAFailureShowsTheReason() throws Exception {
		final Activity_ControllerDownloadDetail activity = openByName();
		TestSupport.idleUntil(() -> !text(activity.getWindow().getDecorView(), R.id.tvDownloadCreatedBy).isEmpty(), 10000);

		activity.findViewById(R.id.llDownloadDetailReport).performClick();
		final AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The title uses the name as uploaded, not upper-cased.
		assertEquals("Report " + sName, text(dlg.getWindow().getDecorView(), R.id.tvReportTitle));
		((EditText) dlg.findViewById(R.id.etReport)).setText("rude words & more");
		dlg.findViewById(R.id.btnReport).performClick();
		// The dialog closes once the report is sent, and a thank-you toast follows.
		TestSupport.idleUntil(() -> !dlg.isShowing(), 10000);
		assertEquals("Thank you, your report has been sent", ShadowToast.getTextOfLatestToast());

		// the site cannot be reached
		Constants.BTWebSiteDownloadHit = "http://controllers.example:1/btcontroller/downloadHit.php";
		activity.findViewById(R.id.llDownloadDetailReport).performClick();
		final AlertDialog dlg2 = ShadowAlertDialog.getLatestAlertDialog();
		dlg2.findViewById(R.id.btnReport).performClick();
		TestSupport.idleUntil(() -> warning().startsWith("Reporting failed: "), 10000);
		// On failure the report dialog stays open with its Report button visible, and the warning
		// gives the reason after "Reporting failed: ".
		assertTrue(dlg2.isShowing());
		assertEquals(View.VISIBLE, dlg2.findViewById(R.id.btnReport).getVisibility());
	}

	@Test
	public void deleteRefusesACodeNotOfNineDigitsOrNotTheController() throws Exception {
		final Activity_ControllerDownloadDetail activity = openByName();
		TestSupport.idleUntil(() -> !text(activity.getWindow().getDecorView(), R.id.tvDownloadCreatedBy).isEmpty(), 10000);
		activity.findViewById(R.id.llDownloadDetailDelete).performClick();
		final AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deleting " + sName, text(dlg.getWindow().getDecorView(), R.id.tvDeleteControllerTitle));
		EditText etCode = (EditText) dlg.findViewById(R.id.etDeleteCode);

		// A code one digit short is refused at once, before any request, so the warning is read
		// without waiting.
		etCode.setText(sCode.substring(1));
		dlg.findViewById(R.id.btnDeleteConfirm).performClick();
		assertEquals("The delete code must be 9 digits", warning());

		// Swaps the first digit so the code keeps its length but is wrong, for example 123456789
		// becomes 923456789 and 923456789 becomes 123456789.
		etCode.setText(sCode.charAt(0) == '9' ? "1" + sCode.substring(1) : "9" + sCode.substring(1));
		dlg.findViewById(R.id.btnDeleteConfirm).performClick();
		// The site refuses the wrong code: the controller stays listed, the screen stays open and
		// no refresh is flagged.
		TestSupport.idleUntil(() -> warning().equals("Invalid code or server error"), 10000);
		assertNotNull(SiteSupport.listed(sName));
		assertFalse(activity.isFinishing());
		assertFalse(Class_ChangeMonitor.bDownloadRefreshRequired);
	}

	@Test
	public void shareSendsTheViewLinkWhosePageOpensTheDetail() throws Exception {
		Activity_ControllerDownloadDetail activity = openByName();
		activity.findViewById(R.id.llDownloadDetailShare).performClick();
		// Share starts a chooser that wraps an ACTION_SEND intent with plain text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String sLink = SiteSupport.SITE + "viewController.php?ControllerName=" + sName;
		// The shared text contains the view-page link for the controller, followed by a space.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(sLink + " "));
		// The view page the link leads to holds an href in the app's own link form for the same
		// name, which leads back into the app.
		assertTrue(SiteSupport.get(sLink.substring(SiteSupport.SITE.length())).contains("href=\"btcontroller://controller/" + sName + "\""));
	}

	@Test
	public void linkOpensTheDetailOfItsControllerOrWarnsWhenUnknown() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.BTCatchURL + sName));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		// The package manager has to resolve a browsable VIEW intent for BTCatchURL plus the name
		// to some activity; the class is loaded from the resolved name, so the test follows the
		// manifest's choice.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertNotNull(ri);
		@SuppressWarnings("unchecked")
		Class<Activity_ControllerDownloadDetail> cls = (Class<Activity_ControllerDownloadDetail>) Class.forName(ri.activityInfo.name);
		final Activity_ControllerDownloadDetail activity = Robolectric.buildActivity(cls, link).setup().get();
		// The name is shown straight from the link, while the description and image arrive later
		// from the site.
		assertEquals(sName.toUpperCase(), text(activity.getWindow().getDecorView(), R.id.tvDownloadDetails_ControllerName));
		TestSupport.idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.tvDownloadDescription).equals("about " + sName), 10000);
		final ImageView image = (ImageView) activity.findViewById(R.id.ivDetailsDownload_image);
		// Waits until the image view holds a decoded bitmap.
		TestSupport.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 10000);

		// An unknown name makes the screen show the can't-find warning.
		Robolectric.buildActivity(cls, new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.BTCatchURL + sName + "_none"))).setup();
		TestSupport.idleUntil(() -> warning().equals("Unable to find controller, please try again later"), 10000);
	}

	@Test
	public void helpExplainsTheScreen() {
		Activity_ControllerDownloadDetail activity = openByName();
		activity.findViewById(R.id.llDownloadDetailHelp).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The help dialog's text starts with its description of the screen, and OK closes it.
		assertTrue(text(dlg.getWindow().getDecorView(), R.id.tvHelpContent).startsWith("On this screen you can download, like, and dislike"));
		dlg.findViewById(R.id.btnOk).performClick();
		assertFalse(dlg.isShowing());
	}
}
