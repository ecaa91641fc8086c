package fendania.btcontrollereditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Set-up for the shared-controller tests: a connected network and controllers put on the stand-in site. */
final class SiteSupport {

	static final String SITE = "http://controllers.example/btcontroller/";
	private static final Random RANDOM = new Random();

	private SiteSupport() {
	}

	/** A controller name unique to this run (the site is shared and keeps its data). */
	static String unique(String sPrefix) {
		return sPrefix + "_" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + RANDOM.nextInt(100000);
	}

	/**
	 * The set-up of every site test: the start's address resolution done, storage mounted, a
	 * network connected, no kept list and no change flags. Answers the controller folder.
	 */
	static File prepare() throws Exception {
		awaitStart();
		File dir = TestSupport.mountStorage();
		connect();
		Class_ControllerInternalInfo.lControllers.clear();
		Class_ChangeMonitor.bDownloadDataChanged = false;
		Class_ChangeMonitor.bDownloadRefreshRequired = false;
		Class_ChangeMonitor.bControllerDetailsChanged = false;
		return dir;
	}

	/** Gives Robolectric a connected WIFI network with a type name (Tools.IsConnected reads it). */
	static void connect() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
	}

	private static NetworkInfo network(int iType, String sTypeName, boolean bConnected) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				iType, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(ni, "mTypeName", sTypeName);
		return ni;
	}

	/** Waits until the AsyncTasks started so far (the Application's address resolution) have run. */
	static void awaitStart() throws Exception {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get(10, TimeUnit.SECONDS);
	}

	/** A real PNG (the site reads uploaded images). */
	static byte[] png(int iRgb) throws Exception {
		BufferedImage img = new BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 24; y++) {
				img.setRGB(x, y, iRgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Uploads a controller as the submit screen does; answers the site's reply (the delete code). */
	static String upload(String sName, int iCategory) throws Exception {
		String sBoundary = "----test" + RANDOM.nextInt(1000000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, sBoundary, "xmlfile", sName + ".xml",
				TestSupport.controllerXml(sName, sName + ".png", "").getBytes(StandardCharsets.UTF_8));
		part(body, sBoundary, "imgfile", sName + ".png", png(0x3366CC));
		part(body, sBoundary, "ControllerName", null, sName.getBytes(StandardCharsets.UTF_8));
		part(body, sBoundary, "CreatedBy", null, "tester".getBytes(StandardCharsets.UTF_8));
		part(body, sBoundary, "Description", null, ("about " + sName).getBytes(StandardCharsets.UTF_8));
		part(body, sBoundary, "CategoryID", null, String.valueOf(iCategory).getBytes(StandardCharsets.UTF_8));
		part(body, sBoundary, "Uid", null, "test-uid".getBytes(StandardCharsets.UTF_8));
		body.write(("--" + sBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

		HttpURLConnection con = (HttpURLConnection) new URL(SITE + "uploadcontroller.php").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toByteArray());
		}
		String sCode = read(con).trim();
		if (!sCode.matches("\\d{9}")) {
			throw new AssertionError("upload of " + sName + " refused: " + sCode);
		}
		return sCode;
	}

	private static void part(ByteArrayOutputStream body, String sBoundary, String sName, String sFile, byte[] data) throws Exception {
		String sHead = "--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + sName + "\""
				+ (sFile == null ? "" : "; filename=\"" + sFile + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
		body.write(sHead.getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	/** The site's answer to a GET of a path under /btcontroller/. */
	static String get(String sPath) throws Exception {
		return read((HttpURLConnection) new URL(SITE + sPath).openConnection());
	}

	/** The site's list line of a controller, or null when it is not listed. */
	static String[] listed(String sName) throws Exception {
		for (String sLine : get("getControllers.php").split("\n")) {
			String[] f = sLine.split(",");
			if (f.length > 1 && f[1].equals(sName)) {
				return f;
			}
		}
		return null;
	}

	private static String read(HttpURLConnection con) throws Exception {
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
