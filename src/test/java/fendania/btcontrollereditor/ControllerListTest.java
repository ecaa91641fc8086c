/*
 * Launches the controller list through the package's launch intent over controller XML files
 * written to mounted storage, and checks what the list shows and which screens it opens. rows
 * builds each adapter row afresh and joins the shown names; menuItem triggers a toolbar item by
 * its title. The tests cover sorting and image URLs, remembering the tapped controller, refreshing
 * on return only when Class_ChangeMonitor's flag is set, and the menu and the create button.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1 (the controller list) and job 2 (its help dialog). */
@RunWith(RobolectricTestRunner.class)
public class ControllerListTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestSupport.mountStorage();
		// Cleared so the refresh test starts without a pending refresh from an earlier test.
		Class_ChangeMonitor.bControllerDetailsChanged = false;
		// The names are out of order and in mixed case; the list shows them upper-cased and sorted
		// without regard to case: ALPHA BETA ZETA.
		addController("zeta");
		addController("Alpha");
		addController("beta");
	}

	private void addController(String sName) throws Exception {
		// The image is named "_img.png" so the tests can tell that the image path comes from the
		// XML and not from the controller name.
		TestSupport.write(new File(dir, sName + ".xml"), TestSupport.controllerXml(sName, sName + "_img.png", ""));
	}

	private ActivityController<Activity_ControllerManager> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent resolves to the controller list itself.
		assertEquals(Activity_ControllerManager.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Activity_ControllerManager.class, launch).setup();
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The name sits in the view with id ivControllerDesc and is read as text.
			sb.append(((TextView) row.findViewById(R.id.ivControllerDesc)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void listsControllersAndRemembersTheTappedOne() throws Exception {
		// Nine more controllers make twelve rows, so the remembered position later has room to
		// scroll.
		for (int i = 1; i <= 9; i++) {
			addController("c0" + i);
		}
		// c09's image has no quotes: only its row goes without an image
		TestSupport.write(new File(dir, "c09.xml"), "<btcontroller name=\"c09\"\ncontroller_image=c09.png>");
		Activity_ControllerManager activity = launch().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals("ALPHA BETA C01 C02 C03 C04 C05 C06 C07 C08 C09 ZETA", rows(list));
		assertEquals("file://" + Tools.strBTControllerDir + "beta_img.png", activity.imageUrls[1]);
		assertEquals(0, list.getFirstVisiblePosition());

		// Position 5 in ALPHA BETA C01 C02 C03 C04 is C04; the extras carry the lower-case file
		// name and its image URL.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_ControllerDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("c04", detail.getStringExtra(Activity_ControllerDetail.TAG_CONTROLLER_NAME));
		assertEquals("file://" + Tools.strBTControllerDir + "c04_img.png", detail.getStringExtra(Activity_ControllerDetail.TAG_IMAGE_NAME));
		// The tapped controller's file name is stored as the selected controller.
		assertEquals("c04.xml", PreferenceManager.getDefaultSharedPreferences(activity).getString("sControllerXml", ""));

		// started again, the list opens at the remembered controller
		ListView list2 = (ListView) launch().get().findViewById(android.R.id.list);
		// Idle runs the posted scroll to the stored controller, which puts C04 first on screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, list2.getFirstVisiblePosition());
	}

	@Test
	public void refreshesOnReturnOnlyWhenFlagged() throws Exception {
		ActivityController<Activity_ControllerManager> controller = launch();
		ListView list = (ListView) controller.get().findViewById(android.R.id.list);
		controller.pause().stop();
		addController("delta");
		// A controller added while the list was stopped stays hidden after resume, because nothing
		// set the change flag.
		controller.restart().start().resume();
		assertEquals("ALPHA BETA ZETA", rows(list));

		controller.pause().stop();
		Class_ChangeMonitor.bControllerDetailsChanged = true;
		controller.restart().start().resume();
		assertEquals("ALPHA BETA DELTA ZETA", rows(list));
		// Once the flag is set, the resume rebuilds the list and clears the flag again.
		assertFalse(Class_ChangeMonitor.bControllerDetailsChanged);
	}

	@Test
	public void menuAndNewButton() throws Exception {
		Activity_ControllerManager activity = launch().get();
		// Idle lets the toolbar menu be built before its items are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		menuItem(menu, "Downloads");
		assertEquals(Activity_ControllerDownloads.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		menuItem(menu, "Help");
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(activity.getText(R.string.help_controllermanager_text).toString(),
				((TextView) help.findViewById(R.id.tvHelpContent)).getText().toString());
		help.findViewById(R.id.btnOk).performClick();
		assertFalse(help.isShowing());

		View button = activity.findViewById(R.id.imgbtnCreateController);
		button.performClick();
		// The create button starts nothing at once; after 400 ms it is invisible and the setup
		// screen has been started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals(Activity_ControllerSetup.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void menuItem(Menu menu, String sTitle) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (sTitle.equals(item.getTitle().toString())) {
				((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(item, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + sTitle);
	}
}
