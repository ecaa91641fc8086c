/*
 * Helpers for the app's soft keyboard. Two methods open the system input method settings screen,
 * one from any Context and one from an Activity that expects a result; another opens the system
 * keyboard picker. Three checks test in different ways whether the SoftKeyboard is enabled, is the
 * default input method, or is among the running services. The launchers log exceptions instead of
 * throwing them.
 */
package fendania.btcontrollereditor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Iterator;
import java.util.List;

public class Class_KeyboardSettings {

	//Launch the Android input method settings screen
	public static void LaunchKeyboardSettingsScreen(Context mContext) {
		Tools.stat("LaunchKeyboardSettingsScreen", "Launching kb settings");
		try {
			Intent enableIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
			// NEW_TASK is needed because mContext may not be an Activity, and starting an activity
			// from a non-Activity context requires it.
			enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(enableIntent);
		} catch (Exception e) {
			Tools.stat("LaunchKeyboardSettingsScreen", "Exception: " + e.getMessage().toString());
		}
	}
	
	public static void LaunchKeyboardSettingsScreenActivity(Activity mActivity) {
		Tools.stat("LaunchKeyboardSettingsScreen", "Launching kb settings");
		try {
			Intent enableIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
			// Uses request code 0, so the return from the settings screen arrives in the calling
			// activity's onActivityResult with that code.
			mActivity.startActivityForResult(enableIntent, 0);
		} catch (Exception e) {
			Tools.stat("LaunchKeyboardSettingsScreen", "Exception: " + e.getMessage().toString());
		}
	}
	
	public static void LaunchInputMethodScreen(Context mContext){
		Tools.stat("LaunchInputMethodScreen", "Launching Input selection");
		try{
			InputMethodManager im= (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// This only shows the system chooser; the user makes the switch.
			im.showInputMethodPicker();
		}catch(Exception e){
			Tools.stat("LaunchInputMethodScreen", "Exception: " + e.getMessage().toString());
		}
	}

	public static boolean IsKeyboardEnabled(Context mContext){
		Log.e("HUD.IsKeyboardEnabled", "Checking if kb enabled");
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> imList = imm.getEnabledInputMethodList();
		for(int i=0; i<imList.size(); i++){
			String sImeServiceName = imList.get(i).getServiceName();
			Tools.stat("HUD.IsKeyboardEnabled", "Service: " + sImeServiceName);
			// Matches on the end of the service class name, so the check does not depend on the
			// package prefix.
			if(sImeServiceName.endsWith("btcontrollereditor.SoftKeyboard")){
				Tools.stat("HUD.IsKeyboardEnabled", "kb enabled");
				return true;
			}
		}
		Tools.stat("HUD.IsKeyboardEnabled", "kb NOT enabled");
		return false;
	}
	
	public static boolean IsKeyboardRunningServices(Context mContext)
	{
	    // DEFAULT_INPUT_METHOD holds a component string such as
	    // "fendania.btcontrollereditor/.SoftKeyboard" when this keyboard is chosen; the comparison
	    // ignores case.
	    String sInputMethodVal = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);

	    return sInputMethodVal.equalsIgnoreCase("fendania.btcontrollereditor/.SoftKeyboard");
	}
	
	public static boolean IsKeyboardRunningServices2(Context mContext){
		Tools.stat("HUD.IsKeyboardRunningServices", "Checking if kb active");
		//get the currently running services :
		List< ActivityManager.RunningServiceInfo > lServices = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(50);
		Iterator< ActivityManager.RunningServiceInfo > i = lServices.iterator();
		while(i.hasNext()){
			ActivityManager.RunningServiceInfo info = i.next();
			try{
				if(info.service.getClassName().equalsIgnoreCase("fendania.btcontrollereditor.SoftKeyboard")){
					Log.e("HUD.IsKeyboardRunningServices", "kb active");
					return true;
				}
			}catch(Exception e){
				Tools.stat("HUD.IsKeyboardRunningServices", "Exception: " + e.getMessage().toString());
			}
		}
		Tools.stat("HUD.IsKeyboardRunningServices", "kb NOT active");
		return false;
	}
	
	
	
}
