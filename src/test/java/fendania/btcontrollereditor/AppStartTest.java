/*
 * Writes two controllers into the storage TestSupport mounts, starts the launcher activity under
 * Robolectric and checks the names its list rows show. It then draws the whole window into a PNG.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the Application from the manifest, the launcher activity found
 * from its MAIN/LAUNCHER intent), prints what the first screen lists and writes a screenshot of
 * it to target/start-screen.png. tools/start-app.sh runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherListsTheControllersOfTheControllerFolder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Fails if the object created is not the manifest's Application class.
		assertTrue(app instanceof Application_BTControllerEditor);

		File dir = TestSupport.mountStorage();
		// Written as zeta then Alpha in mixed case, so the expected ALPHA then ZETA shows that the
		// list upper-cases the names and does not follow the order the files were written in.
		TestSupport.write(new File(dir, "zeta.xml"), TestSupport.controllerXml("zeta", "zeta.png", ""));
		TestSupport.writePng(new File(dir, "zeta.png"), 400, 240, 0xFF2E7D32);
		TestSupport.write(new File(dir, "Alpha.xml"), TestSupport.controllerXml("Alpha", "Alpha.png", ""));
		TestSupport.writePng(new File(dir, "Alpha.png"), 400, 240, 0xFF1565C0);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// The launcher's layout must hold a ListView with the id android.R.id.list.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build each row afresh, so rows off screen are
			// read as well.
			View row = adapter.getView(i, null, list);
			shown.append(((TextView) row.findViewById(R.id.ivControllerDesc)).getText()).append('\n');
		}
		System.out.println(launcher.getSimpleName() + " lists:\n" + shown);
		assertEquals("ALPHA\nZETA\n", shown.toString());

		View decor = activity.getWindow().getDecorView();
		// Uses the size the decor view has after setup() has made the activity visible.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
