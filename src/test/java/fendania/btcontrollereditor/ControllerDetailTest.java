/*
 * Tests the local controller detail screen as it is reached from the controller list. setUp writes
 * two controller XML files, each with a 200x120 PNG, to mounted storage, plus a kept site list
 * that names only "pad", and then launches the list activity. open taps a list row, takes the
 * intent the list started and builds the detail activity from it, so each detail gets exactly the
 * extras the list sends. The tests cover the shown details, copying with its name checks and
 * overwrite confirmation, and deleting followed by a list refresh. Static state in
 * Class_ChangeMonitor and Class_ControllerInternalInfo is reset first because it lives on between
 * tests.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 (controller detail), 10 (copy) and 11 (delete), reached from the list as a person does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerDetailTest {

	/**
	 * Storage directory from mountStorage; the list, the detail and the assertions all read
	 * controller files here.
	 */
	private File dir;
	/**
	 * Kept as a controller rather than an activity so the delete test can stop the list and later
	 * restart it to see the refresh.
	 */
	private ActivityController<Activity_ControllerManager> list;

	@Before
	public void setUp() throws Exception {
		dir = TestSupport.mountStorage();
		// Cleared so an earlier test cannot leave a refresh pending; the copy test checks that a
		// copy sets it again.
		Class_ChangeMonitor.bControllerDetailsChanged = false;
		// Emptied so the controller info is rebuilt from the kept list written below rather than
		// left over from an earlier test.
		Class_ControllerInternalInfo.lControllers.clear();
		Context app = RuntimeEnvironment.getApplication();
		// the kept site list, as the shared-controller screens save it
		TestSupport.write(new File(app.getFilesDir(), "controllerList.txt"),
				"C,pad,Jo,f1/pad.xml,Two buttons,5,1,0,2024-01-02,2,f1,1234\n");
		// Each XML refers to its own name plus ".png"; the copy test relies on the 200 px width to
		// recognise the copied image.
		for (String s : new String[] {"pad", "mine"}) {
			TestSupport.write(new File(dir, s + ".xml"), TestSupport.controllerXml(s, s + ".png", ""));
			TestSupport.writePng(new File(dir, s + ".png"), 200, 120, 0xFF1565C0);
		}
		// The list reads the directory during setup and sorts by name, so MINE is row 0 and PAD is
		// row 1.
		list = Robolectric.buildActivity(Activity_ControllerManager.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Taps the list row and starts the detail with the intent the list sent. */
	private Activity_ControllerDetail open(int iRow) {
		ListView lv = (ListView) list.get().findViewById(android.R.id.list);
		// getView builds a fresh row for the position, so the click does not depend on the list
		// having been laid out.
		lv.performItemClick(lv.getAdapter().getView(iRow, null, lv), iRow, iRow);
		// getNextStartedActivity consumes the intent, so each call takes the intent its own click
		// produced.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		return Robolectric.buildActivity(Activity_ControllerDetail.class, intent).setup().get();
	}

	/**
	 * Takes a root view so the same helper works for activities and for dialogs through their
	 * decor view.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static AlertDialog copy(Activity_ControllerDetail d, String sName) {
		d.findViewById(R.id.llDetailCopy).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The title check names "pad", so copy only suits a detail opened on PAD.
		assertEquals("Copying " + "pad", text(dlg.getWindow().getDecorView(), R.id.tvCopyTitle));
		((EditText) dlg.findViewById(R.id.etNewControllerName)).setText(sName);
		dlg.findViewById(R.id.btnCopy_OK).performClick();
		return dlg;
	}

	@Test
	public void detailShowsKeptSiteDetailsOrNone() {
		// PAD's creator, description and category come from its row in the kept site list written
		// in setUp.
		Activity_ControllerDetail d = open(1); // PAD (MINE is row 0)
		assertEquals("PAD", text(d.getWindow().getDecorView(), R.id.tvDetails_ControllerName));
		assertNotNull(((ImageView) d.findViewById(R.id.ivDetails_image)).getDrawable());
		assertEquals("Jo", text(d.getWindow().getDecorView(), R.id.tvDetailCreatedBy));
		assertEquals("Two buttons", text(d.getWindow().getDecorView(), R.id.tvDetailDescription));
		assertEquals("Snes", text(d.getWindow().getDecorView(), R.id.tvDetailCategory));

		d = open(0);
		assertEquals("MINE", text(d.getWindow().getDecorView(), R.id.tvDetails_ControllerName));
		// MINE has no row in the kept list, so a placeholder replaces the creator, and the
		// description and category title are hidden.
		assertEquals("No details available", text(d.getWindow().getDecorView(), R.id.tvDetailCreatedBy));
		assertEquals(View.GONE, d.findViewById(R.id.tvDetailDescription).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.tvDetailTitleCategory).getVisibility());
	}

	@Test
	public void copyRenamesReferencesCopiesImageAndConfirmsOverwrite() throws Exception {
		Activity_ControllerDetail d = open(1);
		// With an empty name the copy becomes "pad_new": the name attribute and the image
		// reference are both rewritten, and the PNG is copied as well.
		AlertDialog dlg = copy(d, "");
		assertFalse(dlg.isShowing());
		String xml = TestSupport.read(new File(dir, "pad_new.xml"));
		assertTrue(xml, xml.contains("<btcontroller name=\"pad_new\""));
		assertTrue(xml, xml.contains("controller_image=\"pad_new.png\""));
		assertEquals(200, BitmapFactory.decodeFile(new File(dir, "pad_new.png").getPath()).getWidth());
		assertEquals("pad has been copied", ShadowToast.getTextOfLatestToast());
		assertTrue(Class_ChangeMonitor.bControllerDetailsChanged);

		// a bad name only warns
		dlg = copy(d, "pad copy");
		// The warning opens on top while the copy dialog stays open, and no file with the rejected
		// name is written.
		assertEquals(d.getString(R.string.controller_must_contain_letters_and_numbers_only_warning),
				text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tvWarningContent));
		assertTrue(dlg.isShowing());
		assertFalse(new File(dir, "pad copy.xml").exists());

		// an existing target asks first; COPY overwrites it
		TestSupport.write(new File(dir, "mine.xml"), "old");
		copy(d, "mine");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm text is the target name followed by the warning string; mine.xml keeps "old"
		// until OK is pressed.
		assertEquals("mine" + d.getString(R.string.already_exists_warning),
				text(confirm.getWindow().getDecorView(), R.id.tvOkCancelContent));
		assertEquals("old", TestSupport.read(new File(dir, "mine.xml")));
		confirm.findViewById(R.id.btnOkCancel_OK).performClick();
		assertTrue(TestSupport.read(new File(dir, "mine.xml")).contains("controller_image=\"mine.png\""));
		assertFalse(confirm.isShowing());

		// its own name, confirmed: the XML stays whole
		String sPad = TestSupport.read(new File(dir, "pad.xml"));
		// Copying onto its own name must not truncate the source; the file is compared byte for
		// byte with its earlier content.
		copy(d, "pad");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOkCancel_OK).performClick();
		assertEquals(sPad, TestSupport.read(new File(dir, "pad.xml")));

		// a missing image: the XML is copied, the image is not, and a warning says so
		new File(dir, "pad.png").delete();
		copy(d, "pad2");
		assertTrue(new File(dir, "pad2.xml").exists());
		assertFalse(new File(dir, "pad2.png").exists());
		// The warning gives the full path of the missing image, built from
		// Tools.strBTControllerDir.
		assertEquals("Unable to locate file: " + Tools.strBTControllerDir + "pad.png, please confirm the file exists",
				text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tvWarningContent));
	}

	@Test
	public void deleteRemovesXmlClearsSelectionAndListRefreshes() throws Exception {
		Activity_ControllerDetail d = open(1);
		Context app = RuntimeEnvironment.getApplication();
		// Opening the detail has already stored PAD's file as the selected controller.
		assertEquals("pad.xml", PreferenceManager.getDefaultSharedPreferences(app).getString("sControllerXml", ""));
		// The list is stopped as it is when the detail covers it, so the return goes through
		// restart and resume.
		list.pause().stop();

		d.findViewById(R.id.llDetailDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.are_you_sure_you_want_to_delete) + "pad?",
				text(confirm.getWindow().getDecorView(), R.id.tvOkCancelContent));
		confirm.findViewById(R.id.btnOkCancel_OK).performClick();
		assertFalse(new File(dir, "pad.xml").exists());
		// The default "x" shows that the key now holds an empty string; if the key had been
		// removed, "x" would come back.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("sControllerXml", "x"));
		assertEquals("pad has been removed", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());

		// After the restart the list shows only MINE, so the return after a delete rebuilds it;
		// idle runs the work posted to the main looper.
		list.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) list.get().findViewById(android.R.id.list)).getAdapter().getCount());

		// deleting what is already gone warns and stays
		Activity_ControllerDetail gone = open(0);
		// The file goes after the detail has opened, so the confirmed delete finds nothing, warns
		// and leaves the detail open.
		new File(dir, "mine.xml").delete();
		gone.findViewById(R.id.llDetailDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOkCancel_OK).performClick();
		assertEquals(gone.getString(R.string.failed_to_delete_warning),
				text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tvWarningContent));
		assertFalse(gone.isFinishing());
	}
}
