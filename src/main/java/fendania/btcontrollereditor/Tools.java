/*
 * Static helpers and app-wide state shared across the app, with no instances. They create the
 * btcontroller folder tree with .nomedia markers, write text lines to files, copy bundled raw
 * resources to external storage, and rewrite the two host-list files once into a three-field
 * format. Static fields hold state that other classes read and write: connection method, device
 * purpose, screen size and the parallel controller and image name arrays. Most helpers report
 * through stat, so its DEBUGGING and bLogToFile flags decide what reaches logcat or the log file.
 * CreateRequiredDirectories should run before any file writes, because FileWriter does not create
 * missing parent folders.
 */
package fendania.btcontrollereditor;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Tools
{
	public final static String WEB_VERSION_URL = "https://appsite.example/controllers/webversion_btcontroller2.txt";
	public final static String WEB_FILELIST_URL = "https://appsite.example/controllers/webfilelist_btcontroller2.txt";
	/**
	 * Tab indices for the Wi-Fi and Bluetooth tabs.
	 */
	public final static int INT_WIFITAB = 0;
	public final static int INT_BTTAB = 1;
	public final static int TCP_SERVER_PORT = 21111;
	/**
	 * Device types are kept as numeric strings; intDeviceType below parses the tablet value into
	 * its int default.
	 */
	public final static String DEVICE_TYPE_TABLET = "0";
	public final static String DEVICE_TYPE_PHONE = "1";
	public final static String DEVICE_TYPE_PC = "2";
	public final static int MENUCOUNTDOWNSECONDS = 3;
	public final static String LAST_VERSION_CODE_KEY = "last_version_code";
	public final static String CLIENT_CONNECTION_TYPE = "client_connection_type";

	protected final static int HOST = 2;
	protected final static int CONTROLLER = 1;
	/**
	 * Parallel arrays: the entry at index i of imagesArray is the image for the controller at the
	 * same index of controllersArray, as GetControllerImageByXMLName relies on.
	 */
	public static String[] controllersArray, imagesArray;
	public final static int UNKOWN = -1;
	
	/**
	 * Set lazily by stat on its first file write and reused afterwards, so one run writes all its
	 * entries to a single log file.
	 */
	static File file, dir, sdCard;
	/**
	 * While true, stat sends every message to logcat even when file logging is off.
	 */
	static boolean DEBUGGING = true;
	/**
	 * Stays UNKOWN (-1) until SetConnectionMethod is called.
	 */
	public static int intConnectionMethod = UNKOWN;
	public static int intDeviceType = Integer.parseInt(DEVICE_TYPE_TABLET); //0=TABLET, 1=PHONE, 2=PC
	public static int SDK = Build.VERSION.SDK_INT;
	protected static int iCancelThreads = 0;

	/**
	 * Computed once at class load; the data-folder strings end with '/', so later code can join
	 * them to a filename with plain concatenation.
	 */
	public static String strExternalDataDir = Environment.getExternalStorageDirectory().toString();
	public static String strBTControllerDataDir = strExternalDataDir+"/btcontroller/data/";
	public static String strImageCacheDir = strBTControllerDataDir+"cache/images/";
	public static String strTempImageCacheDir = strBTControllerDataDir+"cache/images/temp/";
	public static String strCacheDir = strBTControllerDataDir+"cache/";
	public static String strTempCacheDir = strBTControllerDataDir+"temp/";
	public static String strBTControllerDir = strExternalDataDir+"/btcontroller/";
	public static String strWebVersionFile = "webversion_btcontroller.txt";
	public static String strWebFileList = "webfilelist_btcontroller.txt";
	public static String strWifiHostListFilename = "wifihosts.txt";
	public static String strBTHostListFileName = "bthosts.txt";
	public static String strPrevContollerImage, strPrevControllerXML;
	public static boolean bLogToFile = false;  // Normal logging to logcat
	
	protected static String BLUETOOTHADDRESS = "";
	protected static boolean BLUETOOTHCONNECT = false;
	protected static String WIFIADDRESS = "";
	protected static boolean WIFICONNECT = false;
	protected static String WIFIHOSTNAME = "";
	
	/**
	 * Filled by getScreenSize; width always holds the longer side.
	 */
	public static int intScreenWidth = 0;
	public static int intScreenHeight = 0;
	public static int intDensity = 0;
	
	public static boolean bCancelCompressedDownload = false;

	public static boolean bOldBluetoothConnectionMethod = false;
	
	public static String[] strDroidbeanEmailArray = { "developer@mail.example" };
	public static String BTHostname = "";
	
	protected final static int INT_FLAG_CONTROLLERCREATOR = 1;
	protected final static int INT_FLAG_CONTROLLEREDITOR = 2;
	
	public final static int intUpCode = 76;
	public final static int intRightCode = 75;
	public final static int intDownCode = 73;
	public final static int intLeftCode = 74;

	/**
	 * Logs at error level so messages show under any logcat filter. When bLogToFile is set, it
	 * also appends a "millis, tag, message" line to a log file under btcontroller/logs. The file
	 * name is built on the first call from the current date and time, with month and day
	 * zero-padded to two digits. Any failure is caught and logged, so logging never throws to the
	 * caller.
	 */
	public static void stat(String sTag, String sMsg)
	{
		if (Tools.DEBUGGING || Tools.bLogToFile)
		{
			// Null messages become empty strings so Log.e and the file line still get a value.
			if (sMsg == null)
				sMsg = "";
			Log.e(sTag, sMsg);
			if (Tools.bLogToFile)
			{
				try
				{
					if (Tools.file == null)
					{
						Time today = new Time(Time.getCurrentTimezone());
						today.setToNow();

						sdCard = Environment.getExternalStorageDirectory();
						dir = new File (sdCard + "/btcontroller/logs");
						// Time.month is zero-based, hence the +1 before the two-digit padding.
						file = new File(dir, today.year + "-" + (today.month + 1 < 10 ? "0" + (today.month + 1) : (today.month + 1)) + "-" + (today.monthDay < 10 ? "0" + today.monthDay : today.monthDay) + "." + today.format("%k%M%S") + "debug.txt");
					}
					// Checked on every call so the folder is recreated if it has been removed
					// since the file name was chosen.
					if (!dir.exists())
						dir.mkdirs();
					try
					{
						// Opened in append mode and closed after each line, so entries survive a
						// crash and nothing stays open between calls.
						FileWriter fw = new FileWriter(file, true);
						fw.append(System.currentTimeMillis() + ", " + sTag + ", " + sMsg + "\n");
						fw.close();
					} 
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (Exception ex)
					{
					}
				}
				catch (Exception ex)
				{
					Log.e("STAT", "Error logging to file"+ex.getMessage());
				}
			}
		}
	}
	
    // Parses ASCII decimal digits up to the first zero byte
    public static int byteArrayToInt(byte[] b, int offset)
    {
        // Reads from index 0 until a zero byte or the end of the array. For bytes '1','2','3',0 it
        // goes 1, then 12, then 123. Bytes that are not digits are not rejected; they add their
        // difference from '0', which can be negative. Long inputs overflow int without any check.
        int iValue = 0;
        for(int i=0; i<b.length; i++)
        {
            if (b[i] == 0x00)
            	break;
            
            // At i = 0 the value is still 0, so multiplying there would change nothing.
            if (i>=1)
            	iValue *= 10;
            iValue += b[i] - 0x30;
        }
        return iValue;
    }     
    
	/**
	 * Makes cache/images under the data folder. It returns true if the folder existed or was
	 * created, and it writes the .nomedia marker either way.
	 */
	public static boolean CreateDataFolders()
	{
		File fImageDir = new File(strCacheDir, "images");
		boolean bPathExists = fImageDir.exists();
		if (!bPathExists)
		{
			bPathExists = fImageDir.mkdirs();			
		}
		CreateNoMediaFile(fImageDir.getPath());
		return bPathExists;
	}
	
	/**
	 * Makes data/temp and cache/images/temp. It returns true only if both exist afterwards, and
	 * each one gets a .nomedia marker.
	 */
	public static boolean CreateTempDirs()
	{
		File fDir = new File(strBTControllerDataDir, "temp");
		boolean bPathExists = fDir.exists();
		if (!bPathExists)
		{
			bPathExists = fDir.mkdirs();			
		}
		CreateNoMediaFile(fDir.getPath());
		
		File fDir1 = new File(strImageCacheDir, "temp");
		boolean bTempPathExists = fDir1.exists();
		if (!bTempPathExists)
		{
			bTempPathExists = fDir1.mkdirs();
		}
		CreateNoMediaFile(fDir1.getPath());
		return (bPathExists && bTempPathExists);
	}
	
	public static boolean CachedFileListExists()
	{
		// The literal matches strWebFileList, the cached copy of the downloaded file list.
		File fCachedList = new File(strCacheDir, "webfilelist_btcontroller.txt");
		return fCachedList.exists();		
	}
	
	/**
	 * Scans every network the ConnectivityManager reports. It returns true as soon as a WIFI or
	 * MOBILE network is connected or connecting, and ignores every other network type.
	 */
	public static boolean IsConnected(Context mContext)
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo []netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) 
		{
			if ((ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnectedOrConnecting()) || (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnectedOrConnecting())) 
			{
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Truncates or creates the file and writes one line ending in the platform line separator. I/O
	 * errors are logged and swallowed, so callers get no failure signal.
	 */
	public static void WriteToSDFresh(String strDirectory, String strFilename, String strLine)
	{
		File fTextFile = null;
		FileWriter writer;
		
		try 
		{
			fTextFile = new File(strDirectory, strFilename);
			writer = new FileWriter(fTextFile, false);
			writer.append(strLine+System.getProperty("line.separator"));		    
		    writer.flush();
		    writer.close();
		} 
		catch (IOException e) 
		{
			Tools.stat("WriteToSD", "Error occurred: "+e.getLocalizedMessage().toString());
		    e.printStackTrace();
		}		
	}

	/**
	 * Same as WriteToSDFresh, but appends to the file instead of replacing it.
	 */
	public static void WriteToSDAppend(String strDirectory, String strFilename, String strLine)
	{
		File fTextFile = null;
		FileWriter writer;
		
		try 
		{
			fTextFile = new File(strDirectory, strFilename);
			writer = new FileWriter(fTextFile, true);
			writer.append(strLine+System.getProperty("line.separator"));		    
		    writer.flush();
		    writer.close();		    
		} 
		catch (IOException e) 
		{
			Tools.stat("WriteToSD", "Error occurred: "+e.getLocalizedMessage().toString());
		    e.printStackTrace();
		}		
	}
	
	/**
	 * Appends the line only if no existing line equals it exactly. The check in
	 * DoesLineExistInFile joins directory and filename by plain concatenation, so the directory
	 * must end with '/' for the check to read the same file that is written here.
	 */
	public static void WriteToSDAppendNewOnly(String strDirectory, String strFilename, String strLine)
	{
		File fTextFile = null;
		FileWriter writer;
		
		try 
		{
			if (!Tools.DoesLineExistInFile(strLine, strDirectory, strFilename))
			{
				fTextFile = new File(strDirectory, strFilename);
				writer = new FileWriter(fTextFile, true);
				writer.append(strLine+System.getProperty("line.separator"));		    
			    writer.flush();
			    writer.close();					
			}
		} 
		catch (IOException e) 
		{
			Tools.stat("WriteToSD", "Error occurred: "+e.getLocalizedMessage().toString());
		    e.printStackTrace();
		}		
	}
	
	/**
	 * Compares whole lines with equals, so case and trailing spaces count. A missing file gives
	 * false, which lets WriteToSDAppendNewOnly create the file with its first line.
	 */
	private static boolean DoesLineExistInFile(String strNewLine, String strDirectory, String strFilename) 
	{
		FileInputStream fTextFile = null;
		InputStream instream = null;
		try 
		{
			fTextFile = new FileInputStream(strDirectory+strFilename);
			instream = fTextFile;
		}
		catch (FileNotFoundException e) 
		{
			Tools.stat("DoesLineExistInFile", e.getMessage().toString());
		}
		
		if (instream != null) 
		{  
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader, 8192);

			try 
			{
				String strFileLine;				
				while ((strFileLine = buffreader.readLine()) != null) 
				{
					if (strFileLine.equals(strNewLine))
					{
						Tools.stat("DoesLineExistInFile", "Line exists");
						buffreader.close();
						return true;
					}
				}
				if (instream != null)
					instream.close();
				if (inputreader != null)
					inputreader.close();
				if (buffreader != null)
					buffreader.close();
				if (fTextFile != null)
					fTextFile.close();
			} 	
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		Tools.stat("DoesLineExistInFile", "Line doesn't exist");
		return false;
	}
	
	/**
	 * Deletes depth-first: each child goes before its parent, because File.delete does not remove
	 * a non-empty directory.
	 */
	public static void DeleteRecursive(File fileOrDirectory) 
	{
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
			{
				DeleteRecursive(child);
			}
		fileOrDirectory.delete();
	}

	/**
	 * Streams the raw resource into dest in 1 KB chunks and overwrites any file with the same
	 * name. The dest folder must already exist; errors are printed and the copy is abandoned.
	 */
	public static void CopyToSDCARD(int Rid, File dest, String strOutFilename, Context context)
	{
		try 
		{
			InputStream in = context.getResources().openRawResource(Rid);
			byte []buf = new byte[1024];
			OutputStream out = new FileOutputStream(new File(dest, strOutFilename));
			int len;
			
			while ((len = in.read(buf, 0, buf.length)) != -1) 
			{
				out.write(buf, 0, len);
			}

			if (in != null)
				in.close();
			if (out != null)
				out.close();			
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

	}

	/**
	 * Copies only the keyboard controller XML and its image into the btcontroller folder.
	 */
	public static void CopyKeyboardToSDCARD(Context context)
	{
		Tools.stat("Tools","Copying controllers to SDCARD");
		File dest = new File(Environment.getExternalStorageDirectory() + "/btcontroller/");
		Tools.stat("Tools", "Dest: "+dest.getAbsolutePath());
		CopyToSDCARD(R.raw.keyboard, dest, "Keyboard.xml", context);
		CopyToSDCARD(R.raw.keyboard2, dest, "keyboard2.png", context);
		Tools.stat("Tools", "copy completed");
	}
	
	/**
	 * Copies the 14 bundled controller XML and image files, including the keyboard pair, into the
	 * btcontroller folder.
	 */
	public static void CopyControllersToSDCARD(Context context)
	{
		Tools.stat("Tools","Copying controllers to SDCARD");
		File dest = new File(Environment.getExternalStorageDirectory() + "/btcontroller/");
		Tools.stat("Tools", "Dest: "+dest.getAbsolutePath());
		CopyToSDCARD(R.raw.snes, dest, "snes.xml", context);
		CopyToSDCARD(R.raw.snescontroller_image, dest, "snescontroller_image.png", context);
		CopyToSDCARD(R.raw.snesjoystick, dest, "snesjoystick.xml", context);
		CopyToSDCARD(R.raw.snesjoystickimg, dest, "snesjoystick.png", context);		
		CopyToSDCARD(R.raw.player1, dest, "Player1.xml", context);
		CopyToSDCARD(R.raw.player2, dest, "Player2.xml", context);
		CopyToSDCARD(R.raw.snescontrollerp1, dest, "snescontrollerP1.png", context);
		CopyToSDCARD(R.raw.snescontrollerp2, dest, "snescontrollerP2.png", context);
		CopyToSDCARD(R.raw.player1joy, dest, "Player1Joy.xml", context);
		CopyToSDCARD(R.raw.player2joy, dest, "Player2Joy.xml", context);
		CopyToSDCARD(R.raw.snesjp1, dest, "SNESJP1.png", context);
		CopyToSDCARD(R.raw.snesjp2, dest, "SNESJP2.png", context);
		CopyToSDCARD(R.raw.keyboard, dest, "Keyboard.xml", context);
		CopyToSDCARD(R.raw.keyboard2, dest, "keyboard2.png", context);
		Tools.stat("Tools", "copy completed");
	}
	
	public static void SetConnectionMethod(int intMethod)
	{
		Tools.stat("Tools", "Setting connection method: " + intMethod);
		intConnectionMethod = intMethod;
	}
	
	public static int GetConnectionMethod()
	{
		return intConnectionMethod;
	}
	
	public static void SetDevicePurpose(int _intDeviceType)
	{
		intDeviceType = _intDeviceType;		
	}
	
	public static int GetDevicePurpose()
	{
		return intDeviceType;		
	}
	
	/**
	 * These four savers write to the default shared preferences. commit writes synchronously, and
	 * its success result is ignored.
	 */
	public static void SavePrefInt(String strXMLName, int intValue, Context context)
	{
		Tools.stat("SavePrefInt", "Saving pref: "+strXMLName+", value: "+intValue);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(strXMLName, intValue);
		editor.commit();
	}

	public static void SavePrefLong(String strXMLName, long lValue, Context context)
	{
		Tools.stat("SavePrefInt", "Saving pref: "+strXMLName+", value: "+lValue);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(strXMLName, lValue);
		editor.commit();
	}
	
	public static void SavePrefBool(String strXMLName, boolean bValue, Context context)
	{
		Tools.stat("SavePrefBool", "Saving pref: "+strXMLName+", value: "+bValue);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(strXMLName, bValue);
		editor.commit();
	}	

	public static void SavePrefString(String strXMLName, String strValue, Context context)
	{
		Tools.stat("SavePrefString", "Saving pref: "+strXMLName+", value: "+strValue);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(strXMLName, strValue);
		editor.commit();
	}		
	
	/**
	 * Linear search by exact name. It returns the image at the matching index, or an empty string
	 * if nothing matches. Both arrays must already be set, and imagesArray must be at least as
	 * long as controllersArray.
	 */
	public static String GetControllerImageByXMLName(String strControllerName)
	{
		Tools.stat("GetControllerImageByXMLName", "Finding control image for : "+strControllerName);
		for (int i=0; i<Tools.controllersArray.length; i++)
		{
			if (Tools.controllersArray[i].equals(strControllerName))
				return Tools.imagesArray[i];
		}
		return "";
	}

	/**
	 * Creates the btcontroller root with its marker, then the cache/images folders, then the temp
	 * folders. mkdirs also builds any missing parents, so each step can succeed on its own.
	 */
	public static void CreateRequiredDirectories()
	{
		Tools.stat("CreatedRequiredDirectories", "Creating btcontroller dir");
		// A local copy that hides the static field of the same name; it holds the same path, read
		// again.
		String strExternalDataDir = Environment.getExternalStorageDirectory().toString();
		File fBTDir = new File(strExternalDataDir, "btcontroller");
		if (!fBTDir.exists())
		{
			Tools.stat("CreateRequiredDirectories", "Creating sdcard dirs");
			fBTDir.mkdirs();
		}
		CreateNoMediaFile(fBTDir.getPath());
		
		CreateDataFolders();
		CreateTempDirs();
	}		
	
	/**
	 * The .nomedia file tells the Android media scanner to skip the folder, so controller images
	 * do not show up in galleries. createNewFile does nothing if the file already exists, so
	 * repeated calls are harmless.
	 */
	private static void CreateNoMediaFile(String strPath) 
	{
		Tools.stat("nomedia","Creating nomedia file in "+strPath);
		File f = new File(strPath, ".nomedia");
		
		try 
		{
			f.createNewFile();
		} 
		catch (IOException e) 
		{
			Tools.stat("CreateNoMedia", "Error occurred: "+e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Scales a screen y into the 480-high reference space. Example: height 720 and y 360 give
	 * 480/720*360 = 240. The int cast truncates toward zero.
	 */
	public static int ApplyRatioY(int iY, int height)
	{
		return (int)(480f / height * iY);
	}
	/**
	 * Scales a screen x into the 800-wide reference space. Example: width 1280 and x 640 give
	 * 800/1280*640 = 400.
	 */
	public static int ApplyRatioX(int iX, int width)
	{
		return (int)(800f / width * iX);
	}
	/**
	 * The inverse of ApplyRatioX: width 1280 and i 400 give 1280/800*400 = 640. The float cast is
	 * needed because int division would make 1280/800 equal 1.
	 */
	public static int ApplyReverseRatioX(int i, int width) 
	{
		return (int)((float)width / 800 * i);	
	}	
	
	public static float ApplyReverseRatioXFloat(float i, float width) 
	{
		return (width / 800 * i);	
	}	
	
	/**
	 * Each of these four link helpers passes one fixed web address to OpenLink.
	 */
	public static void OpenFacebookLink(Context context)
	{
		Tools.stat("Tools", "Opening facebook link");
		OpenLink("https://social.example/appdev", context);
	}
	public static void OpenWebsiteLink(Context context)
	{
		Tools.stat("Tools", "Opening website link");
		OpenLink("https://appsite.example/", context);
	}
	public static void OpenGPlusLink(Context context)
	{
		Tools.stat("Tools", "Opening gplus link");
		OpenLink("https://gplus.example/appdev", context);
	}
	public static void OpenYoutubeLink(Context context)
	{
		Tools.stat("Tools", "Opening youtube link");
		OpenLink("http://video.example/user/appdev", context);
	}
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this run from a non-Activity context. ActivityNotFoundException
	 * is not caught here, so it reaches the caller if no app can handle the URL.
	 */
	private static void OpenLink(String strURL, Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strURL));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * Returns the position of the description in the aKeyCodes string array, not a key code. That
	 * position also indexes Class_KeyCodes.sKeyCodeArrayValues, as the log line shows. A miss also
	 * returns 0, which looks the same as a match at index 0.
	 */
	public static int GetKeyCodeFromDescription(Context context, String strKeyCodeDescription)
	{
		Tools.stat("Tools.GetKeyCodeFromDescription", "Finding: "+strKeyCodeDescription);
		String []sKeyCodeArrayDescrips = context.getResources().getStringArray(R.array.aKeyCodes);
		if (sKeyCodeArrayDescrips != null && sKeyCodeArrayDescrips.length > 0)
		{
			for (int i=0; i<sKeyCodeArrayDescrips.length; i++)
			{
				if (sKeyCodeArrayDescrips[i].equals(strKeyCodeDescription))
				{
					Tools.stat("Tools.GetKeyCodeFromDescription", "Found: "+Class_KeyCodes.sKeyCodeArrayValues[i]);
					return i;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Example: 255 gives "FF", and -1 gives "FFFFFFFF" because toHexString reads negatives as
	 * unsigned. Locale.US keeps the upper-casing independent of the device language.
	 */
	public static String ConvertToHexMsg(int iIntegerValue)
	{
		return Integer.toHexString(iIntegerValue).toUpperCase(Locale.US);
	}
	
	// Adds a third ",0" field to old two-field host entries, once
	public static void UpgradeBTHostsList(Context context) 
	{
		// A preference flag makes this run at most once per install. The flag is set even when the
		// file is missing or has no lines to change.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bBTHostsUpgraded = settings.getBoolean("bBTHostsUpgraded", false);
		if (!bBTHostsUpgraded)
		{			
			ArrayList<String> strNewLinesArray = new ArrayList<String>();
			FileInputStream fBTHostsFile = null;
			InputStream instream = null;
			try 
			{
				fBTHostsFile = new FileInputStream(strBTControllerDir+strBTHostListFileName);
				instream = fBTHostsFile;
			}
			catch (FileNotFoundException e) 
			{
				Tools.stat("UpgradeBTHostsList", e.getMessage().toString());
			}
			
			if (instream != null) 
			{  
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader, 8192);
				try 
				{
					String strFileLine="";
					String []sLineSplit;
					
					while ((strFileLine = buffreader.readLine()) != null) 
					{
						// Example: "name,addr" splits into 2 fields and becomes "name,addr,0".
						// Lines with any other field count are not collected, so they drop out
						// when the file is rewritten. split also discards trailing empty fields,
						// so "a,b," counts as two fields.
						sLineSplit = strFileLine.split(",");
						if (sLineSplit.length == 2)
							strNewLinesArray.add(strFileLine+","+"0");
					}
					if (instream != null)
						instream.close();
					if (fBTHostsFile != null)
						fBTHostsFile.close();
					if (inputreader != null)
						inputreader.close();
					if (buffreader != null)
						buffreader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			// If nothing qualified, the file is left untouched. Otherwise the first line replaces
			// the contents and the rest are appended one by one; each append reopens the file.
			if (strNewLinesArray.size() > 0)
			{
				WriteToSDFresh(strBTControllerDir, strBTHostListFileName, strNewLinesArray.get(0));
				strNewLinesArray.remove(0);
				if (strNewLinesArray.size()>0)
				{
					for (int i=0; i<strNewLinesArray.size(); i++)
					{
						WriteToSDAppend(strBTControllerDir, strBTHostListFileName, strNewLinesArray.get(i));
					}
				}
			}
			SavePrefBool("bBTHostsUpgraded", true, context);
		}
	}	
	
	// Adds a third ",0" field to old two-field host entries, once
	public static void UpgradeWifiHostsList(Context context)
	{
		// Same once-only upgrade as for the Bluetooth list, with its own preference flag and the
		// Wi-Fi host file.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bWifiHostsUpgraded = settings.getBoolean("bWifiHostsUpgraded", false);
		if (!bWifiHostsUpgraded)
		{			
			ArrayList<String> strNewLinesArray = new ArrayList<String>();
			FileInputStream fWifiHostsFile = null;
			InputStream instream = null;
			try 
			{
				fWifiHostsFile = new FileInputStream(strBTControllerDir+strWifiHostListFilename);
				instream = fWifiHostsFile;
			}
			catch (FileNotFoundException e) 
			{
				Tools.stat("UpgradeWifiHostsList", e.getMessage().toString());
			}
			
			if (instream != null) 
			{  
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader, 8192);
				try 
				{
					String strFileLine="";
					String []sLineSplit;
					
					while ((strFileLine = buffreader.readLine()) != null) 
					{
						sLineSplit = strFileLine.split(",");
						if (sLineSplit.length == 2)
							strNewLinesArray.add(strFileLine+","+"0");
					}
					if (instream != null)
						instream.close();
					if (fWifiHostsFile != null)
						fWifiHostsFile.close();
					if (inputreader != null)
						inputreader.close();
					if (buffreader != null)
						buffreader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			if (strNewLinesArray.size() > 0)
			{
				WriteToSDFresh(strBTControllerDir, strWifiHostListFilename, strNewLinesArray.get(0));
				strNewLinesArray.remove(0);
				if (strNewLinesArray.size()>0)
				{
					for (int i=0; i<strNewLinesArray.size(); i++)
					{
						WriteToSDAppend(strBTControllerDir, strWifiHostListFilename, strNewLinesArray.get(i));
					}
				}
			}
			SavePrefBool("bWifiHostsUpgraded", true, context);
		}		
	}
	
	/**
	 * Stores the density first, then picks Display.getSize on API 13 (HONEYCOMB_MR2) and later, or
	 * the older getWidth/getHeight on earlier versions.
	 */
	@SuppressWarnings("deprecation")
	public static void getScreenSize(Display display) 
	{
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		intDensity = dm.densityDpi;
		if (SDK >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			getScreenSizeApi(display);
		}
		else
		{
			getScreenSizeDeprecated(display);
		}
	}
	
	public static void getScreenSizeDeprecated(Display display)
	{
		// Stores the longer side as the width, so the result is landscape whatever the current
		// orientation. Example: a 720x1280 portrait display gives width 1280 and height 720.
		if (display.getWidth()>display.getHeight())
		{
			intScreenWidth = display.getWidth();
			intScreenHeight = display.getHeight();
		}
		else
		{
			intScreenWidth = display.getHeight();
			intScreenHeight = display.getWidth();					
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static void getScreenSizeApi(Display display)
	{
		Point size = new Point();
		display.getSize(size);
		// Same longer-side-as-width rule, using the Point that getSize fills.
		if (size.x>size.y)
		{
			intScreenWidth = size.x;
			intScreenHeight = size.y;
		}
		else
		{
			intScreenWidth = size.y;
			intScreenHeight = size.x;					
		}
	}
	
	/**
	 * ACTION_MAIN with CATEGORY_HOME brings up the launcher. Unlike OpenLink, a missing handler is
	 * caught and logged here.
	 */
	public static void LaunchHomeScreen(Context context)
	{
		Tools.stat("LaunchHomeScreen", "Launching HOME");
		try
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startMain);
		} 
		catch (ActivityNotFoundException anfe)
		{
			Log.e("LaunchHomeScreen", "ActivityNotFoundException: "+anfe.getMessage().toString());
			Tools.stat("LaunchHomeScreen", "ActivityNotFoundException: "+anfe.getMessage().toString());
		}		
	}
	
	/**
	 * Shortens counts above 1000 with a "k" suffix, with fewer decimals as the count grows. The
	 * thresholds use strict >, so 1000 stays "1000" and 100000 gives "100.0k". DecimalFormat
	 * follows the default locale, so the separators can differ between devices.
	 */
	public static String ToSimpleAmount(int intAmount)
	{
		String strAmount;
		if (intAmount > 100000)
		{
			// Example: 1234567 becomes 1234.567, which this pattern rounds to "1,235k".
			DecimalFormat formatter = new DecimalFormat("#,###");
			strAmount = formatter.format((double)intAmount/1000) + "k";
		}
		else if (intAmount > 10000)
		{
			// Example: 12345 becomes 12.345, which formats as "12.3k".
			DecimalFormat formatter = new DecimalFormat("#,###.0");
			strAmount = formatter.format((double)intAmount/1000) + "k";
		}
		else if (intAmount > 1000)
		{
			// Example: 1500 becomes 1.5, which formats as "1.50k".
			DecimalFormat formatter = new DecimalFormat("#,###.00");
			strAmount = formatter.format((double)intAmount/1000) + "k";
		}
		else
		{
			strAmount = intAmount+"";
		}		
		return strAmount;
	}

}
