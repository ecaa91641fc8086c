package fendania.btcontrollereditor;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Sets up the shared image loader and resolves the site address once, when the process starts.
 */
public class Application_BTControllerEditor extends Application {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		Application_BTControllerEditor.initImageLoader(getApplicationContext());

		// async resolve url with constants, so that the first time we load the
		// URL's still have value
		AsyncResolveURL task = new AsyncResolveURL();
		task.execute();

	}

	/**
	 * init must run before any image load. The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes,
	 * files are named by MD5, and LIFO serves the newest requests first.
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50 * 1024 * 1024) // 50 Mb
		.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Follows the base site's redirect off the main thread, then derives every endpoint from it;
	 * e.g. base B gives B + "/btcontroller/getControllers.php". Until it finishes, Constants keep
	 * their starting values.
	 */
	public class AsyncResolveURL extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Constants.BTBASE_SITE = Class_URL.resolveURLRedirect("http://controllers.example").toExternalForm();

			Constants.BTWebSiteControllerBase = Constants.BTBASE_SITE + "/btcontroller/";
			Constants.strControllersURL = Constants.BTWebSiteControllerBase + "getControllers.php";
			Constants.BTWebSiteImageURL = Constants.BTWebSiteControllerBase + "viewImage.php";
			Constants.BTWebSiteDownloadHit = Constants.BTWebSiteControllerBase + "downloadHit.php";
			Constants.BTWebSiteUPLoadServerUri = Constants.BTWebSiteControllerBase + "uploadcontroller.php";
			Constants.BTWebSiteUPLoadServerUri2 = Constants.BTWebSiteControllerBase + "uploadcontroller2.php";
			Constants.BTWebSiteDeleteController = Constants.BTWebSiteControllerBase + "deleteController.php";
			Constants.BTViewControllerURL = Constants.BTWebSiteControllerBase + "viewController.php?ControllerName=";

			return null;
		}
	}
}
