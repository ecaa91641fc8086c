/*
 * Checks that the controller builder, opened on a saved controller, reads its tiles and joysticks,
 * rescales them to the current screen and writes the layout back. Controller XML is written into
 * the mounted storage folder. The builder is started either from the detail screen's Edit button
 * or through ControllerBuilderTest's helpers after resetBuilderState. Saving is driven by a key
 * press of code 82 or the back key, followed by a dialog button. Results are compared as compact
 * strings from savedTiles, as attributes of the saved DOM, or as whitespace-evened text.
 */
package fendania.btcontrollereditor;

import static fendania.btcontrollereditor.ControllerBuilderTest.click;
import static fendania.btcontrollereditor.ControllerBuilderTest.key;
import static fendania.btcontrollereditor.ControllerBuilderTest.savedTiles;
import static fendania.btcontrollereditor.ControllerBuilderTest.savedXml;
import static fendania.btcontrollereditor.ControllerBuilderTest.startBuilder;
import static fendania.btcontrollereditor.ControllerBuilderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** Job 7: editing a saved controller in the builder (800x480 screen). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditControllerTest {

	private File dir;
	private Context app;

	@Before
	public void setUp() {
		dir = TestSupport.mountStorage();
		app = RuntimeEnvironment.getApplication();
		// Resets the builder's shared static state before each test; the tests that start the
		// builder through startBuilder reset it again with their own controller name.
		ControllerBuilderTest.resetBuilderState("unused", false);
	}

	/**
	 * Builds one tile element with keycode, position and scale attributes, as they appear in a
	 * saved controller.
	 */
	private static String tile(int iKeycode, String x, String y, String sx, String sy) {
		return "<tile keycode=\"" + iKeycode + "\" x_position=\"" + x + "\" y_position=\"" + y + "\" x_scale=\"" + sx
				+ "\" y_scale=\"" + sy + "\"/>\n";
	}

	/** The layout part of a saved controller (tiles and joysticks), whitespace evened out. */
	private static String layout(File f) throws Exception {
		String s = TestSupport.read(f);
		// Keeps everything from the first tile on and collapses whitespace, so the header
		// attributes and formatting differences do not affect the comparison.
		return s.substring(s.indexOf("<tile")).replaceAll("\\s+", " ");
	}

	@Test
	public void editFromTheDetailLoadsALayoutOfAnotherScreenRescaledAndSavesItBack() throws Exception {
		// made on a 400x320 screen: x doubles, y grows by 1.5 here
		String sXml = TestSupport.controllerXml("wide", "wide.png",
				tile(96, "100", "61", "1.0", "0.5") + tile(97, "300", "200", "1.5", "2.0")
						+ "<dpad type=\"1\" x_position=\"50\" y_position=\"61\" x_scale=\"1.5\" y_scale=\"2.0\" up_keycode=\"1600\""
						+ " down_keycode=\"1700\" left_keycode=\"1800\" right_keycode=\"1900\" up_std_keycode=\"29\""
						+ " down_std_keycode=\"30\" left_std_keycode=\"31\" right_std_keycode=\"32\"/>\n");
		// Replaces the 800 and 480 in the header with 400 and 320, so the file claims a smaller
		// screen.
		TestSupport.write(new File(dir, "wide.xml"), sXml.replace("\"800\"", "\"400\"").replace("\"480\"", "\"320\""));
		TestSupport.writePng(new File(dir, "wide.png"), 400, 320, 0xFF2E7D32);
		// The builder reads bBuilderFirstRun from the default preferences; it is set to false
		// before the builder starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bBuilderFirstRun", false).commit();

		Intent show = new Intent(app, Activity_ControllerDetail.class)
				.putExtra(Activity_ControllerDetail.TAG_CONTROLLER_NAME, "wide")
				.putExtra(Activity_ControllerDetail.TAG_IMAGE_NAME, "file://" + Tools.strBTControllerDir + "wide.png");
		Activity_ControllerDetail detail = Robolectric.buildActivity(Activity_ControllerDetail.class, show).setup().get();
		detail.findViewById(R.id.llDetailEdit).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(Activity_ControllerBuilder.class.getName(), edit.getComponent().getClassName());

		Activity_ControllerBuilder builder = Robolectric.buildActivity(Activity_ControllerBuilder.class, edit).setup().get();
		click(key(builder, 82), R.id.btnSettingsSave); // every tile is mapped: saved at once
		assertTrue(builder.isFinishing());
		// The first tile at 100,61 with scale 1.0x0.5 becomes 200,91 with scale 2.0x0.75: 61*1.5
		// is 91.5 and is saved as 91, and the scales grow by the same factors as the positions.
		assertEquals("96@200,91 2.0x0.75 97@600,300 3.0x3.0", savedTiles("wide"));
		Element root = savedXml("wide").getDocumentElement();
		// The header is rewritten for the current 800x480 screen and keeps the image name.
		assertEquals("800", root.getAttribute("screen_width"));
		assertEquals("480", root.getAttribute("screen_height"));
		assertEquals("wide.png", root.getAttribute("controller_image"));
		Element dpad = (Element) savedXml("wide").getElementsByTagName("dpad").item(0);
		// The dpad at 50,61 with scale 1.5x2.0 is rescaled in the same way to 100,91 and 3.0x3.0.
		assertEquals("100,91 3.0x3.0", dpad.getAttribute("x_position") + "," + dpad.getAttribute("y_position") + " "
				+ dpad.getAttribute("x_scale") + "x" + dpad.getAttribute("y_scale"));
		// The direction keycodes are carried over unchanged.
		assertEquals("1600 29 1900 32", dpad.getAttribute("up_keycode") + " " + dpad.getAttribute("up_std_keycode") + " "
				+ dpad.getAttribute("right_keycode") + " " + dpad.getAttribute("right_std_keycode"));
		// With a single dpad in the source, no second joystick element is written.
		assertEquals(0, savedXml("wide").getElementsByTagName("dpad2").getLength());
	}

	@Test
	public void aBundledSampleLoadsWithItsTilesAndBothJoysticks() throws Exception {
		// Copies the bundled controllers into the storage folder, among them Player2Joy.xml.
		Tools.CopyControllersToSDCARD(app);
		File sample = new File(dir, "Player2Joy.xml");
		String sLayout = layout(sample);
		ControllerBuilderTest.resetBuilderState("Player2Joy", true);
		// Inputer holds the image name the builder saves with, as the setup screen would leave it.
		Inputer.sControllerImageFilename = "SNESJP2.png";
		Activity_ControllerBuilder builder = startBuilder();
		click(key(builder, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		// The layout saved back equals the layout read, so both joysticks and all the tiles come
		// through a load and save unchanged.
		assertEquals(sLayout, layout(sample));
	}

	@Test
	public void aBrokenLayoutWarnsAndKeepsWhatWasRead() throws Exception {
		// The second tile has no y position or scales, so loading stops there and shows the
		// loading-error toast.
		TestSupport.write(new File(dir, "half.xml"), TestSupport.controllerXml("half", "half.png",
				tile(96, "100", "100", "1.0", "1.0") + "<tile keycode=\"97\" x_position=\"300\"/>\n"));
		ControllerBuilderTest.resetBuilderState("half", true);
		Activity_ControllerBuilder builder = startBuilder();
		assertEquals(app.getString(R.string.error_while_loading_controller), ShadowToast.getTextOfLatestToast());
		// The tap and Assign add a tile that is saved as keycode 19 at 400,240, the middle of the
		// 800x480 screen, with scale 3.0.
		tap(builder, 40, 440);
		click(key(builder, 82), R.id.btnSettingsAssign);
		click(key(builder, 82), R.id.btnSettingsSave);
		// The tile read before the error is kept, and the broken one is not saved.
		assertEquals("96@100,100 1.0x1.0 19@400,240 3.0x3.0", savedTiles("half"));

		// Unfinished XML fails to parse at all, which gives the tiles-error toast and leaves only
		// the newly assigned tile to save.
		TestSupport.write(new File(dir, "bad.xml"), "<btcontroller name=\"bad\"");
		ControllerBuilderTest.resetBuilderState("bad", true);
		builder = startBuilder();
		assertEquals(app.getString(R.string.error_while_loading_controller_tiles), ShadowToast.getTextOfLatestToast());
		tap(builder, 40, 440);
		click(key(builder, 82), R.id.btnSettingsAssign);
		click(key(builder, 82), R.id.btnSettingsSave);
		assertEquals("19@400,240 3.0x3.0", savedTiles("bad"));
	}
}
