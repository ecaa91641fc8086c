/*
 * Tests the downloads browser against a live site helper. setUp uploads two uniquely named
 * controllers, one in NES and one in PSX, and keeps the code each upload returns; tearDown deletes
 * both with those codes and restores the controllers URL that one test changes. browse stores the
 * category preference and then builds the activity, fetched waits for the progress bar to go, and
 * row, tap and warning read the list and the latest dialog. The tests cover category filtering and
 * opening the detail, "new" marks driven by lLastUpdate, refreshes on return from the detail, and
 * failed fetches.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: browsing the stand-in site's controllers by category, with two controllers of this test. */
@RunWith(RobolectricTestRunner.class)
public class ControllerDownloadsTest {

	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000; the long literal makes the whole
	 * product long.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Uploaded names come from SiteSupport.unique so the controllers cannot clash with others on
	 * the site.
	 */
	private String sNes;
	/**
	 * Codes returned by upload; tearDown and the delete test need them to remove the controllers.
	 */
	private String sNesCode;
	private String sPsx;
	private String sPsxCode;

	@Before
	public void setUp() throws Exception {
		// prepare runs before any upload, which all go through SiteSupport.
		SiteSupport.prepare();
		sNes = SiteSupport.unique("dlnes");
		sNesCode = SiteSupport.upload(sNes, Class_Category.NES);
		sPsx = SiteSupport.unique("dlpsx");
		sPsxCode = SiteSupport.upload(sPsx, Class_Category.PSX);
	}

	@After
	public void tearDown() throws Exception {
		// The URL is restored before the deletes, because aFailedFetchWarnsAndKeepsTheKeptList
		// points it elsewhere and @After runs even when a test fails.
		Constants.strControllersURL = SiteSupport.SITE + "getControllers.php";
		SiteSupport.get("deleteController.php?ControllerName=" + sNes + "&DeleteCode=" + sNesCode);
		SiteSupport.get("deleteController.php?ControllerName=" + sPsx + "&DeleteCode=" + sPsxCode);
	}

	/** Starts the browser as the controller list's Downloads menu does, showing the given category. */
	private static ActivityController<Activity_ControllerDownloads> browse(int iCategory) {
		// The activity reads the category from this preference when it starts, as the list's
		// Downloads menu leaves it.
		Tools.SavePrefInt(Constants.PREF_CATEGORY, iCategory, RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(Activity_ControllerDownloads.class,
				new Intent(RuntimeEnvironment.getApplication(), Activity_ControllerDownloads.class)).setup();
	}

	/** Waits for the site's list to arrive. */
	private static void fetched(final Activity_ControllerDownloads activity) throws Exception {
		// The progress bar is gone once a fetch ends, whether it succeeded or failed; the wait
		// gives up after 10 s.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.pbDownloads).getVisibility() == View.GONE, 10000);
	}

	/** How a controller's row is shown: null when not shown, else "*" when marked new and "+" when marked downloaded. */
	private static String row(Activity_ControllerDownloads activity, String sName) {
		// Idling lets posted adapter updates reach the list first. Only laid-out children are
		// searched, so a row outside them reads as null.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.lvDownloads);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tvDownloadItemName)).getText().toString().equals(sName)) {
				return (row.findViewById(R.id.tvDownloadItemNew).getVisibility() == View.VISIBLE ? "*" : "")
						+ (row.findViewById(R.id.ivDownloadItemDownloaded).getVisibility() == View.VISIBLE ? "+" : "");
			}
		}
		return null;
	}

	/**
	 * Unlike row, tap builds every adapter row, so it finds rows that are not on screen, and it
	 * fails when the name is absent.
	 */
	private static Intent tap(Activity_ControllerDownloads activity, String sName) {
		ListView list = (ListView) activity.findViewById(R.id.lvDownloads);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tvDownloadItemName)).getText().toString().equals(sName)) {
				list.performItemClick(row, i, i);
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError(sName + " not shown");
	}

	private static String warning() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" unless the latest dialog is showing and holds the warning text view, so other
		// dialogs never count as warnings.
		return dlg != null && dlg.isShowing() && dlg.findViewById(R.id.tvWarningContent) != null
				? ((TextView) dlg.findViewById(R.id.tvWarningContent)).getText().toString() : "";
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachCategoryShowsItsOwnAndATapOpensTheDetail() throws Exception {
		Activity_ControllerDownloads activity = browse(Class_Category.NES).get();
		fetched(activity);
		// NES shows the NES upload and not the PSX one.
		assertNotNull(row(activity, sNes));
		assertNull(row(activity, sPsx));
		// the row's last count reads whole on Robolectric's 320dp-wide screen
		TextView dislikes = (TextView) ((ListView) activity.findViewById(R.id.lvDownloads)).getChildAt(0).findViewById(R.id.tvDownloadItemThumbsDown);
		int[] at = new int[2];
		dislikes.getLocationInWindow(at);
		// The view must be at least its left padding plus the measured text width, and its right
		// edge must stay inside the decor view.
		assertTrue(dislikes.getWidth() >= dislikes.getPaddingLeft() + dislikes.getPaint().measureText(dislikes.getText().toString()));
		assertTrue(at[0] + dislikes.getWidth() <= activity.getWindow().getDecorView().getWidth());

		((Spinner) activity.findViewById(R.id.spDownloadsCategory)).setSelection(Class_Category.PSX);
		// Changing the spinner filters the list again; the PSX row has 2 s to appear, and the
		// choice is written back to the preference.
		TestSupport.idleUntil(() -> row(activity, sPsx) != null, 2000);
		assertNull(row(activity, sNes));
		assertEquals(Class_Category.PSX, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.PREF_CATEGORY, -1));

		Intent detail = tap(activity, sPsx);
		assertEquals(Activity_ControllerDownloadDetail.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the tapped name under DOWNLOADS_CONTROLLER_NAME.
		assertEquals(sPsx, detail.getStringExtra(Activity_ControllerDownloadDetail.DOWNLOADS_CONTROLLER_NAME));
	}

	@Test
	public void newShowsTheControllersMadeAvailableAfterTheLastUpdate() throws Exception {
		// A last update one day ago makes both fresh uploads new, so each shows "*" and neither
		// shows "+".
		Tools.SavePrefLong("lLastUpdate", System.currentTimeMillis() - DAY, RuntimeEnvironment.getApplication());
		ActivityController<Activity_ControllerDownloads> visit = browse(Class_Category.NEW);
		fetched(visit.get());
		assertEquals("*", row(visit.get(), sNes));
		assertEquals("*", row(visit.get(), sPsx));
		long lStart = System.currentTimeMillis();
		visit.get().finish();
		visit.pause().stop().destroy();
		long lSaved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("lLastUpdate", 0);
		// The saved time lies within the minute before lStart and not after it, so it is a time
		// taken before the finish.
		assertTrue(lSaved > lStart - 60000 && lSaved <= lStart);

		// A last update one day ahead leaves nothing newer, so the NEW category shows neither
		// upload.
		Tools.SavePrefLong("lLastUpdate", System.currentTimeMillis() + DAY, RuntimeEnvironment.getApplication());
		Activity_ControllerDownloads activity = browse(Class_Category.NEW).get();
		fetched(activity);
		assertNull(row(activity, sNes));
		assertNull(row(activity, sPsx));
	}

	@Test
	public void onReturnChangedDataRefreshesMarksAndADeleteFetchesAgain() throws Exception {
		ActivityController<Activity_ControllerDownloads> browser = browse(Class_Category.NES);
		fetched(browser.get());
		assertEquals("*", row(browser.get(), sNes));

		// download in the detail (listed with 1500 downloads, shown as "1.50k"); a stale link opened
		// meanwhile fetches and keeps the site's list again; then back
		Class_ControllerInternalInfo.GetControllerDetailsByXMLName(sNes).iDownloads = 1500;
		Intent intent = tap(browser.get(), sNes);
		// The browser is paused and stopped while the detail is in front, as in real navigation.
		browser.pause().stop();
		final Activity_ControllerDownloadDetail detail = Robolectric.buildActivity(Activity_ControllerDownloadDetail.class, intent).setup().get();
		detail.findViewById(R.id.ivDownloaded).performClick();
		// Tapping the downloaded icon bumps the count to 1501 once the site answers, and the
		// detail shows it through ToSimpleAmount.
		TestSupport.idleUntil(() -> Class_ControllerInternalInfo.GetControllerDetailsByXMLName(sNes).iDownloads == 1501, 10000);
		assertEquals(Tools.ToSimpleAmount(1501), ((TextView) detail.findViewById(R.id.tvDownloadDetailsDownloads)).getText().toString());
		// An ACTION_VIEW link to a name the site does not have opens a second detail, which warns
		// that it cannot find the controller.
		Robolectric.buildActivity(Activity_ControllerDownloadDetail.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.BTCatchURL + sNes + "_gone"))).setup();
		TestSupport.idleUntil(() -> warning().equals("Unable to find controller, please try again later"), 10000);
		browser.restart().resume();
		// On return the row keeps its new mark and gains the downloaded mark.
		assertEquals("*+", row(browser.get(), sNes));

		// delete in the detail, then back: the site's list is fetched again
		intent = tap(browser.get(), sNes);
		browser.pause().stop();
		final Activity_ControllerDownloadDetail detail2 = Robolectric.buildActivity(Activity_ControllerDownloadDetail.class, intent).setup().get();
		detail2.findViewById(R.id.llDownloadDetailDelete).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.etDeleteCode)).setText(sNesCode);
		dlg.findViewById(R.id.btnDeleteConfirm).performClick();
		TestSupport.idleUntil(detail2::isFinishing, 10000);
		browser.restart().resume();
		final Activity_ControllerDownloads activity = browser.get();
		// On return the site's list is fetched again and the deleted row disappears.
		TestSupport.idleUntil(() -> row(activity, sNes) == null, 10000);
	}

	@Test
	public void aFailedFetchWarnsAndKeepsTheKeptList() throws Exception {
		// A first visit fetches PSX and keeps the list; the in-memory list is then cleared, so a
		// later row can only come from the kept copy.
		ActivityController<Activity_ControllerDownloads> visit = browse(Class_Category.PSX);
		fetched(visit.get());
		visit.pause().stop().destroy();
		Class_ControllerInternalInfo.lControllers.clear();

		Constants.strControllersURL = SiteSupport.SITE + "missing.php";
		final Activity_ControllerDownloads activity = browse(Class_Category.PSX).get();
		fetched(activity);
		// A page the site lacks gives the failure text followed by " HTTP 404", and the kept list
		// still shows the PSX row.
		assertEquals(activity.getString(R.string.ctrldownloads_refresh_failed) + " HTTP 404", warning());
		assertNotNull(row(activity, sPsx));

		// An unreachable host gives the failure text with some other reason, never the 404 ending.
		Constants.strControllersURL = "http://controllers.example:1/btcontroller/getControllers.php";
		final Activity_ControllerDownloads activity2 = browse(Class_Category.PSX).get();
		fetched(activity2);
		assertTrue(warning(), warning().startsWith(activity.getString(R.string.ctrldownloads_refresh_failed) + " ")
				&& !warning().endsWith("HTTP 404"));
		assertNotNull(row(activity2, sPsx));
	}
}
