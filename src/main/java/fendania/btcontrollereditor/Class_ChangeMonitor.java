/*
 * Static change flags shared between screens; setup sets bControllerDetailsChanged after saving a
 * controller.
 */
package fendania.btcontrollereditor;

public class Class_ChangeMonitor {
	public static boolean bDownloadDataChanged = false;
	public static boolean bControllerDetailsChanged = false;
	public static boolean bDownloadRefreshRequired = false;
}
