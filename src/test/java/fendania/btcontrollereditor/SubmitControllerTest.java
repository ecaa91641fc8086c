/*
 * Tests the submit screen against the controller site used by SiteSupport. setUp writes a uniquely
 * named controller XML and PNG into fresh storage. open starts Activity_SubmitController with
 * extras naming them, fill types the form and presses Submit, and warning reads the latest dialog
 * if one is showing. A delete code from a successful submit or upload is kept in sCode, and
 * tearDown uses it to remove the controller, because the site keeps its data between runs.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: a saved controller submitted to the stand-in site, and the submit screen's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SubmitControllerTest {

	private File dir;
	private String sName;
	/**
	 * Delete code for the controller put on the site, or null when none was; either the submit
	 * screen or SiteSupport.upload sets it.
	 */
	private String sCode;

	@Before
	public void setUp() throws Exception {
		dir = SiteSupport.prepare();
		// A run-unique name, so the site holds no earlier controller under it.
		sName = SiteSupport.unique("sub");
		TestSupport.write(new File(dir, sName + ".xml"), TestSupport.controllerXml(sName, sName + ".png", ""));
		Files.write(new File(dir, sName + ".png").toPath(), SiteSupport.png(0x884422));
	}

	@After
	public void tearDown() throws Exception {
		if (sCode != null) {
			// The delete is a plain GET with the name and code as query parameters; its reply is
			// ignored.
			SiteSupport.get("deleteController.php?ControllerName=" + sName + "&DeleteCode=" + sCode);
		}
	}

	/** Starts the submit screen as the controller detail's Submit does. */
	private Activity_SubmitController open(String sImage) {
		// The XML extra carries only the controller name, while the image extra is a full path, so
		// a missing image can be tested by path alone.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_SubmitController.class);
		intent.putExtra("submitXMLFile", sName);
		intent.putExtra("submitIMGFile", sImage);
		return Robolectric.buildActivity(Activity_SubmitController.class, intent).setup().get();
	}

	private static void fill(Activity_SubmitController activity, String sCreatedBy, String sDescription) {
		((EditText) activity.findViewById(R.id.etSubmitCreatedBy)).setText(sCreatedBy);
		((EditText) activity.findViewById(R.id.etSubmitDescription)).setText(sDescription);
		activity.findViewById(R.id.btnSubmit).performClick();
	}

	/**
	 * Latest dialog as title: content, or an empty string when no warning layout is showing; the
	 * empty case lets idleUntil poll until a warning appears.
	 */
	private static String warning() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg != null && dlg.isShowing() && dlg.findViewById(R.id.tvWarningContent) != null
				? ((TextView) dlg.findViewById(R.id.tvWarningTitle)).getText() + ": "
						+ ((TextView) dlg.findViewById(R.id.tvWarningContent)).getText() : "";
	}

	@Test
	public void submittedControllerIsListedAndItsCodeDeletesIt() throws Exception {
		final Activity_SubmitController activity = open(dir + "/" + sName + ".png");
		// The screen shows the name upper-cased.
		assertEquals(sName.toUpperCase(), ((TextView) activity.findViewById(R.id.tvSubmitControllerName)).getText().toString());
		((Spinner) activity.findViewById(R.id.spSubmitCategory)).setSelection(2);
		fill(activity, "Ann", "Two buttons");
		// The upload finishes asynchronously, so the main looper is polled for up to 10 seconds
		// until the done panel replaces the form.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.llSubmitDone).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, activity.findViewById(R.id.llSubmitForm).getVisibility());
		sCode = ((TextView) activity.findViewById(R.id.tvSubmitDeleteCode)).getText().toString();
		assertTrue(sCode, sCode.matches("\\d{9}"));
		// A successful submit sets the download refresh flag, which prepare cleared.
		assertTrue(Class_ChangeMonitor.bDownloadRefreshRequired);
		// List fields used here: 2 creator, 3 path of the stored XML, 4 description, 9 category
		// id.
		String[] listed = SiteSupport.listed(sName);
		assertEquals("Ann", listed[2]);
		assertEquals("Two buttons", listed[4]);
		assertEquals(String.valueOf(Class_Category.N64), listed[9]);
		assertEquals(TestSupport.read(new File(dir, sName + ".xml")), SiteSupport.get(listed[3]));
		activity.findViewById(R.id.btnSubmitDone).performClick();
		assertTrue(activity.isFinishing());

		// the code shown deletes it through the download detail screen
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_ControllerDownloadDetail.class);
		intent.putExtra(Activity_ControllerDownloadDetail.DOWNLOADS_CONTROLLER_NAME, sName);
		final Activity_ControllerDownloadDetail detail = Robolectric.buildActivity(Activity_ControllerDownloadDetail.class, intent).setup().get();
		// The detail screen loads asynchronously; the creator field reading Ann shows that loading
		// has finished.
		TestSupport.idleUntil(() -> ((TextView) detail.findViewById(R.id.tvDownloadCreatedBy)).getText().toString().equals("Ann"), 10000);
		detail.findViewById(R.id.llDownloadDetailDelete).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.etDeleteCode)).setText(sCode);
		dlg.findViewById(R.id.btnDeleteConfirm).performClick();
		// With the right code the detail screen finishes, and after that the name is no longer
		// listed.
		TestSupport.idleUntil(detail::isFinishing, 10000);
		assertNull(SiteSupport.listed(sName));
	}

	@Test
	public void missingFieldsOrFilesWarnAndATakenNameShowsTheSitesReason() throws Exception {
		Activity_SubmitController activity = open(dir + "/" + sName + ".png");
		// A description of a single space counts as missing.
		fill(activity, "Ann", " ");
		assertEquals("Warning: Please enter who created the controller and a description", warning());

		// Both fields are filled this time, so the XML is now the first thing missing; it is
		// reported by its full path under the controller folder.
		new File(dir, sName + ".xml").delete();
		fill(activity, "Ann", "Two buttons");
		assertEquals("Warning: Unable to find the controller file: " + dir + "/" + sName + ".xml", warning());

		// The XML is restored so that only the image path /none.png can fail.
		TestSupport.write(new File(dir, sName + ".xml"), TestSupport.controllerXml(sName, sName + ".png", ""));
		activity = open(dir + "/none.png");
		fill(activity, "Ann", "Two buttons");
		assertEquals("Warning: Unable to find the controller image: " + dir + "/none.png", warning());

		// A direct upload takes the name first; its code goes into sCode so tearDown deletes it
		// even though the second submit is refused.
		sCode = SiteSupport.upload(sName, Class_Category.NES);
		activity = open(dir + "/" + sName + ".png");
		fill(activity, "Bob", "Same name");
		final Activity_SubmitController last = activity;
		// Waits for the state after a refusal: Submit visible again with a warning showing.
		TestSupport.idleUntil(() -> last.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE && !warning().isEmpty(), 10000);
		assertEquals("Not submitted: The controller site refused the controller: controller name " + sName + " is already taken", warning());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llSubmitForm).getVisibility());
		// The list still shows the first upload's creator, so the refused submit changed nothing.
		assertEquals("tester", SiteSupport.listed(sName)[2]);
	}
}
