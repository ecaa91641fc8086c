/*
 * Checks that the builder helper appears only on the first trip to the builder, whether from a new
 * controller's setup or from a saved controller's Edit. setUp wipes the default preferences so
 * each test starts as a first run; after that trip bBuilderFirstRun is false and later trips open
 * Activity_ControllerBuilder directly. nextFromSetup drives setup through naming, an answered
 * image pick and Next, and returns the intent setup started.
 */
package fendania.btcontrollereditor;

import static fendania.btcontrollereditor.ControllerBuilderTest.click;
import static fendania.btcontrollereditor.ControllerBuilderTest.key;
import static fendania.btcontrollereditor.ControllerBuilderTest.savedXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 4: the first-run helper shown once before the builder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuilderHelperTest {

	private Context app;

	@Before
	public void setUp() {
		TestSupport.mountStorage();
		app = RuntimeEnvironment.getApplication();
		// The builder's static state is reset through ControllerBuilderTest's helper before the
		// preferences are wiped.
		ControllerBuilderTest.resetBuilderState("unused", false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	/** Names a new controller in setup, picks an image and presses Next; returns the screen it opens. */
	private Intent nextFromSetup(String sName) throws Exception {
		// The image the picker answer points to, written under the external data folder.
		File picked = new File(Tools.strExternalDataDir, "picked.png");
		TestSupport.writePng(picked, 400, 240, 0xFF1565C0);
		final Activity_ControllerSetup setup = Robolectric.buildActivity(Activity_ControllerSetup.class,
				new Intent(app, Activity_ControllerSetup.class)).setup().get();
		((EditText) setup.findViewById(R.id.etControllerName)).setText(sName);
		setup.findViewById(R.id.btnSelectImage).performClick();
		// Select Image starts an activity for result; the test answers it with RESULT_OK and the
		// file's URI.
		IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
		shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		setup.findViewById(R.id.btnNext).performClick();
		// Waiting until setup is finishing, with 10000 as the limit, makes sure the activity it
		// starts has been recorded before it is read.
		TestSupport.idleUntil(setup::isFinishing, 10000);
		return shadowOf(setup).getNextStartedActivity();
	}

	@Test
	public void firstNextShowsTheHelperWhoseButtonOpensTheBuilderLaterNextsOpenTheBuilder() throws Exception {
		// The dpad2 assertion below checks that this leftover flag does not give the new
		// controller a second joystick.
		Inputer.bJoystick2 = true; // left by editing a controller with a second joystick
		Intent first = nextFromSetup("firstpad");
		assertEquals(Activity_ControllerBuilderHelper.class.getName(), first.getComponent().getClassName());
		// The flag is already written once setup's Next is done, before the helper screen itself
		// runs.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bBuilderFirstRun", true));

		Activity_ControllerBuilderHelper helper = Robolectric.buildActivity(Activity_ControllerBuilderHelper.class, first).setup().get();
		helper.findViewById(R.id.btnBuilderHelperStart).performClick();
		// The helper finishes itself, so Back from the builder does not return to it.
		assertTrue(helper.isFinishing());
		Intent open = shadowOf(helper).getNextStartedActivity();
		assertEquals(Activity_ControllerBuilder.class.getName(), open.getComponent().getClassName());

		// the builder works on the controller setup named
		Activity_ControllerBuilder builder = Robolectric.buildActivity(Activity_ControllerBuilder.class, open).setup().get();
		// Key 82 is assigned with btnSettingsAssign, then Back and btnSaveSave save firstpad.xml.
		click(key(builder, 82), R.id.btnSettingsAssign);
		click(key(builder, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		// The saved file names firstpad.png as its image, holds four tile elements and has no
		// dpad2.
		assertEquals("firstpad.png", savedXml("firstpad").getDocumentElement().getAttribute("controller_image"));
		assertEquals(4, savedXml("firstpad").getElementsByTagName("tile").getLength());
		assertEquals(0, savedXml("firstpad").getElementsByTagName("dpad2").getLength());

		// With the flag now false, the same setup path opens the builder directly.
		Intent second = nextFromSetup("secondpad");
		assertEquals(Activity_ControllerBuilder.class.getName(), second.getComponent().getClassName());
	}

	@Test
	public void theDetailsEditShowsTheHelperTheFirstTimeToo() throws Exception {
		// A saved controller whose details screen is opened with its name and its image as a file
		// URI.
		TestSupport.write(new File(Tools.strBTControllerDir, "old.xml"), TestSupport.controllerXml("old", "old.png", ""));
		Intent show = new Intent(app, Activity_ControllerDetail.class).putExtra(Activity_ControllerDetail.TAG_CONTROLLER_NAME, "old")
				.putExtra(Activity_ControllerDetail.TAG_IMAGE_NAME, "file://" + Tools.strBTControllerDir + "old.png");
		Activity_ControllerDetail detail = Robolectric.buildActivity(Activity_ControllerDetail.class, show).setup().get();
		detail.findViewById(R.id.llDetailEdit).performClick();
		assertEquals(Activity_ControllerBuilderHelper.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The second tap in the same test finds the flag already cleared by the first.
		detail.findViewById(R.id.llDetailEdit).performClick();
		assertEquals(Activity_ControllerBuilder.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}
}
