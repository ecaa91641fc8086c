/*
 * Holds shared string and numeric constants: server endpoint addresses built from one base address
 * plus fixed paths, plus size limits, delays, a link prefix and intent extra keys used elsewhere.
 */
package fendania.btcontrollereditor;

/**
 * Stores different constants
 *
 */
public class Constants {
	public static String[] IMAGES = { "", };

    public static String BTBASE_SITE = "http://controllers.example";

	public static final String BTBASE_DOMAIN = "http://controllers.example";
	/**
	 * Built from BTBASE_SITE during class initialization, and static fields initialize in textual
	 * order, so BTBASE_SITE must stay declared above. These fields are not final, so reassigning
	 * BTBASE_SITE later changes neither this address nor the ones built from it.
	 */
	public static String BTWebSiteControllerBase = BTBASE_SITE + "/btcontroller/";
	public static String strControllersURL =  BTWebSiteControllerBase + "getControllers.php";
	public static String BTWebSiteImageURL = BTWebSiteControllerBase + "viewImage.php";
    public static String BTWebSiteDownloadHit = BTWebSiteControllerBase + "downloadHit.php";
	public static String BTWebSiteUPLoadServerUri = BTWebSiteControllerBase + "uploadcontroller.php";
    public static String BTWebSiteUPLoadServerUri2 = BTWebSiteControllerBase + "uploadcontroller2.php";
	public static String BTWebSiteDeleteController = BTWebSiteControllerBase + "deleteController.php";
    /**
     * Ends with an open query parameter, so callers append the controller name directly to form
     * the full address.
     */
    public static String BTViewControllerURL = BTWebSiteControllerBase + "viewController.php?ControllerName=";

    public static final long IMGSIZELIMIT = 5000000;
    public static final long XMLSIZELIMIT = 100000;

    public static final long TOOLTIPHIDEDELAY = 2000;
    public static final long TOOLTIPLONGCLICKDELAY = 5000;

    public static final long FAB_ANIM_TIME = 400;

    public static final String BTCatchURL = "btcontroller://controller/";

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    /**
     * Extra for intents
     */
    public static class Extra {
        /**
         * Keys for values carried in intents; sender and receiver must use the same string.
         */
        public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
        public static final String FRAGMENT_INDEX = "com.nostra13.example.universalimageloader.FRAGMENT_INDEX";
    }

    public static final String PREF_CATEGORY = "iDownloadsCategory";
}
