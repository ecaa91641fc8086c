package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 5: building a layout in Activity_ControllerBuilder / MainGamePanel on an 800x480 screen. A
 * new controller starts with 4 tiles of scale 3 (150x150) at the centre (400,240); the bottom row
 * holds plus (x 0-80), joystick 1 (80-160), joystick 2 (160-240) and settings (720-800), y 400-480.
 * The static helpers here also drive the builder in the other builder tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerBuilderTest {

	private File dir;

	@Before
	public void setUp() {
		dir = TestSupport.mountStorage();
		resetBuilderState("pad", false);
	}

	/** Sets the static state the builder reads, as the list and setup screens leave it. */
	static void resetBuilderState(String sName, boolean bEditExisting) {
		Tools.intScreenWidth = 800;
		Tools.intScreenHeight = 480;
		Inputer.sControllerName = sName;
		Inputer.sControllerImageFilename = sName + ".png";
		Inputer.bEditExisting = bEditExisting;
		Inputer.bJoystick1 = false;
		Inputer.bJoystick2 = false;
		Inputer.ClearTiles();
		Inputer.ResetJoystickCodes();
		Inputer.ResetJoystickCodes2();
		// forget the last tap of an earlier test, so no first tap here counts as a double tap
		MainGamePanel.IsDoubleTap(0, -100, -1000, -1000);
	}

	static Activity_ControllerBuilder startBuilder() {
		return Robolectric.buildActivity(Activity_ControllerBuilder.class,
				new Intent(RuntimeEnvironment.getApplication(), Activity_ControllerBuilder.class)).setup().get();
	}

	static MainGamePanel panel(Activity_ControllerBuilder builder) {
		return (MainGamePanel) ((ViewGroup) builder.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void touch(Activity_ControllerBuilder builder, int iAction, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, iAction, x, y, 0);
		panel(builder).dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(Activity_ControllerBuilder builder, float x, float y) {
		touch(builder, MotionEvent.ACTION_DOWN, x, y);
		touch(builder, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(Activity_ControllerBuilder builder, float x0, float y0, float x1, float y1) {
		touch(builder, MotionEvent.ACTION_DOWN, x0, y0);
		touch(builder, MotionEvent.ACTION_MOVE, x1, y1);
		touch(builder, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Double-taps and returns the menu that opened. */
	static AlertDialog doubleTap(Activity_ControllerBuilder builder, float x, float y) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(builder, x, y);
		tap(builder, x, y);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame("no menu opened", before, menu);
		return menu;
	}

	/** Presses a key on the builder's window, as the device does. */
	static AlertDialog key(Activity_ControllerBuilder builder, int iKeyCode) {
		builder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, iKeyCode));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int iId) {
		dialog.findViewById(iId).performClick();
	}

	static String text(AlertDialog dialog, int iId) {
		return ((TextView) dialog.findViewById(iId)).getText().toString();
	}

	/** Maps the tile under (x,y) to the key at position iPos of aKeyCodes through its menu. */
	static void mapTile(Activity_ControllerBuilder builder, float x, float y, int iPos) {
		AlertDialog menu = doubleTap(builder, x, y);
		((Spinner) menu.findViewById(R.id.spKeys)).setSelection(iPos);
		click(menu, R.id.btnTileSave);
	}

	static Document savedXml(String sName) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(Tools.strBTControllerDir + sName + ".xml"));
	}

	/** The saved tiles, each as "keycode@x,y sxXsy". */
	static String savedTiles(String sName) throws Exception {
		NodeList tiles = savedXml(sName).getElementsByTagName("tile");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tiles.getLength(); i++) {
			Element t = (Element) tiles.item(i);
			sb.append(t.getAttribute("keycode")).append('@').append(t.getAttribute("x_position")).append(',')
					.append(t.getAttribute("y_position")).append(' ').append(t.getAttribute("x_scale")).append('x')
					.append(t.getAttribute("y_scale")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void buildsALayoutWithTouchesAndSavesItFromTheSettingsMenu() throws Exception {
		Inputer.sControllerName = "Boxxml2"; // a name setup accepts, "xml" in it is no extension
		Activity_ControllerBuilder builder = startBuilder();
		tap(builder, 40, 440); // plus: a fifth tile, on top
		drag(builder, 400, 240, 300, 200); // the top tile moves
		drag(builder, 470, 310, 494, 336); // corner of tile 4: +24 px / (480/20), +26 px / (800/30)
		mapTile(builder, 300, 200, 6); // Button A
		mapTile(builder, 400, 240, 7); // Button B
		MainGamePanel p = panel(builder); // the builder is left for a while: the edits stay
		p.surfaceDestroyed(p.getHolder());
		p.surfaceCreated(p.getHolder());

		AlertDialog settings = key(builder, 82);
		click(settings, R.id.btnSettingsSave);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tiles_without_mappings), text(confirm, R.id.tvOkCancelContent));
		assertFalse(new File(dir, "Boxxml2.xml").exists());
		click(confirm, R.id.btnOkCancel_OK);

		assertTrue(builder.isFinishing());
		assertEquals("97@400,240 4.0x4.0 96@300,200 3.0x3.0", savedTiles("Boxxml2"));
		Element root = savedXml("Boxxml2").getDocumentElement();
		assertEquals("800", root.getAttribute("screen_width"));
		assertEquals("pad.png", root.getAttribute("controller_image"));
	}

	@Test
	public void saveNeedsAMappedTileAssignGivesFreeCodesAndClearStartsOver() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		click(key(builder, 82), R.id.btnSettingsSave);
		assertEquals("Please assign a keycode to at least one tile", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tvWarningContent));
		assertFalse(builder.isFinishing());

		mapTile(builder, 400, 240, 2); // Dpad Down (20) on the top tile
		click(key(builder, 82), R.id.btnSettingsAssign); // the other three get unused codes
		click(key(builder, 82), R.id.btnSettingsClear); // one blank tile left, saving refused again
		AlertDialog settings = key(builder, 82);
		click(settings, R.id.btnSettingsSave);
		assertEquals("Please assign a keycode to at least one tile", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tvWarningContent));
		click(settings, R.id.btnSettingsCancel);
		assertFalse(settings.isShowing());
		assertFalse(new File(dir, "pad.xml").exists());

		mapTile(builder, 400, 240, 1);
		tap(builder, 40, 440);
		click(key(builder, 82), R.id.btnSettingsAssign);
		new File(dir, "pad.xml").mkdir(); // a save that cannot be written says so and stays
		click(key(builder, 82), R.id.btnSettingsSave);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_while_accessing_sdcard_warning),
				ShadowToast.getTextOfLatestToast());
		assertFalse(builder.isFinishing());
		new File(dir, "pad.xml").delete();
		click(key(builder, 82), R.id.btnSettingsSave); // all mapped: saved without asking
		assertTrue(builder.isFinishing());
		assertEquals("19@400,240 3.0x3.0 20@400,240 3.0x3.0", savedTiles("pad"));
	}

	@Test
	public void tileMenuConfirmsACodeInUseResetsAndDeletes() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		mapTile(builder, 400, 240, 6); // tile 3: Button A
		drag(builder, 400, 240, 600, 240);

		AlertDialog menu = doubleTap(builder, 400, 240); // tile 2
		((Spinner) menu.findViewById(R.id.spKeys)).setSelection(6);
		click(menu, R.id.btnTileSave);
		AlertDialog inUse = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.keycode_in_use), text(inUse, R.id.tvOkCancelContent));
		click(inUse, R.id.btnOkCancel_Cancel);
		assertTrue(menu.isShowing());
		click(menu, R.id.btnTileSave);
		click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btnOkCancel_OK);
		assertFalse(menu.isShowing());

		drag(builder, 470, 310, 518, 362); // tile 2 grows to 5x5
		click(doubleTap(builder, 400, 240), R.id.btnTileReset);
		click(doubleTap(builder, 600, 240), R.id.btnTileDelete);

		click(key(builder, KeyEvent.KEYCODE_BACK), R.id.btnSaveSave);
		assertTrue(builder.isFinishing());
		assertEquals("96@400,240 3.0x3.0", savedTiles("pad"));
	}

	@Test
	public void backAndExitOfferSaveDiscardAndCancel() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		mapTile(builder, 400, 240, 6);
		AlertDialog save = key(builder, KeyEvent.KEYCODE_BACK);
		click(save, R.id.btnSaveCancel);
		assertFalse(save.isShowing());
		assertFalse(builder.isFinishing());

		click(key(builder, 82), R.id.btnSettingsExit);
		click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btnSaveDiscard);
		assertTrue(builder.isFinishing());
		assertFalse(new File(dir, "pad.xml").exists());
	}

	@Test
	public void doubleTapNeedsTheSameTileWithin700msAnd50px() {
		MainGamePanel.IsDoubleTap(0, -100, -1000, -1000);
		assertFalse(MainGamePanel.IsDoubleTap(10000, 2, 100, 100));
		assertTrue(MainGamePanel.IsDoubleTap(10500, 2, 150, 50));
		assertFalse("a third tap starts a new pair", MainGamePanel.IsDoubleTap(10600, 2, 150, 50));
		assertFalse("other tile", MainGamePanel.IsDoubleTap(10700, 3, 150, 50));
		assertFalse("too far", MainGamePanel.IsDoubleTap(10800, 3, 201, 50));
		assertFalse("too late", MainGamePanel.IsDoubleTap(11500, 3, 201, 50));
		assertTrue(MainGamePanel.IsDoubleTap(11600, 3, 201, 50));
	}
}
