/*
 * Lets the user name a new controller, pick a picture for it and move on to building it. The name
 * is checked twice. SelectImage needs a non-empty name of word characters before it opens the
 * system picker. The Next listener checks the name again, adds a length cap and refuses a name
 * whose .xml file already exists. onActivityResult turns the picked URI into a local file path,
 * previews it and sets bImageLoaded, which Next requires. Next then gives the path to a background
 * thread that writes a PNG copy, resets the shared Inputer fields and opens the builder, or its
 * helper screen on first run.
 */
package fendania.btcontrollereditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fendania.fab.ActionButton;

public class Activity_ControllerSetup extends AppCompatActivity {

    Button btnSelectImage;
    ImageView ivController;
    EditText etControllerName;
    /**
     * Set only by onActivityResult once a picture is previewed; Next refuses to go on while it is
     * false.
     */
    boolean bImageLoaded = false;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    protected static final int SELECT_IMAGE = 2;
    /**
     * Full path of the PNG written by SaveImageToBTController, while sImageFile holds only the
     * bare file name handed to Inputer.
     */
    private String sFilename = "";
    private String sImageFile = "";
    /**
     * Local path of the picked picture, read later by the Next thread. For content URIs it is the
     * copy made by CopyContentFile; otherwise it is derived from the URI text.
     */
    private String sGalleryImageFile;
    private Uri currImageURI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controlsetup);
        // Resize the layout when the keyboard is shown
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setuptoolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("New Controller");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btnSelectImage = (Button) findViewById(R.id.btnSelectImage);
        btnSelectImage.setOnClickListener(mibImageSelectListener);

        ActionButton btnNext = (ActionButton) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(mNextListener);
        ViewCompat.setElevation(btnNext, 11);

        ivController = (ImageView) findViewById(R.id.ivControlImage);

        // Tapping the preview reopens the picker, since the select button is hidden once an image
        // has loaded.
        ivController.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectImage();
            }
        });

        etControllerName = (EditText) findViewById(R.id.etControllerName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem mHelp = menu.add("Help");
        mHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final AlertDialog.Builder adb = new AlertDialog.Builder(Activity_ControllerSetup.this);
                adb.setCancelable(true);
                // The dialog body comes from dialog_help; its views are looked up only after
                // show(), once the dialog has its content view.
                adb.setView(getLayoutInflater().inflate(R.layout.dialog_help, null));
                final AlertDialog ad = adb.create();
                // A window feature has to be requested before the content is installed, so this
                // comes before show().
                ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ad.show();
                Button btnOk = (Button) ad.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                    }
                });

                TextView tvHelpContent = (TextView) ad.findViewById(R.id.tvHelpContent);
                tvHelpContent.setText(getText(R.string.help_controllersetup_text));
                TextView tv = (TextView) ad.findViewById(R.id.tv1);
                tv.setText(getText(R.string.youtube_buildingacontroller));
                tv.setMovementMethod(LinkMovementMethod.getInstance()); // Ensures it's clickable
                // Returning false leaves the click unconsumed, so onOptionsItemSelected still sees
                // it and passes it to its default branch.
                return false;
            }
        }).setIcon(R.drawable.ic_help_white_48dp);
        MenuItemCompat.setShowAsAction(mHelp, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
          case android.R.id.home:
            // Up always goes to the controller list, whatever screen opened this one.
            NavUtils.navigateUpTo(this, new Intent(this, Activity_ControllerManager.class));
            result = true;
            break;
          default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    private android.view.View.OnClickListener mibImageSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SelectImage();
        }
    };

    private void SelectImage() {
        // The name is required before picking, so Next, which saves the picture under that name,
        // normally has one.
        if (etControllerName.getText().toString().equals("")) {
            Class_Warning.Show(this, getResources().getString(R.string.please_enter_controller_name));
        } else {

            String sXmlFileName = etControllerName.getText().toString();
            // \w matches letters, digits and underscore, so "Pad_1" passes while "Pad 1" or
            // "Pad-1" is refused.
            Pattern pattern = Pattern.compile("^\\w+$");
            Matcher matcher = pattern.matcher(sXmlFileName);
            if (!matcher.find()) {
                // check that the controller only contains letters/numbers
                Class_Warning.Show(this,
                        getResources().getString(R.string.controller_must_contain_only_letters_and_numbers));
            } else {
                // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any image that can be opened
                // as a stream; the choice comes back to onActivityResult under SELECT_IMAGE.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SELECT_IMAGE);
            }
        }
    }

    private android.view.View.OnClickListener mNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The name is read again here because it may have been edited after the picture was
            // chosen.
            if (bImageLoaded) {

                String sControllerName = etControllerName.getText().toString();
                // A name cleared after picking falls back to "Controller", which then goes through
                // the same checks, including the existing-file check.
                if (sControllerName.equals("")) {
                    sControllerName = "Controller";
                }

                Pattern pattern = Pattern.compile("^\\w+$");
                Matcher matcher = pattern.matcher(sControllerName);
                if (!matcher.find()) {
                    // check that the controller only contains letters/numbers
                    Class_Warning.Show(Activity_ControllerSetup.this,
                            getResources().getString(R.string.controller_must_contain_only_letters_and_numbers));
                    // check contoller namelength
                } else if( sControllerName.length() > 14){
                    // Names of 1 to 14 characters pass: "ControllerPad1" (14) goes on,
                    // "ControllerPad12" (15) is refused.
                    Class_Warning.Show(Activity_ControllerSetup.this, "Controller name be less than 15 characters");
                } else if (!ControllerExists(sControllerName)) {
                    // Only a name with no existing .xml reaches here; it is stored in Inputer for
                    // SaveImageToBTController and the screens it opens.
                    Inputer.sControllerName = sControllerName;

                    // Hiding Next and showing the load bar removes the button, so it cannot be
                    // tapped again while the thread runs.
                    ActionButton btnNext = (ActionButton) findViewById(R.id.btnNext);
                    btnNext.hide();
                    findViewById(R.id.editLoadBar).setVisibility(View.VISIBLE);

                    // save the image in the background, then open the builder
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // SaveImageToBTController may show a Toast, and a Toast needs a Looper
                            // on the thread that creates it.
                            Looper.prepare();

                            // With bImageLoaded true, onActivityResult has already assigned this
                            // path.
                            if (sGalleryImageFile != null) {
                                SaveImageToBTController(sGalleryImageFile);
                            }

                        }
                    });
                    t.start();
                } else {

                    // The existing file is left alone; the dialog only asks for another name, and
                    // its OK button does nothing beyond closing it.
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            Activity_ControllerSetup.this);
                    alert.setTitle(getResources().getString(R.string.warning));
                    alert.setMessage("A controller with this name already exists, please choose another");
                    alert.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    alert.show();

                }
            } else {
                // Reached whenever no picture has been loaded yet, whatever the name holds.
                Class_Warning.Show(Activity_ControllerSetup.this, getText(R.string.complete_setup_fields).toString());
            }
        }
    };

    private boolean ControllerExists(String sControllerName) {
        // A controller counts as existing when <name>.xml is already in the controller directory,
        // e.g. "Pad1" checks Pad1.xml; the PNG name is not checked.
        File fController = new File(Tools.strBTControllerDir + sControllerName + ".xml");

        // check filename doesn't exist
        return fController.exists();
    }

    @Override
    @SuppressLint("SdCardPath")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the picker request is handled, and a cancel leaves the current state untouched,
        // including any image loaded earlier.
        if ((requestCode == SELECT_IMAGE) && (resultCode != RESULT_CANCELED)) {

            currImageURI = data.getData();

            if (currImageURI != null) {
                // A content URI has no file path, so its stream is copied to temp.png and that
                // copy is used.
                if (currImageURI.toString().startsWith("content")) {
                    sGalleryImageFile = CopyContentFile(currImageURI);
                } else if (currImageURI.toString().startsWith("file:///")) {
                    sGalleryImageFile = currImageURI.toString().replace("file:///", "/");
                } else {
                    // Other forms only have repeated slashes collapsed: "///" becomes "/", then
                    // any remaining "//" becomes "/".
                    sGalleryImageFile = currImageURI.toString().replace("///", "/").replace("//", "/");

                }
                Tools.stat("Select gallery image", "sGalleryImageFile: " + sGalleryImageFile);
                if (sGalleryImageFile.startsWith("/sdcard/")) {
                    sGalleryImageFile = sGalleryImageFile.replace("/sdcard/", "/mnt/sdcard/");
                }

                ivController.setVisibility(View.VISIBLE);
                // The preview is decoded with the same 800 and 480 request used when the picture
                // is saved.
                ivController.setImageBitmap(BitmapTools.decodeSampledBitmap(sGalleryImageFile, 800, 480));
                bImageLoaded = true;
                // Hiding the button leaves the preview as the only way back to the picker.
                findViewById(R.id.btnSelectImage).setVisibility(View.GONE);
            }

        } else {
            Tools.stat("Loading gallery image", "Something went wrong");
        }
    }

    /**
     * Runs on the Next thread. It decodes the picked picture again, writes it as <name>.png in the
     * controller directory, then primes Inputer for a new controller and opens the next screen. An
     * empty path, such as the "" CopyContentFile returns on failure, skips all of this and only
     * shows the error toast.
     */
    private void SaveImageToBTController(String sGalleryImageFile) {

        Tools.stat("SaveImageToBTController", "Resize bmap");
        if (!sGalleryImageFile.equals("")) {
            Bitmap bmControllerImage = BitmapTools.decodeSampledBitmap(sGalleryImageFile, 800, 480);

            try {
                // The file name is the name that Next checked, e.g. "Pad1" gives "Pad1.png".
                sImageFile = Inputer.sControllerName.replace(" ", "") + ".png";
                sFilename = Tools.strBTControllerDir + sImageFile;
                FileOutputStream out = new FileOutputStream(sFilename);
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bmControllerImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                // A failed decode or write stops here, so no screen opens on an image never written.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.there_was_an_error_locating_the_image),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Clears the joystick state and the edit flag left by any earlier session, so the
            // builder starts a new controller with this image.
            Inputer.bJoystick1 = false;
            Inputer.bJoystick2 = false;
            Inputer.ResetJoystickCodes();
            Inputer.ResetJoystickCodes2();
            Inputer.bEditExisting = false;
            Inputer.sControllerImageFilename = sImageFile;



            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A missing key reads as true, so only the first save goes to the helper screen; the
            // flag is stored as false before that screen opens.
            boolean bControllerFirstRun = settings.getBoolean("bBuilderFirstRun", true);

            if (bControllerFirstRun) {

                // if first run, update settings and show setup
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("bBuilderFirstRun", false);
                // commit() writes synchronously, which only blocks this background thread.
                editor.commit();

                Intent iControllerHelper = new Intent(getApplicationContext(), Activity_ControllerBuilderHelper.class);
                startActivity(iControllerHelper);
            } else {

                Tools.stat("EDITOR", "Starting editor activity");
                Intent iS2Editor = new Intent(getApplicationContext(), Activity_ControllerBuilder.class);

                startActivity(iS2Editor);
            }
            // flag the controller manager that we've added a new controller
            Class_ChangeMonitor.bControllerDetailsChanged = true;
            // Finishing this screen means Back from the builder does not return to this form.
            finish();

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.there_was_an_error_locating_the_image),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the content at the URI to temp.png in the controller directory, overwriting any
     * earlier copy. When the copy fails, the error is logged and "" is returned, which Next
     * reports as an image it cannot locate.
     */
    public String CopyContentFile(Uri contentUri) {

        String strDest = Tools.strBTControllerDir + "temp.png";

        InputStream is = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            is = getContentResolver().openInputStream(contentUri);
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(new FileOutputStream(strDest, false));
            // Copies in 1 KB chunks until read returns -1, writing only the len bytes actually
            // read.
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (Exception err) {
            Tools.stat("ControlSetup", "Image load error: " + err.getMessage());
            return "";
        } finally {
            // Closing bos flushes its buffer to temp.png, so the copy is complete only after this
            // block runs.
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
                if (is != null)
                    is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return Tools.strBTControllerDir + "temp.png";
    }

    public String CopyContentFile2(Uri contentUri) {

        String strSource = contentUri.toString();
        File fSource = new File(strSource);
        String strDest = Tools.strBTControllerDir + "temp.png";

        // copy uri to sd dir
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(fSource));
            bos = new BufferedOutputStream(new FileOutputStream(strDest, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (Exception err) {
            Tools.stat("ControlSetup", "Image load error: " + err.getMessage());
        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return Tools.strBTControllerDir + "temp.png";
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept; newHeight comes before
     * newWidth. E.g. a 1600x960 bitmap with newHeight 480 and newWidth 800 gets a scale of 0.5 on
     * both axes.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

        int width = bm.getWidth();

        int height = bm.getHeight();

        float scaleWidth = (float)newWidth / (float)width;

        float scaleHeight = (float)newHeight / (float)height;

        // CREATE A MATRIX FOR THE MANIPULATION

        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP

        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,

        matrix, false);

        return resizedBitmap;

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


}
