/*
 * Shows one saved controller, with its image, its name and any stored details, and offers actions
 * to submit, edit, copy or delete it. launch() starts this screen with a shared-element transition
 * and passes the image location and the controller name as extras. onCreate reads the name into
 * strControllerName, and each action listener uses it as the base name of the .xml and .png files
 * in Tools.strBTControllerDir. A copy passes from the name dialog through DoCopy to CopyFile,
 * which rewrites the XML under the new name, and to CopyImgFile, which re-encodes the PNG. A
 * successful delete or XML copy sets Class_ChangeMonitor.bControllerDetailsChanged, and a
 * background thread tints the window from the image's palette.
 */
package fendania.btcontrollereditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Activity_ControllerDetail extends AppCompatActivity {
	/**
	 * This string is both the intent extra key for the image location and the shared-element
	 * transition name, so launch() and onCreate have to keep using the same value.
	 */
	public static String TAG_IMAGE_NAME = "tag_image_name";
	public static String TAG_CONTROLLER_NAME = "tag_controller_name";
	
	/**
	 * Holds the base name read from the intent in onCreate. The listeners build paths as
	 * Tools.strBTControllerDir + name + ".xml" or ".png", and some of them also remove any ".xml"
	 * suffix first.
	 */
	String strControllerName = "";
	
	 /**
	  * Passes the bare name as the XML extra and the full image path as the image extra. For
	  * example, "snes" gives "snes" and Tools.strBTControllerDir + "snes.png".
	  */
	 View.OnClickListener mSubmit = new View.OnClickListener() {
	        public void onClick(View v) {
	            
	        	Intent intentSubmit = new Intent(getApplicationContext(),
						Activity_SubmitController.class);
				intentSubmit.putExtra("submitXMLFile", strControllerName);
				intentSubmit.putExtra("submitIMGFile", Tools.strBTControllerDir + strControllerName + ".png");
				startActivity(intentSubmit);
	        }
	    };
	    
	View.OnClickListener mEdit = new View.OnClickListener() {
        public void onClick(View v) {
           
        	String sControllerXml = strControllerName;
        	
			String sControllerImage = Tools.strBTControllerDir + strControllerName + ".png";
			File fBitmap = new File(sControllerImage);
			// Only the file name is kept, so a path ending in "snes.png" becomes just "snes.png".
			sControllerImage = fBitmap.getName();

			
			// Set up the name of the file selected
			Inputer.bJoystick1 = false;

			// Editor settings are handed over through static Inputer fields, not through intent
			// extras, and all of them are set before either activity below is started.
			Inputer.sControllerImageFilename = sControllerImage;
			Inputer.sControllerName = sControllerXml.replace(".xml", "");
			Inputer.bEditExisting = true;
			
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// A key that was never written reads as true, so the first edit opens the helper. The
			// flag is committed as false before that start, so later edits open
			// Activity_ControllerBuilder directly.
			boolean bControllerFirstRun = settings.getBoolean("bBuilderFirstRun", true);

			if (bControllerFirstRun) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("bBuilderFirstRun", false);
				editor.commit();

				// Run the first time tutorial before launching the controller
				// builder intent
				Intent iControllerHelper = new Intent(getApplicationContext(),
						Activity_ControllerBuilderHelper.class);
				startActivity(iControllerHelper);
			} else {
				Intent iEditor = new Intent(getApplicationContext(),
						Activity_ControllerBuilder.class);
				startActivity(iEditor);
			}
        }
    };
	    
    View.OnClickListener mCopy = new View.OnClickListener() {
        public void onClick(View v) {
           AlertDialog.Builder builderWarning = new AlertDialog.Builder(Activity_ControllerDetail.this);
		   // Because the dialog is cancelable, back or an outside tap closes it without copying.
		   builderWarning.setCancelable(true);
		   builderWarning.setView(getLayoutInflater().inflate(R.layout.dialog_copy, null));
		   
		   final AlertDialog dlgCopy = builderWarning.create();
		   // The title feature has to be requested before show() installs the dialog's content.
		   dlgCopy.requestWindowFeature(Window.FEATURE_NO_TITLE);
		   dlgCopy.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
		   dlgCopy.show();
		    
		   // The inflated layout only becomes part of the dialog once show() has built it, which
		   // is why these lookups come after show().
		   Button btnCopy_OK = (Button) dlgCopy.findViewById(R.id.btnCopy_OK);
		   btnCopy_OK.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View arg0) {
				   
				   String sXmlFileName = strControllerName;
				   EditText etNewControllerName = (EditText) dlgCopy.findViewById(R.id.etNewControllerName);
				   String sNewFileName = etNewControllerName.getText().toString();
				   
				   // An empty entry becomes the current name without ".xml" plus the new_text
				   // string resource, for example "snes" followed by that suffix.
				   if(sNewFileName.equals("")) {
					   sNewFileName = sXmlFileName.replace(".xml", "") + getResources().getString(R.string.new_text);
				   } 

				// Check that the controller name is valid and contains only word characters
				// It should not contain anything else
				Pattern pattern = Pattern.compile("^\\w+$");
				Matcher matcher = pattern.matcher(sNewFileName);

				// With ^ and $ around \w+, find() only matches when the whole name is letters,
				// digits or underscores. "snes_copy2" passes, while "snes copy" fails on the space
				// and leaves the dialog open for another try.
				if (!matcher.find()) {
					Class_Warning.Show(Activity_ControllerDetail.this,
							getResources()
									.getString(
											R.string.controller_must_contain_letters_and_numbers_only_warning));
				
				} else {
					
					DoCopy(sXmlFileName, sNewFileName);
					// DoCopy returns at once, even after opening its own overwrite confirmation,
					// so the name dialog closes in either case.
					dlgCopy.dismiss();
					
				} // End pattern matcher   
			   }
		   });
		   
		   Button btnCopy_Cancel = (Button) dlgCopy.findViewById(R.id.btnCopy_Cancel);
		   btnCopy_Cancel.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View arg0) {
				   dlgCopy.dismiss();
			   }
		   });
		   
		   TextView tvCopyTitle = (TextView)dlgCopy.findViewById(R.id.tvCopyTitle);
		   // The title shows strControllerName exactly as it came in, without removing any ".xml".
		   tvCopyTitle.setText("Copying " + strControllerName);
			
        }
    };
    
    View.OnClickListener mDelete = new View.OnClickListener() {
        public void onClick(View v) {
        	// Asks for confirmation first. Only the confirm button is given a listener here, so
        	// any other way out of the dialog deletes nothing.
        	AlertDialog alert = Class_TwoButtonDialog.Create(Activity_ControllerDetail.this, 
		        	getResources().getString(R.string.are_you_sure_you_want_to_delete) +
		        	strControllerName + "?",
		        	getResources().getString(R.string.warning),
		        	"OK","CANCEL");
		        
		        Button btnOK = (Button) alert.findViewById(R.id.btnOkCancel_OK);
		        btnOK.setOnClickListener(new View.OnClickListener() {
		        	 @Override
					 public void onClick(View v) {
		        		
		        		File file = new File(Tools.strBTControllerDir + strControllerName + ".xml");
				        // Only the controller's .xml file is deleted here. On success the stored
				        // sControllerXml and sControllerImageFile preferences are blanked, the
				        // change flag is set and the screen closes. On failure a warning is shown
				        // and the screen stays open.
				        boolean deleted = file.delete();
				        if(deleted) {
				        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("sControllerXml", "");
							editor.putString("sControllerImageFile", "");
							editor.commit();
							
							Toast.makeText(getApplicationContext(), strControllerName+ " has been removed",
								    Toast.LENGTH_SHORT).show(); 

				        	Class_ChangeMonitor.bControllerDetailsChanged = true;
				        	// Close the activity
				        	Activity_ControllerDetail.this.finish();
				        } else {
				        	Class_Warning.Show(Activity_ControllerDetail.this, getResources().getString(R.string.failed_to_delete_warning));
				        	
				        }
		        	 }
		        });
		        
        	
        	alert.show();
        }
    };
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controllerdetail);
        
        Intent intent = getIntent();
        String imgURL = "";
        if(intent!= null) {
        	// Either extra can be missing, which gives null. The name is only displayed when it is
        	// present, and it is upper-cased with Locale.US so the result does not depend on the
        	// device language.
        	imgURL = intent.getStringExtra(TAG_IMAGE_NAME);
        	strControllerName = intent.getStringExtra(TAG_CONTROLLER_NAME);
        	TextView tvDetails_ControllerName = (TextView) findViewById(R.id.tvDetails_ControllerName);
            if(strControllerName != null) {
            	tvDetails_ControllerName.setText(strControllerName.toUpperCase(Locale.US));
            }
        }
        
        ImageView ivDetails_image = (ImageView) findViewById(R.id.ivDetails_image);
        LinearLayout llDetailSubmit = (LinearLayout)findViewById(R.id.llDetailSubmit);
        LinearLayout llDetailDelete = (LinearLayout)findViewById(R.id.llDetailDelete);
        LinearLayout llDetailEdit = (LinearLayout)findViewById(R.id.llDetailEdit);
        LinearLayout llDetailCopy = (LinearLayout)findViewById(R.id.llDetailCopy);
        
        llDetailSubmit.setOnClickListener(mSubmit);
        llDetailDelete.setOnClickListener(mDelete);
        llDetailEdit.setOnClickListener(mEdit);
        llDetailCopy.setOnClickListener(mCopy);
        
        // Returning true consumes the long press, so the click listener on the same layout does
        // not also fire. All four long-press handlers fade every tooltip, setFillAfter keeps the
        // tooltips hidden once the animation ends, and TOOLTIPLONGCLICKDELAY sets the length of
        // the fade.
        llDetailSubmit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Fade out the tool tips
			        Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(),
			                R.anim.tt_fadeout);
			        animFadeOut1.setFillAfter(true);
			        animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
			        
			        findViewById(R.id.tvToolTipSubmit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipEdit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipCopy).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipDelete).startAnimation(animFadeOut1);

				return true;
			}
        });
        
        llDetailEdit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Fade out the tool tips
			        Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(),
			                R.anim.tt_fadeout);
			        animFadeOut1.setFillAfter(true);
			        animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
			        
			        findViewById(R.id.tvToolTipSubmit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipEdit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipCopy).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipDelete).startAnimation(animFadeOut1);

				return true;
			}
        });
        llDetailCopy.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Fade out the tool tips
			        Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(),
			                R.anim.tt_fadeout);
			        animFadeOut1.setFillAfter(true);
			        animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
			        
			        findViewById(R.id.tvToolTipSubmit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipEdit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipCopy).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipDelete).startAnimation(animFadeOut1);

				return true;
			}
        });
        llDetailDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Fade out the tool tips
			        Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(),
			                R.anim.tt_fadeout);
			        animFadeOut1.setFillAfter(true);
			        animFadeOut1.setDuration(Constants.TOOLTIPLONGCLICKDELAY);
			        
			        findViewById(R.id.tvToolTipSubmit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipEdit).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipCopy).startAnimation(animFadeOut1);
			        findViewById(R.id.tvToolTipDelete).startAnimation(animFadeOut1);

				return true;
			}
});
						
        // The image is shown straight from the passed location, while the palette thread below
        // reads the file by name from the controller folder.
        Uri uri = Uri.parse(imgURL);
        ivDetails_image.setImageURI(uri);
        // This matches the name that launch() passed to makeSceneTransitionAnimation, so the
        // tapped image animates into this view.
        ViewCompat.setTransitionName(ivDetails_image, TAG_IMAGE_NAME);
		
		// Load the controller details if they're available
		LoadControllerDetails();
		
		// Run a timer to hide the tool tips after 2 seconds
				 
				Handler handler = new Handler();
				// The Handler is created on the UI thread in onCreate, so the fade runs there
				// after Constants.TOOLTIPHIDEDELAY. Unlike the long-press fade, it keeps the
				// duration set in the tt_fadeout resource.
				handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  Animation animFadeOut1 = AnimationUtils.loadAnimation(getApplicationContext(),
				                R.anim.tt_fadeout);
				        animFadeOut1.setFillAfter(true);
					  
					  findViewById(R.id.tvToolTipSubmit).startAnimation(animFadeOut1);
					  findViewById(R.id.tvToolTipEdit).startAnimation(animFadeOut1);
					  findViewById(R.id.tvToolTipCopy).startAnimation(animFadeOut1);
					  findViewById(R.id.tvToolTipDelete).startAnimation(animFadeOut1);
				  
				  }
				}, Constants.TOOLTIPHIDEDELAY);
				
				// Colour the window from the controller image
				final String sImageURL = imgURL;
				// The bitmap is decoded off the UI thread. Only the file name of the passed
				// location is used, and it is looked up in Tools.strBTControllerDir, so a location
				// ending in "snes.png" reads Tools.strBTControllerDir + "snes.png". An unreadable
				// file gives a null bitmap, and then no tinting happens.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						File fBitmap = new File(sImageURL);
						Bitmap bitmap = BitmapFactory.decodeFile(Tools.strBTControllerDir + fBitmap.getName());

						if (bitmap != null) {
							Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
								@Override
								@SuppressLint("NewApi")
								public void onGenerated(Palette palette) {
									Palette.Swatch vibrant;
									Palette.Swatch dark;
									vibrant = palette.getVibrantSwatch();
									dark = palette.getDarkVibrantSwatch();
									if (vibrant != null) {
										// The bar colours are only set on Lollipop and later,
										// where those Window methods exist. The heading colour is
										// applied on every version.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
											getWindow().setNavigationBarColor(vibrant.getRgb());
											getWindow().setStatusBarColor(vibrant.getRgb());
										}
										
										((TextView) findViewById(R.id.tvControllerDetailHeading))
												.setTextColor(vibrant.getRgb());
										// The dark swatch is only used when a vibrant one was also
										// found, because this check sits inside that branch.
										if (dark != null) {
											findViewById(R.id.rlControllerDetail)
													.setBackgroundColor(dark.getRgb());
										}
										
									}

								}
							});
						}
					}
				});
				t.start();
			
		
	}
    
    
    /**
     * Fills in the creator, description and category from the internal list, matched by XML name,
     * and Class_Category turns the category id into a name. An empty name leaves the layout as
     * inflated. When nothing matches, the creator field says "No details available" and the other
     * five detail and title views are hidden.
     */
    private void LoadControllerDetails() {
    	// Check there is a controller name available before running
		if( !strControllerName.equals("")) {
			// Check the XML name against the list of controllers to determine if information is available
			Class_ControllerDetails cDetails = Class_ControllerInternalInfo.GetControllerDetailsByXMLName(strControllerName);
			TextView tvDetailCreatedBy = (TextView)findViewById(R.id.tvDetailCreatedBy);
			TextView tvDetailDescription = (TextView)findViewById(R.id.tvDetailDescription);
			TextView tvDetailCategory = (TextView)findViewById(R.id.tvDetailCategory);
			
			if( cDetails != null) {
				
				tvDetailCreatedBy.setText(cDetails.sCreatedBy);
				tvDetailDescription.setText(cDetails.sDescription);
				tvDetailCategory.setText(Class_Category.getCategoryName(cDetails.iCategoryID));
				
			} else {
				// Get the other views to hide
				TextView tvDetailTitleCategory = (TextView)findViewById(R.id.tvDetailTitleCategory);
				TextView tvDetailTitleCreatedBy = (TextView)findViewById(R.id.tvDetailTitleCreatedBy);
				TextView tvDetailTitleDescription = (TextView)findViewById(R.id.tvDetailTitleDescription);
				
				tvDetailCreatedBy.setText("No details available");
				tvDetailDescription.setVisibility(View.GONE);
				tvDetailCategory.setVisibility(View.GONE);
				tvDetailTitleCategory.setVisibility(View.GONE);
				tvDetailTitleCreatedBy.setVisibility(View.GONE);
				tvDetailTitleDescription.setVisibility(View.GONE);
				
			}
			
			
		}
    }
    
    /**
     * Starts this screen from activity, with transitionView as the shared element. The image
     * location and the controller name go under the two TAG keys that onCreate reads back.
     */
    public static void launch(Activity activity, View transitionView, String strSmallImageLocation, String strControllerName) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, transitionView, TAG_IMAGE_NAME);
     
        Intent intent = new Intent(activity, Activity_ControllerDetail.class);
        intent.putExtra(TAG_IMAGE_NAME, strSmallImageLocation);
        intent.putExtra(TAG_CONTROLLER_NAME, strControllerName);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
    
    /**
     * Copies straight away when no file named sNewXmlFileName.xml exists yet, and otherwise asks
     * before overwriting it. Only the straight-away branch removes ".xml" from both names before
     * calling CopyFile, while both branches pass the names to CopyImgFile unchanged.
     */
    private void DoCopy(final String sOriginalXmlFileName, final String sNewXmlFileName) {
		
		// Check if the file exists yet
		final File fCopyXml = new File(Tools.strBTControllerDir + sNewXmlFileName + ".xml");
		if( fCopyXml.exists()) {
			final AlertDialog alert = Class_TwoButtonDialog.Create(this, 
		        	sNewXmlFileName + getResources().getString(R.string.already_exists_warning),
		        	getResources().getString(R.string.warning),
		        	"COPY","CANCEL");
		        
		        Button btnOK = (Button) alert.findViewById(R.id.btnOkCancel_OK);
		        btnOK.setOnClickListener(new View.OnClickListener() {
		     
					@Override
					public void onClick(View v) {
						
						// A copy onto its own name keeps the XML as it is: writing it would empty it first.
						if (!sNewXmlFileName.equals(sOriginalXmlFileName))
							CopyFile(fCopyXml,sOriginalXmlFileName, sNewXmlFileName);
						CopyImgFile(sOriginalXmlFileName, sNewXmlFileName);
						alert.dismiss();
						
					}
				});
		        
		        alert.show();
		} else {
			CopyFile(fCopyXml, sOriginalXmlFileName.replace(".xml", ""), sNewXmlFileName.replace(".xml", ""));
			CopyImgFile(sOriginalXmlFileName, sNewXmlFileName);
			
		}
		
	}
	
	/**
	 * The source PNG is decoded and re-encoded under the new name instead of being copied byte for
	 * byte. PNG is lossless, so the quality value of 100 has no effect. A missing or undecodable
	 * source shows a warning with its full path, and write errors are only printed.
	 */
	private void CopyImgFile(String sOriginalXmlFileName, String sNewXmlFileName) {
		
		Bitmap bmControllerImage = BitmapFactory.decodeFile(Tools.strBTControllerDir + sOriginalXmlFileName + ".png");
		if(bmControllerImage != null)
		{
			FileOutputStream out;
			try {

				out = new FileOutputStream(Tools.strBTControllerDir + sNewXmlFileName + ".png");
				bmControllerImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			Class_Warning.Show(this, "Unable to locate file: " + Tools.strBTControllerDir + sOriginalXmlFileName + ".png, please confirm the file exists");
		}
	}
	
	/**
	 * Reads sFinalXmlFileName.xml and writes it line by line into fCopyXml, ending each line with
	 * the platform line separator. If the source cannot be opened, nothing is written, no flag is
	 * set and no toast appears.
	 */
	private void CopyFile(File fCopyXml, String sFinalXmlFileName, String sFinalXmlNewFileName){
		FileInputStream fXMLFile = null;
		InputStream instream = null;
		String line;
		
		try {
			// Open the file
			fXMLFile = new FileInputStream(Tools.strBTControllerDir + sFinalXmlFileName
					+ ".xml");
			instream = fXMLFile;

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		if (instream != null) {

			// prepare the file for reading
			InputStreamReader inputreader = new InputStreamReader(instream);
			// The 8192 is only the character buffer size of the reader and does not limit the line
			// length.
			BufferedReader buffreader = new BufferedReader(inputreader, 8192);
			try {
				FileOutputStream f = new FileOutputStream(fCopyXml);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(f);

				 // copy every line, renaming references to the original controller
		        while (( line = buffreader.readLine()) != null) {
		        	// Each line gets at most one rename, and the image reference is checked first.
		        	// With the names "snes" and "pad2", a line holding controller_image="snes.png"
		        	// gets "pad2.png". Otherwise, a line holding name="snes" has every quoted
		        	// "snes" on it changed to "pad2".
		        	if(line.contains("controller_image=\"" + sFinalXmlFileName + ".png\"")) {
		        		line = line.replace("\"" + sFinalXmlFileName + ".png\"", "\"" + sFinalXmlNewFileName + ".png\"");
		        	} else if( line.contains("name=\"" + sFinalXmlFileName + "\"")) {
		        		line = line.replace("\"" + sFinalXmlFileName + "\"", "\"" + sFinalXmlNewFileName + "\"");
		        	}
		        	
		        	myOutWriter.append(line + System.getProperty("line.separator"));
		        }
		        	
		        
				// Close the output stream
				instream.close();
				myOutWriter.close();
				f.close();

				// Close the input stream
				fXMLFile.close();

				// Make sure the main screen knows there are new controllers
				// ready to display
				Class_ChangeMonitor.bControllerDetailsChanged = true;
				
				// The toast names the controller being viewed, which is the source, not the new
				// copy.
				Toast.makeText(getApplicationContext(), strControllerName + " has been copied",
					    Toast.LENGTH_SHORT).show(); 
				

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
