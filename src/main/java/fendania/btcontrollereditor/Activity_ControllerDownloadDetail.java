/*
 * Shows the detail screen for one downloadable controller and lets the user download it, vote on
 * it, share it, report it or delete it. The controller name comes from an opened link or from the
 * intent extra set by launch. onCreate looks that name up in Class_ControllerInternalInfo, and if
 * it is missing it fetches and stores the whole list from the server first. LoadControllerDetails
 * fills the views and sets the URL and size fields that the download handler later reads. Each
 * server action is a GET through Ion whose response is checked for "ok" before local counts and
 * Class_ChangeMonitor flags change, and onPause cancels pending requests.
 */
package fendania.btcontrollereditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class Activity_ControllerDownloadDetail extends AppCompatActivity 
{

	/**
	 * Serves as the shared-element transition name: launch passes it to
	 * makeSceneTransitionAnimation and onCreate assigns it to the detail image, and the two must
	 * match for the image to animate between screens.
	 */
	public static String DOWNLOADS_IMAGE_NAME = "DOWNLOADS_IMAGE_NAME";
	/**
	 * Intent extra key under which launch stores the controller name and onCreate reads it back
	 * when the intent carries no link data.
	 */
	public static String DOWNLOADS_CONTROLLER_NAME = "DOWNLOADS_CONTROLLER_NAME";
	public static String DOWNLOADS_CREATEDBY  = "DOWNLOADS_CREATEDBY";
	public static String DOWNLOADS_DESCRIPTION  = "DOWNLOADS_DESCRIPTION";

	public static String DOWNLOADS_MADEAVAILABLEDATE  = "DOWNLOADS_MADEAVAILABLEDATE";
	public static String DOWNLOADS_CATEGORY  = "DOWNLOADS_CATEGORY";

	public static String DOWNLOADS_DOWNLOADS  = "DOWNLOADS_DOWNLOADS";
	public static String DOWNLOADS_THUMBSUP  = "DOWNLOADS_THUMBSUP";
	public static String DOWNLOADS_THUMBSDOWN  = "DOWNLOADS_THUMBSDOWN";
	public static String DOWNLOADS_XMLFILE  = "DOWNLOADS_XMLFILE";

	public static String DOWNLOADS_IMAGEFILE  = "DOWNLOADS_IMAGEFILE";
	public static String DOWNLOADS_FILESIZE  = "DOWNLOADS_FILESIZE";


	/**
	 * Combined byte size of the XML and image, copied from iImgXmlFileSize by
	 * LoadControllerDetails; it stays zero until then, which switches the download progress to a
	 * fixed per-1000-bytes scale.
	 */
	private int iTotalFileSize = 0;
	/**
	 * Controller name that keys every lookup in Class_ControllerInternalInfo, every server request
	 * and the names of the downloaded files.
	 */
	String strControllerName = "";

	/**
	 * Download sources for the controller XML and full image, set by LoadControllerDetails; they
	 * keep their empty initial values if the details never load.
	 */
	String sXMLFILURL = "";
	String sIMGFILURL = "";
	/**
	 * Small-image URL handed to the image loader for the header picture.
	 */
	String imgURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controllerdownloaddetail);

		Intent intent = getIntent();
		if (intent != null)
		{
			// Url link followed
			Uri data = intent.getData();
			if(data != null)
			{
				// The first path segment is taken as the controller name, so a path of /Pad1/extra
				// gives Pad1.
				List<String> params = data.getPathSegments();
				strControllerName  = params.get(0);
			}
			else
			{
				// Reached when the activity was started by launch, which puts the name under
				// DOWNLOADS_CONTROLLER_NAME.
				strControllerName  = intent.getStringExtra(DOWNLOADS_CONTROLLER_NAME);
			}
		}

		// With an empty name no details are looked up, but all the button listeners below are
		// still wired.
		if (!strControllerName.equals(""))
		{
			TextView tvDetails_ControllerName = (TextView) findViewById(R.id.tvDownloadDetails_ControllerName);
			tvDetails_ControllerName.setText(strControllerName.toUpperCase(Locale.US));

			// The local controller list is tried first, so no network call is made when the
			// controller is already known.
			Class_ControllerDetails cDetails = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(strControllerName);
			if (cDetails != null)
				LoadControllerDetails(cDetails);
			else
			{
				// Controller details are not in internal controller list, get the list from website
				if (Class_Connection.CheckNetAndSD(this))
				{
					// Only runs when Class_Connection.CheckNetAndSD passes; if it fails, the
					// screen keeps its layout defaults and no details load. The dialog is handed
					// to Ion so it can reflect the request's progress.
					final ProgressDialog pd = new ProgressDialog(this);
					pd.setMessage("Updating controller list");
					pd.show();
					Tools.stat("ION", "Getting controllers");

					Ion.with(getApplicationContext())
							.load(Constants.strControllersURL).progressDialog(pd).asString().setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception ex, String strControllerListResponse)
						{
							// Dismiss the progress dialog
							pd.dismiss();
							if (ex == null)
							{
								// no error
								Tools.stat("Ion", "Http Response: " + strControllerListResponse);
								// The fetched list is stored first so that the repeated lookup on
								// the next line can find the controller; if it is still missing,
								// the user is warned instead.
								Class_ControllerInternalInfo.KeepControllerList(getApplicationContext(), strControllerListResponse);
								Class_ControllerDetails cDetails = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(strControllerName);
								if (cDetails != null)
									LoadControllerDetails(cDetails);
								else
								{
									Class_Warning.Show(Activity_ControllerDownloadDetail.this, "Unable to find controller, please try again later");
								}
							} else
							{
								// error
								Tools.stat("ION", "Error: " + ex.getMessage());
								// On a request error the exception is only logged; the screen
								// stays without details and no warning is shown.
								ex.printStackTrace();
							}
						}
					});

				}
			}
		}

		LinearLayout llDownloadDetailShare = (LinearLayout) findViewById(R.id.llDownloadDetailShare);
		llDownloadDetailShare.setOnClickListener(mShare);
		llDownloadDetailShare.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0)
			{
				ShowTopToolTips();
				return true;
			}
		});

		LinearLayout llDownloadDetailReport = (LinearLayout) findViewById(R.id.llDownloadDetailReport);
		llDownloadDetailReport.setOnClickListener(mReport);
		llDownloadDetailReport.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0)
			{
				ShowTopToolTips();
				return true;
			}
		});

		LinearLayout llDownloadDetailDelete = (LinearLayout) findViewById(R.id.llDownloadDetailDelete);
		llDownloadDetailDelete.setOnClickListener(mDelete);
		llDownloadDetailDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0)
			{
				ShowTopToolTips();
				return true;
			}
		});

		LinearLayout llDownloadDetailHelp = (LinearLayout)findViewById(R.id.llDownloadDetailHelp);
		llDownloadDetailHelp.setOnClickListener(mHelp);
		llDownloadDetailHelp.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				ShowTopToolTips();
				return true;
			}
		});


		final ImageView image = (ImageView) findViewById(R.id.ivDetailsDownload_image);

		// Pairs this image with the view passed to launch, so the scene transition can animate it
		// into place.
		ViewCompat.setTransitionName(image, DOWNLOADS_IMAGE_NAME);

		final ImageView ivThumbsUp = (ImageView) findViewById(R.id.ivThumbsUp);
		final ProgressBar thumbsuppbar = (ProgressBar) findViewById(R.id.thumbsuppbar);
		// The icon is swapped for a spinner while the vote request runs, and the callback restores
		// it whatever the outcome.
		ivThumbsUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivThumbsUp.setVisibility(View.GONE);
				thumbsuppbar.setVisibility(View.VISIBLE);

				// Type=2 marks a thumbs-up; the request identifies the device by Class_UID.id and
				// the controller by name.
				Ion.with(getApplicationContext()).load(Constants.BTWebSiteDownloadHit + "?Type=2&Uid=" + Class_UID.id(getApplicationContext()) + "&ControllerName=" + strControllerName).asString()
						.setCallback(new FutureCallback<String>() {
							@Override
							public void onCompleted(Exception e, String strResult) {
								ivThumbsUp.setVisibility(View.VISIBLE);
								thumbsuppbar.setVisibility(View.GONE);

								Tools.stat("ION POST result:", strResult + "");
								if (strResult != null)
								{
									// Any response containing "ok" counts as success. The new
									// value is the locally stored count plus one: a stored 41
									// shows 42 and is saved back, so a later vote on this screen
									// starts from 42 rather than the older server figure.
									if (strResult.contains("ok"))
									{
										// Tells other screens that download data has changed.
										Class_ChangeMonitor.bDownloadDataChanged = true;
										TextView tv = (TextView) findViewById(R.id.tvDownloadDetailsThumbsUp);
										int iThumbsUp = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(strControllerName).iThumbsUp + 1;
										tv.setText(Tools.ToSimpleAmount(iThumbsUp));

										Class_ControllerInternalInfo.SetThumbsUpCount(strControllerName, iThumbsUp);
									}
								}
							}
						});
			}
		});

		// A long press on any of the three rating icons replays the fade on the rating tooltip row
		// over TOOLTIPLONGCLICKDELAY.
		ivThumbsUp.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tt_fadeout);
				animFadeOut1.setFillAfter(true);
				animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
				findViewById(R.id.llRateToolTips).startAnimation(animFadeOut1);
				return true;
			}
		});

		final ImageView ivThumbsDown = (ImageView) findViewById(R.id.ivThumbsDown);
		final ProgressBar thumbsdownpbar = (ProgressBar) findViewById(R.id.thumbsdownpbar);
		// Same flow as thumbs-up but with Type=3, and it updates the thumbs-down count and text
		// instead.
		ivThumbsDown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivThumbsDown.setVisibility(View.GONE);
				thumbsdownpbar.setVisibility(View.VISIBLE);

				Ion.with(getApplicationContext()).load(Constants.BTWebSiteDownloadHit + "?Type=3&Uid=" + Class_UID.id(getApplicationContext()) + "&ControllerName=" + strControllerName).asString()
						.setCallback(new FutureCallback<String>() {
							@Override
							public void onCompleted(Exception e, String strResult)
							{
								ivThumbsDown.setVisibility(View.VISIBLE);
								thumbsdownpbar.setVisibility(View.GONE);

								Tools.stat("ION POST result:", strResult + "");
								if (strResult != null)
								{
									if (strResult.contains("ok"))
									{
										Class_ChangeMonitor.bDownloadDataChanged = true;
										TextView tv = (TextView) findViewById(R.id.tvDownloadDetailsThumbsDown);
										int iThumbsDown = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(strControllerName).iThumbsDown + 1;
										tv.setText(Tools.ToSimpleAmount(iThumbsDown));

										Class_ControllerInternalInfo.SetThumbsDownCount(strControllerName, iThumbsDown);
									}
								}
							}
						});
			}
		});

		ivThumbsDown.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tt_fadeout);
				animFadeOut1.setFillAfter(true);
				animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
				findViewById(R.id.llRateToolTips).startAnimation(animFadeOut1);
				return true;
			}
		});


		final ImageView ivDownloaded = (ImageView) findViewById(R.id.ivDownloaded);
		final ProgressBar dowloadpbar = (ProgressBar) findViewById(R.id.dowloadpbar);
		final ProgressBar pb1 = (ProgressBar)findViewById(R.id.downloadProgessBar1);

		// Downloads the XML, then the image, each into Tools.strCacheDir under the controller's
		// name. Only when both succeed are the files moved into Tools.strBTControllerDir and the
		// download reported. Any failure restores the icon and hides both progress bars.
		ivDownloaded.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivDownloaded.setVisibility(View.GONE);
				dowloadpbar.setVisibility(View.VISIBLE);
				pb1.setVisibility(View.VISIBLE);
				
				// Setup bar
				Ion.with(getApplicationContext()).load(sXMLFILURL).progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
						Tools.stat("XML DOWNLOADED", downloaded + " / " + iTotalFileSize + " = " + (int)(((float)downloaded / ((float)iTotalFileSize / 100f))));
						// Progress is a percentage of iTotalFileSize: bytes downloaded divided by
						// one hundredth of the total, so 50000 of 200000 bytes gives 50000 / 2000
						// = 25. With no known size it falls back to one step per 1000 bytes, so
						// 42000 bytes shows 42.
						if (iTotalFileSize > 0)
							pb1.setProgress((int)((float)downloaded / ((float)iTotalFileSize / 100f)));
						else
							pb1.setProgress((int)((float)downloaded / 1000f));
					}
				}).write(new File(Tools.strCacheDir + strControllerName + ".xml")).setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File fXmlFile) {
						if (e == null) {
							// The XML's final percentage becomes the base for the image phase, so
							// the bar keeps rising across both files: if the XML ended at 30, an
							// image progress of 45 shows 75.
							final int iXmlPercent = pb1.getProgress();
							// XML downloaded, now get the image
							Ion.with(getApplicationContext()).load(sIMGFILURL).progress(new ProgressCallback() {
								@Override
								public void onProgress(long downloaded, long total) {
									Tools.stat("PNG DOWNLOADED", downloaded + " / " + iTotalFileSize + " = " + (int)(((float)downloaded / ((float)iTotalFileSize / 100f))));
									if (iTotalFileSize > 0)
										pb1.setProgress(iXmlPercent + (int)((float)downloaded / ((float)iTotalFileSize / 100f)));
									else
										pb1.setProgress(iXmlPercent + (int)((float)downloaded / 1000f));
								}
							}).write(new File(Tools.strCacheDir + strControllerName + ".png")).setCallback(new FutureCallback<File>() {
								@Override
								public void onCompleted(Exception e, File fImageFile) {

									if (e == null) {
										ivDownloaded.setVisibility(View.VISIBLE);
										// The check icon replaces the download icon to show that
										// this controller is now stored.
										ivDownloaded.setImageResource(R.drawable.ic_check_circle_white_48dp);
										dowloadpbar.setVisibility(View.GONE);
										pb1.setVisibility(View.GONE);

										// Both flags are set so that other screens know the
										// download list and the local controller details changed.
										Class_ChangeMonitor.bDownloadDataChanged = true;
										Class_ChangeMonitor.bControllerDetailsChanged = true;

										// Type=1 records the download on the server; the request
										// runs asynchronously while the files are moved below, so
										// the move does not wait for it.
										Ion.with(getApplicationContext()).load(Constants.BTWebSiteDownloadHit + "?Type=1&Uid=" + Class_UID.id(getApplicationContext()) + "&ControllerName=" + strControllerName).asString()
												.setCallback(new FutureCallback<String>() {
													@Override
													public void onCompleted(Exception e, String strResult) {

														Tools.stat("ION POST result:", strResult);
														if (strResult != null) {
															if (strResult.contains("ok")) {
																// Update the downloads count since the website hasn't been refreshed and the new count might not be there 
																TextView tv = (TextView) findViewById(R.id.tvDownloadDetailsDownloads);
																// Uses the same local plus-one scheme as the votes:
																// a stored 9 becomes 10 and is saved with
																// SetDownloadCount.
																int iDownloads = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(strControllerName).iDownloads + 1;
																tv.setText(Tools.ToSimpleAmount(iDownloads));

																Class_ControllerInternalInfo.SetDownloadCount(strControllerName, iDownloads);
															}
														}
													}
												});

										// Rename the files
										fXmlFile.renameTo(new File(Tools.strBTControllerDir + strControllerName + ".xml"));
										// Each file is moved to the same name under
										// Tools.strBTControllerDir. The File objects keep their
										// cache paths afterwards, so the deletes below target the
										// cache location, not the moved copies.
										fImageFile.renameTo(new File(Tools.strBTControllerDir + strControllerName + ".png"));
										// and cover just in case
										fXmlFile.delete();
										fImageFile.delete();
									} else {
										// The image failed: the icon comes back unchanged so the
										// user can retry, and the XML already written to the cache
										// stays there.
										ivDownloaded.setVisibility(View.VISIBLE);
										dowloadpbar.setVisibility(View.GONE);
										pb1.setVisibility(View.GONE);
									}
								}
							});
						} else {
							// The XML failed, so the image is never requested.
							ivDownloaded.setVisibility(View.VISIBLE);
							dowloadpbar.setVisibility(View.GONE);
							pb1.setVisibility(View.GONE);
						}
					}
				});
			}
		});

		ivDownloaded.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tt_fadeout);
				animFadeOut1.setFillAfter(true);
				animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
				findViewById(R.id.llRateToolTips).startAnimation(animFadeOut1);
				return true;
			}
		});

		// After TOOLTIPHIDEDELAY the onboarding tooltips fade out. One Animation instance drives
		// all five views, and setFillAfter keeps its end state applied once it finishes.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fade out the onboarding tooltips
				Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tt_fadeout);
				animFadeOut1.setFillAfter(true);
				findViewById(R.id.tvToolTipReport).startAnimation(animFadeOut1);
				findViewById(R.id.tvToolTipHelp).startAnimation(animFadeOut1);
				findViewById(R.id.tvToolTipDownloadDelete).startAnimation(animFadeOut1);
				findViewById(R.id.tvToolTipDownloadShare).startAnimation(animFadeOut1);
				findViewById(R.id.llRateToolTips).startAnimation(animFadeOut1);
			}
		}, Constants.TOOLTIPHIDEDELAY);

	}

	/**
	 * Called from a long press on any of the four top action rows. It replays the fade over
	 * TOOLTIPLONGCLICKDELAY on all four top tooltip labels, not just the pressed row's, and leaves
	 * the rating tooltip row alone.
	 */
	private void ShowTopToolTips()
	{
		Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tt_fadeout);
		animFadeOut1.setFillAfter(true);
		animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
		findViewById(R.id.tvToolTipReport).startAnimation(animFadeOut1);
		findViewById(R.id.tvToolTipHelp).startAnimation(animFadeOut1);
		findViewById(R.id.tvToolTipDownloadDelete).startAnimation(animFadeOut1);
		findViewById(R.id.tvToolTipDownloadShare).startAnimation(animFadeOut1);
	}

	/**
	 * Fills the text views from cDetails and stores the URLs and size that the download handler
	 * reads, so the download button has real sources only after this has run. It then loads the
	 * small image and recolours the screen from it. It is called either directly from onCreate or
	 * from the list-fetch callback.
	 */
	private void LoadControllerDetails(Class_ControllerDetails cDetails)
	{
		imgURL = cDetails.sControllerImageSmallURL;

		TextView tvAvailableDate = (TextView) findViewById(R.id.tvDownloadAvailableDate);
		tvAvailableDate.setText(cDetails.sMadeAvailableDate);
		TextView tvCategory = (TextView)findViewById(R.id.tvDownloadCategory);
		tvCategory.setText(Class_Category.getCategoryName(cDetails.iCategoryID));
		TextView tvCreatedBy = (TextView)findViewById(R.id.tvDownloadCreatedBy);
		tvCreatedBy.setText(cDetails.sCreatedBy);
		TextView tvDescription = (TextView)findViewById(R.id.tvDownloadDescription);
		tvDescription.setText(cDetails.sDescription);
		TextView tvDownloads = (TextView)findViewById(R.id.tvDownloadDetailsDownloads);
		tvDownloads.setText(Tools.ToSimpleAmount(cDetails.iDownloads));
		TextView tvThumbsUp = (TextView)findViewById(R.id.tvDownloadDetailsThumbsUp);
		tvThumbsUp.setText(Tools.ToSimpleAmount(cDetails.iThumbsUp));
		TextView tvThumbsDown = (TextView)findViewById(R.id.tvDownloadDetailsThumbsDown);
		tvThumbsDown.setText(Tools.ToSimpleAmount(cDetails.iThumbsDown));
		iTotalFileSize = cDetails.iImgXmlFileSize;
		sXMLFILURL = cDetails.sControllerXMLURL;
		sIMGFILURL = cDetails.sControllerImageURL;

		final ImageView image = (ImageView) findViewById(R.id.ivDetailsDownload_image);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Asks the image loader for a bitmap sized for a 200 by 160 target, cached in memory and
		// on disk. The listener sets the bitmap on the header image itself rather than having the
		// loader bind the view.
		ImageLoader.getInstance().loadImage(imgURL, new ImageSize(200,160),options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {

			}
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

			}
			@Override
			public void onLoadingComplete(String arg0, View arg1,
										  final Bitmap loadedImage) {

				image.setImageBitmap(loadedImage);

				// The palette is computed only for a non-null bitmap; generation runs
				// asynchronously and calls back with the swatches.
				if (loadedImage != null)
				{
					Palette.generateAsync(loadedImage,new Palette.PaletteAsyncListener() {

						@SuppressLint("NewApi")
						@Override
						public void onGenerated(Palette palette) {
							Palette.Swatch vibrant = palette.getVibrantSwatch();
							Palette.Swatch dark = palette.getDarkVibrantSwatch();

							// Nothing is recoloured unless a vibrant swatch exists. That swatch
							// tints the system bars (Lollipop and later, where those Window
							// setters exist) and the three rating icons, while the background uses
							// the dark vibrant swatch only when that one is present too.
							if (vibrant != null)
							{
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								{
									getWindow().setNavigationBarColor(vibrant.getRgb());
									getWindow().setStatusBarColor(vibrant.getRgb());
								}

								if (dark != null)
									findViewById(R.id.rlDownloadDetail).setBackgroundColor(dark.getRgb());
								((ImageView) findViewById(R.id.ivDownloaded)).setColorFilter(vibrant.getRgb());
								((ImageView) findViewById(R.id.ivThumbsDown)).setColorFilter(vibrant.getRgb());
								((ImageView) findViewById(R.id.ivThumbsUp)).setColorFilter(vibrant.getRgb());
							}
						}
					});
				}
			}
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {

			}
		});


	}

	
	/**
	 * Opens this screen from the downloads list with a shared-element transition from
	 * transitionView. Only the controller name is passed, so the detail screen looks up everything
	 * else by that name.
	 */
	public static void launch(Activity_ControllerDownloads activity, View transitionView, Class_ControllerDetails cDetails) {

		ActivityOptionsCompat options = ActivityOptionsCompat.
				makeSceneTransitionAnimation(activity, transitionView, DOWNLOADS_IMAGE_NAME);

		Intent intent = new Intent(activity, Activity_ControllerDownloadDetail.class);

		intent.putExtra(DOWNLOADS_CONTROLLER_NAME, cDetails.sControllerName);
		ActivityCompat.startActivity(activity, intent, options.toBundle());

	}

	
	
	View.OnClickListener mShare = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// The share text carries a link built by appending the controller name to
			// Constants.BTViewControllerURL, and it is offered as plain text through the system
			// chooser.
			String strShareURL = Constants.BTViewControllerURL + strControllerName;
			
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);  
			sharingIntent.setType("text/plain");  
			String shareBody = "Check out this controller for BT Controller: " + strShareURL + " \n\nOr download the app at https://play.google.com/store/apps/details?id=fendania.btcontrollereditor";
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);  
			startActivity(Intent.createChooser(sharingIntent, "Share to")); 
		}
	};
	
	View.OnClickListener mReport = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Builds the report dialog from a custom layout with no title and a transparent window
			// background, so the layout draws its own frame. Its views are looked up only after
			// show(), once the dialog content exists.
			AlertDialog.Builder adb = new AlertDialog.Builder(Activity_ControllerDownloadDetail.this);
			adb.setCancelable(true);
			adb.setView(getLayoutInflater().inflate(R.layout.dialog_reportcontroller, null));
			
			final AlertDialog ad = adb.create();
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			ad.show();
			TextView tvReportTitle = (TextView)ad.findViewById(R.id.tvReportTitle);
			tvReportTitle.setText("Report " + strControllerName);
			
			Button btnReport = (Button)ad.findViewById(R.id.btnReport);
			btnReport.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					// The send button is hidden behind a spinner so it cannot be pressed again
					// while the request runs.
					ad.findViewById(R.id.btnReport).setVisibility(View.GONE);
					ad.findViewById(R.id.report_pbar).setVisibility(View.VISIBLE);

					// Encode
					EditText etReport = (EditText) ad.findViewById(R.id.etReport);
					String msgEncoded = "";
					try
					{
						// The free text is URL-encoded so spaces and symbols survive as the Msg
						// query value: "bad words" becomes bad+words. If encoding throws, the
						// message is sent empty.
						msgEncoded = URLEncoder.encode(etReport.getText().toString(), "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					
					// Type=4 files a report, carrying the encoded message.
					Ion.with(getApplicationContext())
					.load(Constants.BTWebSiteDownloadHit + "?Type=4&Uid=" + Class_UID.id(getApplicationContext()) + "&ControllerName=" + strControllerName + "&Msg=" + msgEncoded).asString()
					.setCallback(new FutureCallback<String>()
					{
						@Override
						public void onCompleted(Exception e, String strResult)
						{
							ad.findViewById(R.id.btnReport).setVisibility(View.VISIBLE);
							ad.findViewById(R.id.report_pbar).setVisibility(View.GONE);

							Tools.stat("ION POST result:", strResult + "");
							// Success needs a response containing "ok". A response without it and
							// with no exception just restores the button silently; only a request
							// exception shows a warning.
							if (strResult != null && strResult.contains("ok"))
							{
								Toast.makeText(getApplicationContext(), "Thank you, your report has been sent", Toast.LENGTH_SHORT).show();
								ad.dismiss();
							} else
							{
								if (e != null)
									Class_Warning.Show(Activity_ControllerDownloadDetail.this, "Reporting failed: " + e.getMessage());
							}
						}
					});
				}
			});

			Button btnCancel = (Button)ad.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					ad.dismiss();
				}
			});

		}
	};
	
	View.OnClickListener mDelete = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// The delete dialog uses the same untitled, transparent-background setup as the report
			// dialog.
			AlertDialog.Builder adb = new AlertDialog.Builder(Activity_ControllerDownloadDetail.this);
			adb.setCancelable(true);
			adb.setView(getLayoutInflater().inflate(R.layout.dialog_deletecontroller, null));
			
			final AlertDialog ad = adb.create();
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			ad.show();
			
			TextView tvTitle = (TextView)ad.findViewById(R.id.tvDeleteControllerTitle);
			tvTitle.setText("Deleting " + strControllerName);
			
			Button btnDeleteCancel = (Button)ad.findViewById(R.id.btnDeleteCancel);
			btnDeleteCancel.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					ad.dismiss();

				}
			});
			
			Button btnDelete = (Button)ad.findViewById(R.id.btnDeleteConfirm);
			btnDelete.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					    // Let's have a password for this :)
						final EditText etDeleteCode = (EditText)ad.findViewById(R.id.etDeleteCode);
						// The code is checked locally for length only, exactly 9 characters;
						// whether it is accepted is decided by the server.
						if (etDeleteCode.getText().length() != 9)
						{
							Class_Warning.Show(Activity_ControllerDownloadDetail.this, "The delete code must be 9 digits");
						}
						else
						{
							ad.findViewById(R.id.btnDeleteConfirm).setVisibility(View.GONE);
							ad.findViewById(R.id.deletecontroller_pbar).setVisibility(View.VISIBLE);
							// Deletion uses its own endpoint, BTWebSiteDeleteController, with the
							// name and code as query parameters and no Type value.
							Ion.with(getApplicationContext())
							.load(Constants.BTWebSiteDeleteController + "?ControllerName=" + strControllerName + "&DeleteCode=" + etDeleteCode.getText().toString()).asString()
							.setCallback(new FutureCallback<String>()
							{
								@Override
								public void onCompleted(Exception e, String strResult)
								{
									ad.findViewById(R.id.btnDeleteConfirm).setVisibility(View.VISIBLE);
									ad.findViewById(R.id.deletecontroller_pbar).setVisibility(View.GONE);
									Tools.stat("ION POST result:", strResult + "");
									// Deletion counts as confirmed only when the response contains
									// "ok:1". The download list is then flagged for refresh and
									// this screen closes; any other result keeps the dialog open
									// with a warning.
									if (strResult != null && strResult.contains("ok:1"))
									{
										Class_ChangeMonitor.bDownloadRefreshRequired = true;
										Toast.makeText(getApplicationContext(), "Controller deleted", Toast.LENGTH_SHORT).show();
										ad.dismiss();
										Activity_ControllerDownloadDetail.this.finish();
									} else
										Class_Warning.Show(Activity_ControllerDownloadDetail.this, "Invalid code or server error", "Error");
								}
							});
						}
				}
			});
			
		}
	};

	/**
	 * Shows a fixed help text in the same custom dialog style; OK just dismisses it.
	 */
	View.OnClickListener mHelp = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(Activity_ControllerDownloadDetail.this);
			adb.setCancelable(true);
			adb.setView(getLayoutInflater().inflate(R.layout.dialog_help, null));

			final AlertDialog ad = adb.create();
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);

			ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			ad.show();

			Button btnOk = (Button)ad.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					ad.dismiss();
				}
			});

			TextView tvHelpContent = (TextView)ad.findViewById(R.id.tvHelpContent);
			tvHelpContent.setText("On this screen you can download, like, and dislike the controller pictured using the blue icons in the middle. \n\nYou can also delete this controller if you created it, or report this controller if it is inappropriate");
		}
	};


	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen cancels every pending request on Ion's default instance, including a
		// download, vote or report started here.
		CancelAllIons();

	}
	
	private void CancelAllIons()
	{
		// Cancel pending ION requests
		Ion.getDefault(this).cancelAll();
	}

}
