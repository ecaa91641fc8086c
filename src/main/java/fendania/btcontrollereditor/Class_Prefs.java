/*
 * App-wide option flags kept as static fields with their starting values; any code can change them
 * and nothing here saves them.
 */
package fendania.btcontrollereditor;

public class Class_Prefs {

	public static boolean bVibrateOnButtonPress = true;
	public static boolean bVibrateOnDirectionPress = false;
	public static boolean bShowHudPreference = true;
	public static boolean bMupen = false;
	public static boolean bReverseLandscape = false;
	public static boolean bHostOnlyMode = false;
	public static boolean bStartWizardOnLoad = false;
	public static boolean bOldBluetoothConnectionMethod = false;
	
}
