package fendania.btcontrollereditor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up of the tests: storage, files and waiting for the main looper. */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Mounts external storage and points Tools' folders at this test's storage (Tools reads the
	 * folder once per process; Robolectric gives every test a new one).
	 */
	static File mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String sExternal = Environment.getExternalStorageDirectory().toString();
		Tools.strExternalDataDir = sExternal;
		Tools.strBTControllerDataDir = sExternal + "/btcontroller/data/";
		Tools.strImageCacheDir = Tools.strBTControllerDataDir + "cache/images/";
		Tools.strTempImageCacheDir = Tools.strBTControllerDataDir + "cache/images/temp/";
		Tools.strCacheDir = Tools.strBTControllerDataDir + "cache/";
		Tools.strTempCacheDir = Tools.strBTControllerDataDir + "temp/";
		Tools.strBTControllerDir = sExternal + "/btcontroller/";
		Tools.CreateRequiredDirectories();
		return new File(Tools.strBTControllerDir);
	}

	/** A controller XML in the format MainGamePanel.SaveController writes. */
	static String controllerXml(String sName, String sImage, String sTiles) {
		return "<btcontroller name=\"" + sName + "\" \nscreen_width=\"800\" \nscreen_height=\"480\" \n"
				+ "analog=\"false\" \nanalog2=\"false\" \ncontroller_image=\"" + sImage + "\"> \n"
				+ sTiles + "</btcontroller>";
	}

	static void write(File f, String sText) throws IOException {
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes a solid PNG of the given size. */
	static void writePng(File f, int iWidth, int iHeight, int iColor) throws IOException {
		Bitmap bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		bm.eraseColor(iColor);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	static void idleUntil(Callable<Boolean> condition, long lTimeoutMillis) throws Exception {
		long lEnd = System.currentTimeMillis() + lTimeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
