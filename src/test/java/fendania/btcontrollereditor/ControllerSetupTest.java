/*
 * Drives the controller setup screen under Robolectric. Each run starts the activity, types a
 * name, hands an image back through the picker result and taps Next. Next finishes its work on a
 * background thread, so the helper polls until a new activity is started. The assertions check the
 * PNG saved into the mounted storage folder, the static fields on Inputer and Class_ChangeMonitor
 * that later screens read, and which warning dialog or toast the screen shows for bad input. The
 * static helpers are package-visible so other tests can reuse them.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3 (new controller: name rules, image pick, Next) and job 2 (setup's help dialog). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerSetupTest {

	/**
	 * Storage folder mounted for each test; Next saves the picked image here as the controller's
	 * name plus ".png".
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestSupport.mountStorage();
		// A static flag can keep its value from an earlier test, so it is cleared here; the
		// assertTrue after Next then shows that this run set it.
		Class_ChangeMonitor.bControllerDetailsChanged = false;
	}

	/** Setup as the list's button starts it. */
	static Activity_ControllerSetup start() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// any click.
		return Robolectric.buildActivity(Activity_ControllerSetup.class,
				new Intent(RuntimeEnvironment.getApplication(), Activity_ControllerSetup.class)).setup().get();
	}

	/**
	 * Sets the text directly, with no key events; an empty string is used to check the default
	 * name.
	 */
	static void name(Activity a, String sName) {
		((EditText) a.findViewById(R.id.etControllerName)).setText(sName);
	}

	/** Taps Select image and hands back the given URI as the picker would. */
	static void pick(Activity_ControllerSetup a, Uri uri) {
		// The click must first start a GET_CONTENT request for any image type, which is checked
		// before the result is delivered.
		a.findViewById(R.id.btnSelectImage).performClick();
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// The picker request also sits in the started-activities queue; popping it here keeps
		// next() from mistaking it for the screen that Next opens.
		shadowOf(a).getNextStartedActivity();
		// receiveResult matches the recorded request, so the activity's result handler gets
		// RESULT_OK with the URI as data.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Taps Next and waits for the worker thread to open the next screen. */
	static Intent next(final Activity_ControllerSetup a) throws Exception {
		a.findViewById(R.id.btnNext).performClick();
		// Next only starts its work, so this polls with a limit of 10000 until some activity has
		// been started.
		TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		// Returns the started intent and also removes it from the queue.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Fails unless the newest dialog is still showing, then reads its warning text and dismisses
	 * it, so each later call needs the screen to have shown a warning again.
	 */
	private static String warning() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		String s = ((TextView) d.findViewById(R.id.tvWarningContent)).getText().toString();
		d.dismiss();
		return s;
	}

	/**
	 * Writes a one-colour 400x240 PNG into the cache folder, outside the storage folder, so the
	 * copy Next saves can be told apart from its source.
	 */
	private File png(String sName, int iColor) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), sName);
		TestSupport.writePng(f, 400, 240, iColor);
		return f;
	}

	@Test
	public void newControllerFromContentThenFileImage() throws Exception {
		// With preferences cleared this is the first controller, and Next opens
		// Activity_ControllerBuilderHelper; the second controller in this test opens the builder
		// instead.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();

		// first controller: the image comes back as a content: URI, read through the resolver
		Activity_ControllerSetup a = start();
		name(a, "Pad_1");
		Uri content = Uri.parse("content://media.example/images/7");
		// The shadow resolver hands out these PNG bytes when the screen opens the content URI.
		shadowOf(a.getContentResolver()).registerInputStream(content,
				new ByteArrayInputStream(Files.readAllBytes(png("in.png", 0xFF2E7D32).toPath())));
		pick(a, content);
		ImageView preview = (ImageView) a.findViewById(R.id.ivControlImage);
		// A successful pick shows the preview and hides the Select image button.
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertNotNull(preview.getDrawable());
		assertEquals(View.GONE, a.findViewById(R.id.btnSelectImage).getVisibility());

		Intent helper = next(a);
		assertEquals(Activity_ControllerBuilderHelper.class.getName(), helper.getComponent().getClassName());
		// The saved copy keeps the source's width and pixel colour, so the image is stored as
		// picked.
		Bitmap saved = BitmapFactory.decodeFile(new File(dir, "Pad_1.png").getPath());
		assertEquals(400, saved.getWidth());
		assertEquals(0xFF2E7D32, saved.getPixel(10, 10));
		assertEquals("Pad_1", Inputer.sControllerName);
		assertEquals("Pad_1.png", Inputer.sControllerImageFilename);
		assertTrue(Class_ChangeMonitor.bControllerDetailsChanged);
		// After Next the setup screen finishes itself.
		assertTrue(a.isFinishing());

		// second controller: a file: URI, then the name cleared, so Next names it "Controller";
		// the helper is not shown again, the builder opens
		a = start();
		name(a, "Pad_2");
		pick(a, Uri.fromFile(png("file.png", 0xFF1565C0)));
		assertNotNull(((ImageView) a.findViewById(R.id.ivControlImage)).getDrawable());
		// The name is emptied after the pick; Next still goes on, and both the saved file and
		// Inputer use the name "Controller".
		name(a, "");
		Intent builder = next(a);
		assertEquals(Activity_ControllerBuilder.class.getName(), builder.getComponent().getClassName());
		assertEquals(0xFF1565C0, BitmapFactory.decodeFile(new File(dir, "Controller.png").getPath()).getPixel(5, 5));
		assertEquals("Controller.png", Inputer.sControllerImageFilename);
	}

	@Test
	public void nameRulesAndMissingImageWarn() throws Exception {
		// An existing Taken.xml in the folder makes "Taken" a name already in use.
		TestSupport.write(new File(dir, "Taken.xml"), TestSupport.controllerXml("Taken", "Taken.png", ""));
		Activity_ControllerSetup a = start();

		// Select image with an empty name only warns; the picker opens only for a name that passes
		// the checks.
		a.findViewById(R.id.btnSelectImage).performClick();
		assertEquals(a.getString(R.string.please_enter_controller_name), warning());
		name(a, "My Pad");
		a.findViewById(R.id.btnSelectImage).performClick();
		// The space in "My Pad" fails the letters-and-numbers rule.
		assertEquals(a.getString(R.string.controller_must_contain_only_letters_and_numbers), warning());
		a.findViewById(R.id.btnNext).performClick();
		// A valid name with no image picked gives the complete-the-fields warning.
		assertEquals(a.getString(R.string.complete_setup_fields), warning());

		name(a, "Ok");
		// "Ok" passes the checks, so the picker is allowed to open.
		pick(a, Uri.fromFile(png("p.png", 0xFF000000)));
		name(a, "My-Pad");
		a.findViewById(R.id.btnNext).performClick();
		assertEquals(a.getString(R.string.controller_must_contain_only_letters_and_numbers), warning());
		name(a, "ABCDEFGHIJKLMNO");
		a.findViewById(R.id.btnNext).performClick();
		// A name of 15 letters is refused, so at most 14 pass.
		assertEquals("Controller name be less than 15 characters", warning());
		name(a, "Taken");
		a.findViewById(R.id.btnNext).performClick();
		AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
		// The duplicate-name message uses a plain AlertDialog message, not the warning layout.
		assertEquals("A controller with this name already exists, please choose another",
				shadowOf(taken).getMessage().toString());
		taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's dismissal runs through the main looper, which is idled before
		// isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(taken.isShowing());
		// nothing saved, nothing opened, the screen stays
		assertFalse(new File(dir, "Taken.png").exists());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		// a picked file that is no image: Next says so and opens nothing
		File text = new File(dir, "notes.png");
		// A ".png" file that holds text only fails when it is decoded, so the pick itself is
		// accepted.
		TestSupport.write(text, "not an image");
		pick(a, Uri.fromFile(text));
		name(a, "Fine");
		a.findViewById(R.id.btnNext).performClick();
		// The error toast comes from the worker thread, so the test polls until it shows.
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(a.getString(R.string.there_was_an_error_locating_the_image), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void helpShowsTheVideoLink() {
		Activity_ControllerSetup a = start();
		// Runs pending main-thread tasks before the toolbar menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) a.findViewById(R.id.setuptoolbar)).getMenu();
		((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getText(R.string.help_controllersetup_text).toString(),
				((TextView) help.findViewById(R.id.tvHelpContent)).getText().toString());
		TextView tv1 = (TextView) help.findViewById(R.id.tv1);
		assertEquals("Watch a video on building a controller", tv1.getText().toString());
		// The link line carries a URLSpan, and the URL of the first span is compared.
		URLSpan[] links = ((Spanned) tv1.getText()).getSpans(0, tv1.length(), URLSpan.class);
		assertEquals("http://video.example/user/appdev", links[0].getURL());
		// LinkMovementMethod is what makes the span react to taps.
		assertTrue(tv1.getMovementMethod() instanceof LinkMovementMethod);
		help.findViewById(R.id.btnOk).performClick();
		assertFalse(help.isShowing());
	}
}
