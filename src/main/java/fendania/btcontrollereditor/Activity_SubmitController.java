/*
 * Checks and uploads one controller named by the intent extras. onCreate reads the base name and
 * image path, shows them and fills the category spinner. mSubmit then checks the typed details and
 * both files before Upload posts them, with the Submit button hidden until the request ends. A
 * nine-digit answer leads to ShowDeleteCode, which swaps the form for the code and flags the
 * download list for a refresh; an error or any other answer shows a warning and leaves the form
 * for another try.
 */
package fendania.btcontrollereditor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Submits a controller to the controller site: <name>.xml from Tools.strBTControllerDir, its image
 * and the details entered here. The site answers with the 9-digit code needed to delete it later.
 */
public class Activity_SubmitController extends AppCompatActivity
{
	/**
	 * The extra under this key is read as the controller's base name, not a path; mSubmit adds the
	 * folder and ".xml".
	 */
	public static String SUBMIT_XML_FILE = "submitXMLFile";
	public static String SUBMIT_IMG_FILE = "submitIMGFile";

	/**
	 * Base name of the controller, without ".xml".
	 */
	String strControllerName = "";
	/**
	 * Full path of the controller image.
	 */
	String strImageFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submitcontroller);

		Toolbar toolbar = (Toolbar) findViewById(R.id.submittoolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getResources().getString(R.string.submitcontroller_title));
		}

		Intent intent = getIntent();
		// A missing extra keeps the field's default, so the name and path are never null later on.
		if (intent != null)
		{
			if (intent.getStringExtra(SUBMIT_XML_FILE) != null)
				strControllerName = intent.getStringExtra(SUBMIT_XML_FILE);
			if (intent.getStringExtra(SUBMIT_IMG_FILE) != null)
				strImageFile = intent.getStringExtra(SUBMIT_IMG_FILE);
		}

		TextView tvSubmitControllerName = (TextView) findViewById(R.id.tvSubmitControllerName);
		// Locale.US keeps the upper-casing the same whatever the device language.
		tvSubmitControllerName.setText(strControllerName.toUpperCase(Locale.US));

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.considerExifParams(true)
				.build();
		ImageView ivSubmitImage = (ImageView) findViewById(R.id.ivSubmitImage);
		ImageLoader.getInstance().displayImage("file://" + strImageFile, ivSubmitImage, options);

		// Every category but NEW; the position plus one is the category id
		ArrayList<String> lCategoryNames = new ArrayList<String>();
		// NEW is left out because on the download screen it selects controllers flagged new rather
		// than a category a controller is filed under.
		for (int i = Class_Category.NEW + 1; i <= Class_Category.OTHER; i++)
		{
			lCategoryNames.add(Class_Category.getCategoryName(i));
		}
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lCategoryNames);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spSubmitCategory = (Spinner) findViewById(R.id.spSubmitCategory);
		spSubmitCategory.setAdapter(categoryAdapter);

		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		// mSubmit is a field set when the activity object is built, so it already exists when
		// onCreate runs.
		btnSubmit.setOnClickListener(mSubmit);

		Button btnSubmitDone = (Button) findViewById(R.id.btnSubmitDone);
		btnSubmitDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activity_SubmitController.this.finish();
			}
		});
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported: empty fields, missing
	 * XML, missing image, XML too large, image too large. Upload runs only when every check
	 * passes.
	 */
	View.OnClickListener mSubmit = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Trimmed, so a field holding only spaces counts as empty.
			String sCreatedBy = ((EditText) findViewById(R.id.etSubmitCreatedBy)).getText().toString().trim();
			String sDescription = ((EditText) findViewById(R.id.etSubmitDescription)).getText().toString().trim();
			// Spinner position 0 is the first category after NEW, hence the added one.
			int iCategoryID = ((Spinner) findViewById(R.id.spSubmitCategory)).getSelectedItemPosition() + 1;

			File fXml = new File(Tools.strBTControllerDir + strControllerName + ".xml");
			File fImg = new File(strImageFile);

			if (sCreatedBy.equals("") || sDescription.equals(""))
			{
				Class_Warning.Show(Activity_SubmitController.this, getResources().getString(R.string.submitcontroller_fields_required));
			}
			else if (!fXml.exists())
			{
				Class_Warning.Show(Activity_SubmitController.this, getResources().getString(R.string.submitcontroller_xml_missing, fXml.getPath()));
			}
			else if (!fImg.exists())
			{
				Class_Warning.Show(Activity_SubmitController.this, getResources().getString(R.string.submitcontroller_img_missing, fImg.getPath()));
			}
			else if (fXml.length() > Constants.XMLSIZELIMIT)
			{
				Class_Warning.Show(Activity_SubmitController.this, getResources().getString(R.string.submitcontroller_xml_too_large, fXml.length(), Constants.XMLSIZELIMIT));
			}
			else if (fImg.length() > Constants.IMGSIZELIMIT)
			{
				Class_Warning.Show(Activity_SubmitController.this, getResources().getString(R.string.submitcontroller_img_too_large, fImg.length(), Constants.IMGSIZELIMIT));
			}
			else
			{
				Upload(fXml, fImg, sCreatedBy, sDescription, iCategoryID);
			}
		}
	};

	/**
	 * Posts the controller to the site as a multipart form. A 9-digit answer is the delete code;
	 * any other answer is the site's reason for refusing it.
	 */
	private void Upload(File fXml, File fImg, String sCreatedBy, String sDescription, int iCategoryID)
	{
		final Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		final ProgressBar pbSubmitUpload = (ProgressBar) findViewById(R.id.pbSubmitUpload);
		// Hiding Submit while the request runs keeps the same controller from being sent twice;
		// the callback shows it again.
		btnSubmit.setVisibility(View.GONE);
		// Reset so that a retry after a failed attempt starts the bar from empty.
		pbSubmitUpload.setProgress(0);
		pbSubmitUpload.setVisibility(View.VISIBLE);

		Tools.stat("ION", "Submitting " + strControllerName + " to " + Constants.BTWebSiteUPLoadServerUri);
		// The files go as the xmlfile and imgfile parts and the details as text fields; CategoryID
		// is sent as a decimal string and Uid is the installation id kept by Class_UID.
		Ion.with(getApplicationContext())
				.load("POST", Constants.BTWebSiteUPLoadServerUri)
				.uploadProgressBar(pbSubmitUpload)
				.setMultipartFile("xmlfile", fXml)
				.setMultipartFile("imgfile", fImg)
				.setMultipartParameter("ControllerName", strControllerName)
				.setMultipartParameter("CreatedBy", sCreatedBy)
				.setMultipartParameter("Description", sDescription)
				.setMultipartParameter("CategoryID", iCategoryID + "")
				.setMultipartParameter("Uid", Class_UID.id(getApplicationContext()))
				.asString()
				.setCallback(new FutureCallback<String>()
				{
					@Override
					public void onCompleted(Exception ex, String strResponse)
					{
						// Restored first so that every outcome below leaves the form usable again.
						btnSubmit.setVisibility(View.VISIBLE);
						pbSubmitUpload.setVisibility(View.GONE);

						// Appending "" lets a null answer be logged as "null" instead of throwing.
						Tools.stat("ION POST result:", strResponse + "");
						if (ex != null)
						{
							Tools.stat("ION", "Error: " + ex.getMessage());
							ex.printStackTrace();
							Class_Warning.Show(Activity_SubmitController.this, getResources().getString(R.string.submitcontroller_upload_failed, ex.getMessage() + ""));
						}
						else if (strResponse != null && strResponse.trim().matches("\\d{9}"))
						{
							ShowDeleteCode(strResponse.trim());
						}
						else
						{
							// A refusal reads "error:<reason>"
							String strReason = (strResponse + "").trim();
							// Example: "error: name in use" becomes "name in use"; an answer
							// without the prefix is shown whole, and a null answer as "null".
							if (strReason.startsWith("error:"))
								strReason = strReason.substring("error:".length()).trim();
							Class_Warning.Show(Activity_SubmitController.this,
									getResources().getString(R.string.submitcontroller_refused, strReason),
									getResources().getString(R.string.submitcontroller_refused_title));
						}
					}
				});
	}

	/**
	 * The controller is on the site: swap the form for its delete code and a Done button.
	 */
	private void ShowDeleteCode(String strDeleteCode)
	{
		// The download list has to be fetched again to include this controller
		Class_ChangeMonitor.bDownloadRefreshRequired = true;

		findViewById(R.id.llSubmitForm).setVisibility(View.GONE);
		findViewById(R.id.llSubmitDone).setVisibility(View.VISIBLE);
		TextView tvSubmitDeleteCode = (TextView) findViewById(R.id.tvSubmitDeleteCode);
		tvSubmitDeleteCode.setText(strDeleteCode);
	}
}
