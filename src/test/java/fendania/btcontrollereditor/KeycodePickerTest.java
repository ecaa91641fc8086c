/*
 * Checks the keycode picker. The builder's tile menu starts Activity_KeyCodeSelector for a result.
 * A category click in its list refills the key grid, and a grid click finishes the selector with a
 * Keycode extra that the builder puts into the tile's spinner. chooseCategory clicks a category
 * row and idles the main looper so the grid update has run; cell renders one grid entry as key
 * text and description. Each test starts with fresh storage and builder state for a controller
 * named pick.
 */
package fendania.btcontrollereditor;

import static fendania.btcontrollereditor.ControllerBuilderTest.click;
import static fendania.btcontrollereditor.ControllerBuilderTest.doubleTap;
import static fendania.btcontrollereditor.ControllerBuilderTest.key;
import static fendania.btcontrollereditor.ControllerBuilderTest.savedTiles;
import static fendania.btcontrollereditor.ControllerBuilderTest.startBuilder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the keycode picker opened from the builder's tile menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeycodePickerTest {

	@Before
	public void setUp() {
		TestSupport.mountStorage();
		ControllerBuilderTest.resetBuilderState("pick", false);
	}

	private static void chooseCategory(Activity_KeyCodeSelector selector, int iCategory) {
		ListView lv = (ListView) selector.findViewById(R.id.lvKeycodeCategories);
		// Clicks with a row view built from the adapter rather than a laid-out child; the idle
		// that follows lets posted grid updates finish before the caller reads the grid.
		lv.performItemClick(lv.getAdapter().getView(iCategory, null, lv), iCategory, iCategory);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh view for iPos and joins its text and description, e.g. B ID: 30.
	 */
	private static String cell(GridView gv, int iPos) {
		android.view.View v = gv.getAdapter().getView(iPos, null, gv);
		return ((TextView) v.findViewById(R.id.grid_item_text)).getText() + " "
				+ ((TextView) v.findViewById(R.id.grid_item_description)).getText();
	}

	@Test
	public void keyPickedInTheSelectorMapsTheTile() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		AlertDialog menu = doubleTap(builder, 400, 240);
		click(menu, R.id.ivTileChangeKeycode);
		// Before any save, pick.xml still holds four unmapped tiles (keycode -1) at 400,240; after
		// the save below, it holds one tile with keycode 30.
		assertEquals("-1@400,240 3.0x3.0 -1@400,240 3.0x3.0 -1@400,240 3.0x3.0 -1@400,240 3.0x3.0", savedTiles("pick"));
		IntentForResult started = shadowOf(builder).getNextStartedActivityForResult();
		assertEquals(Activity_KeyCodeSelector.class.getName(), started.intent.getComponent().getClassName());

		Activity_KeyCodeSelector selector = Robolectric.buildActivity(Activity_KeyCodeSelector.class, started.intent).setup().get();
		chooseCategory(selector, 3); // LETTERS
		GridView gv = (GridView) selector.findViewById(R.id.gvKeycodes);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B ID: 30", cell(gv, 1));
		// Clicking cell 1 finishes the selector at once and puts the pick in the result extra
		// Keycode.
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		assertTrue(selector.isFinishing());
		assertEquals(42, shadowOf(selector).getResultIntent().getIntExtra("Keycode", -1)); // "B" in aKeyCodes

		shadowOf(builder).receiveResult(started.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		// The returned extra is an index, 42, which selects spinner position 42; the tile is later
		// saved with the ID shown in the cell, 30.
		assertEquals(42, ((Spinner) menu.findViewById(R.id.spKeys)).getSelectedItemPosition());
		click(menu, R.id.btnTileSave);
		// Here the settings dialog saves directly, and an OK/Cancel dialog confirms it.
		click(key(builder, 82), R.id.btnSettingsSave);
		click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btnOkCancel_OK);
		assertEquals("30@400,240 3.0x3.0", savedTiles("pick"));
	}

	@Test
	public void categoriesFillTheGridAndAnUnchosenPickChangesNothing() throws Exception {
		Activity_ControllerBuilder builder = startBuilder();
		AlertDialog menu = doubleTap(builder, 400, 240);
		((Spinner) menu.findViewById(R.id.spKeys)).setSelection(6);
		click(menu, R.id.ivTileChangeKeycode);
		IntentForResult started = shadowOf(builder).getNextStartedActivityForResult();

		ActivityController<Activity_KeyCodeSelector> controller = Robolectric.buildActivity(Activity_KeyCodeSelector.class, started.intent).setup();
		Activity_KeyCodeSelector selector = controller.get();
		ListView lv = (ListView) selector.findViewById(R.id.lvKeycodeCategories);
		// One category row per KEYCODETITLES entry.
		assertEquals(Class_KeycodeTitles.KEYCODETITLES.length, lv.getAdapter().getCount());
		GridView gv = (GridView) selector.findViewById(R.id.gvKeycodes);
		// With no category chosen, the grid lists 133 keys starting with None (ID 0); category 0
		// narrows it to 5 starting with Dpad Up, and category 8 brings back all 133.
		assertEquals("ALL first", 133, gv.getAdapter().getCount());
		assertEquals("None ID: 0", cell(gv, 0));
		chooseCategory(selector, 0);
		assertEquals(5, gv.getAdapter().getCount());
		assertEquals("Dpad Up ID: 19", cell(gv, 0));
		chooseCategory(selector, 8);
		assertEquals(133, gv.getAdapter().getCount());

		controller.recreate(); // the fragment comes back once, not twice
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());

		// Back finishes with RESULT_CANCELED and no intent; passing that to the builder must keep
		// spinner position 6.
		controller.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		shadowOf(builder).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(6, ((Spinner) menu.findViewById(R.id.spKeys)).getSelectedItemPosition());
		// A description that matches no key gives keycode 0.
		assertEquals(0, Tools.GetKeyCodeFromDescription(selector, "no such key"));
	}
}
