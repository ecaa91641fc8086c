/*
 * Tests helper code under Robolectric: sample controllers copied from raw resources, host-list
 * upgrades guarded by a preference, file append and rewrite helpers, file logging, number
 * formatting, screen-ratio maths, zero padding, a pointer's key-down list, XML parsing and
 * keyboard-settings checks. Each test sets up its own storage or system-service state through
 * shadows. Where a test changes global state (default locale, logging flag, cached input-method
 * service), it restores that state in a finally block.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 21 (Tools, Padding, Class_Pointer, XMLTools, Class_Warning) and job 20 (Class_KeyboardSettings). */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/**
	 * Robolectric's application, used as a plain non-activity Context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bundledSamplesAreCopiedFromRaw() throws Exception {
		File dir = TestSupport.mountStorage();
		Tools.CopyControllersToSDCARD(app);
		// Pairs of raw resource name and copied file name; some names are kept, some change case,
		// and snesjoystickimg.png becomes snesjoystick.png.
		String[][] copies = {{"snes.xml", "snes.xml"}, {"snescontroller_image.png", "snescontroller_image.png"},
				{"snesjoystick.xml", "snesjoystick.xml"}, {"snesjoystickimg.png", "snesjoystick.png"},
				{"player1.xml", "Player1.xml"}, {"player2.xml", "Player2.xml"}, {"snescontrollerp1.png", "snescontrollerP1.png"},
				{"snescontrollerp2.png", "snescontrollerP2.png"}, {"player1joy.xml", "Player1Joy.xml"},
				{"player2joy.xml", "Player2Joy.xml"}, {"snesjp1.png", "SNESJP1.png"}, {"snesjp2.png", "SNESJP2.png"},
				{"keyboard.xml", "Keyboard.xml"}, {"keyboard2.png", "keyboard2.png"}};
		for (String[] c : copies) {
			// Each copy must equal its raw source byte for byte, read from src/main/res/raw
			// relative to the working directory.
			assertArrayEquals(c[1], Files.readAllBytes(new File("src/main/res/raw", c[0]).toPath()),
					Files.readAllBytes(new File(dir, c[1]).toPath()));
			if (c[1].endsWith(".xml")) {
				// every sample names an image that was copied beside it
				String sImage = TestSupport.read(new File(dir, c[1])).replaceAll("(?s).*controller_image=\"([^\"]*)\".*", "$1");
				assertTrue(c[1] + " -> " + sImage, new File(dir, sImage).exists());
			}
		}
		// 14 XML and PNG files in all, the same count as the listed pairs, so nothing else of
		// those types is in the folder.
		assertEquals(14, dir.list(new XMLFilter()).length + dir.list((d, n) -> n.endsWith(".png")).length);

		new File(dir, "Keyboard.xml").delete();
		// Copying only the keyboard brings Keyboard.xml back, pointing at keyboard2.png.
		Tools.CopyKeyboardToSDCARD(app);
		assertTrue(TestSupport.read(new File(dir, "Keyboard.xml")).contains("controller_image=\"keyboard2.png\""));
	}

	@Test
	public void hostListsUpgradeOnce() throws Exception {
		File dir = TestSupport.mountStorage();
		File bt = new File(dir, Tools.strBTHostListFileName);
		// The three-field middle line is dropped, and each two-field line gets ,0 appended.
		TestSupport.write(bt, "pc,00:11\nold,a,b\nlaptop,22:33\n");
		Tools.UpgradeBTHostsList(app);
		assertEquals("pc,00:11,0\nlaptop,22:33,0\n", TestSupport.read(bt));
		// The preference set by the first run makes the second run a no-op, so the new two-field
		// file stays as written.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bBTHostsUpgraded", false));
		TestSupport.write(bt, "pc,00:11\n");
		Tools.UpgradeBTHostsList(app);
		assertEquals("pc,00:11\n", TestSupport.read(bt));

		// no wifi list yet: nothing written, and the upgrade is still spent
		File wifi = new File(dir, Tools.strWifiHostListFilename);
		Tools.UpgradeWifiHostsList(app);
		assertFalse(wifi.exists());
		TestSupport.write(wifi, "host,10.0.0.1\n");
		Tools.UpgradeWifiHostsList(app);
		assertEquals("host,10.0.0.1\n", TestSupport.read(wifi));
	}

	@Test
	public void fileWritesAndLogging() throws Exception {
		File dir = TestSupport.mountStorage();
		String d = Tools.strBTControllerDir;
		// Append adds every line; AppendNewOnly skips a line already present, giving a, b, c, each
		// ending in a newline.
		Tools.WriteToSDAppend(d, "t.txt", "a");
		Tools.WriteToSDAppend(d, "t.txt", "b");
		Tools.WriteToSDAppendNewOnly(d, "t.txt", "a");
		Tools.WriteToSDAppendNewOnly(d, "t.txt", "c");
		assertEquals("a\nb\nc\n", TestSupport.read(new File(dir, "t.txt")));
		// Fresh replaces the whole file.
		Tools.WriteToSDFresh(d, "t.txt", "z");
		assertEquals("z\n", TestSupport.read(new File(dir, "t.txt")));
		// AppendNewOnly also creates a file that doesn't exist yet.
		Tools.WriteToSDAppendNewOnly(d, "new.txt", "first");
		assertEquals("first\n", TestSupport.read(new File(dir, "new.txt")));

		// The log folder is deleted between the two stat calls, so the one file left comes from
		// the null-message call; its line ends with an empty message after the tag.
		Tools.file = null;
		Tools.bLogToFile = true;
		try {
			Tools.stat("Tag", "hello");
			Tools.DeleteRecursive(new File(dir, "logs"));
			Tools.stat("Tag", null);
		} finally {
			Tools.bLogToFile = false;
		}
		File[] logs = new File(dir, "logs").listFiles();
		assertEquals(1, logs.length);
		// The name is a date, a dot, six digits whose first may be a space, and debug.txt.
		assertTrue(logs[0].getName(), logs[0].getName().matches("\\d{4}-\\d\\d-\\d\\d\\.[ \\d]\\d{5}debug\\.txt"));
		assertTrue(TestSupport.read(logs[0]).matches("\\d+, Tag, \\n"));
	}

	@Test
	public void amountsRatiosHexPaddingPointerXml() {
		Locale before = Locale.getDefault();
		// The US locale fixes the grouping comma in 1,235k; the earlier default comes back in
		// finally.
		Locale.setDefault(Locale.US);
		try {
			// Up to 1000 the number is printed plain; 1500 becomes 1.50k with three significant
			// digits, and 1234567 rounds to 1,235k.
			assertEquals("1000 1.50k 25.0k 250k 1,235k", Tools.ToSimpleAmount(1000) + " " + Tools.ToSimpleAmount(1500) + " "
					+ Tools.ToSimpleAmount(25000) + " " + Tools.ToSimpleAmount(250000) + " " + Tools.ToSimpleAmount(1234567));
		} finally {
			Locale.setDefault(before);
		}
		// Each result fits value times the panel size over the second argument, truncated:
		// 640*800/1280 = 400, 1*800/3 = 266, 360*480/720 = 240, and in reverse 400*1280/800 = 640.
		assertEquals(400, Tools.ApplyRatioX(640, 1280));
		assertEquals(266, Tools.ApplyRatioX(1, 3));
		assertEquals(240, Tools.ApplyRatioY(360, 720));
		assertEquals(640, Tools.ApplyReverseRatioX(400, 1280));
		assertEquals(640f, Tools.ApplyReverseRatioXFloat(400f, 1280f), 0f);
		// -1 prints as FFFFFFFF, its unsigned 32-bit form.
		assertEquals("FF 0 FFFFFFFF", Tools.ConvertToHexMsg(255) + " " + Tools.ConvertToHexMsg(0) + " " + Tools.ConvertToHexMsg(-1));

		assertEquals("0011", Padding.Pad0(4, 5, 1));
		assertEquals("0044", Padding.Pad0(4, 0, -7));
		// A number longer than the width comes back whole, as 100 for width 2 shows.
		assertEquals("100", Padding.Pad0(2, 100, 0));
		assertEquals("0000001", Padding.Pad0(10, 1, 0));

		Class_Pointer p = new Class_Pointer("a");
		p.AddKeyDown("b");
		// The constructor's a sits at index 0 and is removed; the out-of-range index 5 is ignored,
		// leaving only b, and a missing index reads as an empty string.
		p.ClearKeyDown(0);
		p.ClearKeyDown(5);
		assertEquals("b", p.GetKeyDown(0));
		assertEquals("", p.GetKeyDown(1));
		assertEquals(1, p.GetSize());

		assertEquals("btcontroller", XMLTools.XMLfromString(TestSupport.controllerXml("x", "x.png", "")).getDocumentElement().getNodeName());
		// Unclosed XML gives null instead of an exception.
		assertNull(XMLTools.XMLfromString("<btcontroller name=\"x\">"));

		// a warning needs an activity: any other context gives no dialog
		assertNull(Class_Warning.Show(app, "w", "t"));
	}

	@Test
	public void keyboardSettingsAskAndroid() throws Exception {
		Class_KeyboardSettings.LaunchKeyboardSettingsScreen(app);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.getAction());
		// Started from a non-activity context, the settings intent needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// From an activity, the same settings screen is started for a result.
		Class_KeyboardSettings.LaunchKeyboardSettingsScreenActivity(activity);
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// the picker request reaches the system's input-method service
		Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		Class<?> service = Class.forName("com.android.internal.view.IInputMethodManager");
		List<String> calls = new ArrayList<>();
		// The cached service is swapped for a proxy that records method names, and restored in
		// finally so later tests see the real cache.
		Object before = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(service.getClassLoader(),
				new Class<?>[] {service}, (proxy, m, args) -> {
					calls.add(m.getName());
					return null;
				}));
		try {
			Class_KeyboardSettings.LaunchInputMethodScreen(app);
		} finally {
			ReflectionHelpers.setStaticField(invoker, "sServiceCache", before);
		}
		assertEquals(Arrays.asList("showInputMethodPickerFromClient"), calls);

		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// False with no enabled input methods; with this app's SoftKeyboard among the enabled
		// list, it returns true.
		assertFalse(Class_KeyboardSettings.IsKeyboardEnabled(app));
		shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(
				new InputMethodInfo("com.example.ime", "com.example.ime.Latin", "Latin", null),
				new InputMethodInfo("fendania.btcontrollereditor", "fendania.btcontrollereditor.SoftKeyboard", "Pad", null)));
		assertTrue(Class_KeyboardSettings.IsKeyboardEnabled(app));

		// IsKeyboardRunningServices follows the default input method setting: true here only when
		// it names this app's SoftKeyboard.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Latin");
		assertFalse(Class_KeyboardSettings.IsKeyboardRunningServices(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "fendania.btcontrollereditor/.SoftKeyboard");
		assertTrue(Class_KeyboardSettings.IsKeyboardRunningServices(app));

		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A RunningServiceInfo with no component must not break the scan; only the entry naming
		// SoftKeyboard makes the result true.
		ActivityManager.RunningServiceInfo broken = new ActivityManager.RunningServiceInfo();
		ActivityManager.RunningServiceInfo kb = new ActivityManager.RunningServiceInfo();
		kb.service = new ComponentName(app, "fendania.btcontrollereditor.SoftKeyboard");
		shadowOf(am).setServices(Arrays.asList(broken));
		assertFalse(Class_KeyboardSettings.IsKeyboardRunningServices2(app));
		shadowOf(am).setServices(Arrays.asList(broken, kb));
		assertTrue(Class_KeyboardSettings.IsKeyboardRunningServices2(app));
	}
}
