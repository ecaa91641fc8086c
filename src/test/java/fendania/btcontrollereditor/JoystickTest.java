/*
 * Drives the controller builder under Robolectric to check joystick tiles. Each test adds
 * joysticks by tapping their slots, then moves, resizes and edits them with drags and double-tap
 * menus. It saves through the settings dialog and the save dialog, then reads the written XML
 * back. The dpad helpers flatten one saved dpad element into a single string, so a whole joystick
 * compares in one assertion. setUp mounts fresh storage and resets the builder's shared state for
 * a controller named joy before each test.
 */
package fendania.btcontrollereditor;

import static fendania.btcontrollereditor.ControllerBuilderTest.click;
import static fendania.btcontrollereditor.ControllerBuilderTest.doubleTap;
import static fendania.btcontrollereditor.ControllerBuilderTest.drag;
import static fendania.btcontrollereditor.ControllerBuilderTest.key;
import static fendania.btcontrollereditor.ControllerBuilderTest.savedXml;
import static fendania.btcontrollereditor.ControllerBuilderTest.startBuilder;
import static fendania.btcontrollereditor.ControllerBuilderTest.tap;
import static fendania.btcontrollereditor.ControllerBuilderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/**
 * Job 6: joystick tiles. A new joystick is a 150x150 tile at (100,150); the drawing panel is 800x480
 * (see ControllerBuilderTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoystickTest {

	/**
	 * Controller folder from mountStorage; joy.xml is read from here to compare its bytes before
	 * and after a reload.
	 */
	private File dir;

	@Before
	public void setUp() {
		dir = TestSupport.mountStorage();
		ControllerBuilderTest.resetBuilderState("joy", false);
	}

	/**
	 * Saved dpad of the joy controller; the tag picks joystick 1 (dpad) or joystick 2 (dpad2), as
	 * the assertions below show.
	 */
	private static String dpad(String sTag) throws Exception {
		return dpad("joy", sTag);
	}

	private static String dpad(String sName, String sTag) throws Exception {
		// Takes the first element with the tag; when none was saved, item(0) is null and
		// getAttribute then throws, so call this only for a joystick that was saved.
		Element d = (Element) savedXml(sName).getElementsByTagName(sTag).item(0);
		// Gives x,y WxH up/down/left/right upstd/downstd/leftstd/rightstd, e.g. 600,100 3.0x3.0
		// 4400/700/800/900 19/20/21/22.
		return d.getAttribute("x_position") + "," + d.getAttribute("y_position") + " " + d.getAttribute("x_scale") + "x"
				+ d.getAttribute("y_scale") + " " + d.getAttribute("up_keycode") + "/" + d.getAttribute("down_keycode") + "/"
				+ d.getAttribute("left_keycode") + "/" + d.getAttribute("right_keycode") + " " + d.getAttribute("up_std_keycode")
				+ "/" + d.getAttribute("down_std_keycode") + "/" + d.getAttribute("left_std_keycode") + "/"
				+ d.getAttribute("right_std_keycode");
	}

	@Test
	public void addsEditsAndSavesBothJoysticksAndLoadsThemBack() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		tap(builder, 120, 440); // joystick 1
		tap(builder, 200, 440); // joystick 2, also at (100,150), under joystick 1
		drag(builder, 100, 150, 600, 100); // joystick 1 is tested first

		// After the drag, only joystick 2 is left at 100,150, so its menu opens here; its up field
		// starts at 1000, and the codes dialog replaces codes.
		AlertDialog codes = doubleTap(builder, 100, 150);
		click(codes, R.id.btnJoyEditCodes);
		codes = ShadowAlertDialog.getLatestAlertDialog();
		EditText etUp = (EditText) codes.findViewById(R.id.etUp);
		assertEquals("1000", etUp.getText().toString());
		etUp.setText("1050");
		click(codes, R.id.btnJoyCodesSave);
		// 1050 is refused with a warning while the codes dialog stays open, so the same etUp field
		// can be corrected in place.
		assertTrue(text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tvWarningContent).contains("divisible by 100"));
		assertTrue(codes.isShowing());
		// 1400 passes the divisible-by-100 check, and with the up spinner set, saving closes the
		// dialog.
		etUp.setText("1400");
		((Spinner) codes.findViewById(R.id.spJUp)).setSelection(41); // A (29)
		click(codes, R.id.btnJoyCodesSave);
		assertFalse(codes.isShowing());
		// Moving the corner 24 pixels takes both scales from 3.0 to 4.0, as the saved 4.0x4.0
		// shows.
		drag(builder, 170, 220, 194, 220); // corner of joystick 2: x and y scale both +1
		// Joystick 1 now sits at 600,100; its up code becomes 4400.
		AlertDialog codes1 = doubleTap(builder, 600, 100);
		click(codes1, R.id.btnJoyEditCodes);
		codes1 = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) codes1.findViewById(R.id.etUp)).setText("4400");
		click(codes1, R.id.btnJoyCodesSave);

		// The reset puts the scale back to 3.0 but keeps the position and the 4400 up code, as the
		// first assertion below shows.
		drag(builder, 670, 170, 718, 170); // joystick 1 to 5x5, then its menu's reset
		click(doubleTap(builder, 600, 100), R.id.btnJoyReset);

		// Key 82 opens the settings dialog, confirmed with Assign; back then opens the save
		// dialog.
		click(key(builder, 82), R.id.btnSettingsAssign);
		click(key(builder, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		assertEquals("600,100 3.0x3.0 4400/700/800/900 19/20/21/22", dpad("dpad"));
		assertEquals("100,150 4.0x4.0 1400/1100/1200/1300 29/8/9/10", dpad("dpad2"));
		Element root = savedXml("joy").getDocumentElement();
		// Both analog flags are true while both joysticks exist; deletingAJoystickFreesItsButton
		// checks that analog2 drops to false once joystick 2 is gone.
		assertEquals("true", root.getAttribute("analog"));
		assertEquals("true", root.getAttribute("analog2"));
		String sSaved = TestSupport.read(new File(dir, "joy.xml"));

		// After a second reset with the flag true, opening the builder and saving at once must
		// rewrite joy.xml byte for byte, so every saved attribute is loaded back.
		ControllerBuilderTest.resetBuilderState("joy", true);
		Activity_ControllerBuilder again = startBuilder();
		click(key(again, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		assertEquals(sSaved, TestSupport.read(new File(dir, "joy.xml")));

		// then a new controller from setup: its joysticks start with the standard codes, not joy's
		Activity_ControllerSetup setup = ControllerSetupTest.start();
		// The setup screen takes the name fresh and an 80x48 opaque black PNG picked by file URI;
		// next hands over to the builder.
		ControllerSetupTest.name(setup, "fresh");
		File image = new File(dir, "image.png");
		TestSupport.writePng(image, 80, 48, 0xFF000000);
		ControllerSetupTest.pick(setup, Uri.fromFile(image));
		ControllerSetupTest.next(setup);
		Activity_ControllerBuilder fresh = startBuilder();
		tap(fresh, 120, 440);
		tap(fresh, 200, 440);
		click(key(fresh, 82), R.id.btnSettingsAssign);
		click(key(fresh, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		// Both slots start at the default place and scale with the standard codes, not joy's 4400,
		// 1400 or 29.
		assertEquals("100,150 3.0x3.0 600/700/800/900 19/20/21/22", dpad("fresh", "dpad"));
		assertEquals("100,150 3.0x3.0 1000/1100/1200/1300 7/8/9/10", dpad("fresh", "dpad2"));

		// then another controller is edited: a joystick 2 added there starts with the standard codes
		TestSupport.write(new File(dir, "plain.xml"), TestSupport.controllerXml("plain", "plain.png",
				"<tile keycode=\"96\" x_position=\"400\" y_position=\"240\" x_scale=\"3.0\" y_scale=\"3.0\"/>"));
		// Points Inputer.sControllerName at plain before the builder starts; the dpad2 read below
		// comes from plain.xml.
		Inputer.sControllerName = "plain";
		Activity_ControllerBuilder plain = startBuilder();
		tap(plain, 120, 440); // joystick 2's slot shows once joystick 1 is there
		tap(plain, 200, 440);
		click(key(plain, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		// Joystick 2 gets 1000..1300 and 7..10 here too, even though joy's edited codes were saved
		// earlier in the same run.
		assertEquals("100,150 3.0x3.0 1000/1100/1200/1300 7/8/9/10", dpad("plain", "dpad2"));
	}

	@Test
	public void deletingAJoystickFreesItsButton() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		tap(builder, 120, 440);
		click(doubleTap(builder, 100, 150), R.id.btnJoyDelete);
		tap(builder, 120, 440); // joystick 1 can be added again
		tap(builder, 200, 440);
		drag(builder, 100, 150, 600, 100);
		click(doubleTap(builder, 100, 150), R.id.btnJoyDelete); // joystick 2
		click(key(builder, 82), R.id.btnSettingsAssign);
		click(key(builder, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		// The re-added joystick 1 comes back with the default codes 600..900, carrying nothing
		// from the deleted one.
		assertEquals("600,100 3.0x3.0 600/700/800/900 19/20/21/22", dpad("dpad"));
		assertEquals(0, savedXml("joy").getElementsByTagName("dpad2").getLength());
		assertEquals("false", savedXml("joy").getDocumentElement().getAttribute("analog2"));
	}
}
