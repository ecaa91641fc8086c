/*
 * Lists the controller layout XML files in the external btcontroller folder as rows, each showing
 * a name and a preview image, and opens the detail, setup, downloads and help screens from that
 * list. LoadControllers first fills xmlControllers with the sorted file names, then builds
 * imageUrls from those same files, so both arrays share one index per row.
 * LoadControllerPreference then finds the stored file name in that list to set iSelected, and
 * ItemAdapter reads both arrays whenever rows are drawn. onResume reloads everything once after
 * Class_ChangeMonitor reports a change, and the larger and smaller screen dimensions are written
 * into Tools' static fields at startup.
 */
package fendania.btcontrollereditor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import fendania.fab.ActionButton;

public class Activity_ControllerManager extends AbsListViewBaseActivity {
    /**
     * Index of the chosen row in xmlControllers; -1 until a click or a saved preference match sets
     * it.
     */
    private int iSelected = -1;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Parallel to xmlControllers: entry i is the image URI for file i, or null when none was
     * found.
     */
    String[] imageUrls;
    DisplayImageOptions options;
    String[] xmlControllers;
    String gControllerXML = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the Tools screen fields are filled before any layout work
        // uses them.
        GetFullScreenSize();
        setContentView(R.layout.activity_controllermanager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Controller Manager");
        }

        // LoadControllers must run before LoadControllerPreference, because the preference lookup
        // searches xmlControllers; both must finish before the adapter is attached, since getCount
        // reads imageUrls.length.
        Class_ControllerInternalInfo.LoadSavedControllerListIntoMemory(getFilesDir());

        Tools.CreateRequiredDirectories();
        LoadControllers();
        LoadControllerPreference();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        listView = (ListView) findViewById(android.R.id.list);
        ((ListView) listView).setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check matters because RefreshList can replace the arrays with shorter
                // ones between a draw and a click.
                if (xmlControllers != null && position < xmlControllers.length) {
                    gControllerXML = xmlControllers[position];
                    // Stores the file name under the same key, sControllerXml, that
                    // LoadControllerPreference reads on the next load.
                    Tools.SavePrefString("sControllerXml", gControllerXML, getApplicationContext());
                    Tools.stat("onListItemClick", "sControllerXml:" + xmlControllers[position]);
                    iSelected = position;

                    // Passes the row's image view, its URI and the name without the extension; for
                    // example "Racer.xml" becomes "Racer".
                    Activity_ControllerDetail.launch(Activity_ControllerManager.this,
                            view.findViewById(R.id.ivControllerImage),
                            imageUrls == null ? "" : imageUrls[iSelected].toString(),
                            xmlControllers[iSelected].replace(".xml", ""));


                }
            }


        });

        ActionButton imgbtnCreateController = (ActionButton) findViewById(R.id.imgbtnCreateController);
        imgbtnCreateController.setOnClickListener(mibNewListener);
        listView.setSelection(iSelected);

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem mDownload = menu.add(getResources().getString(R.string.downloads));

        mDownload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent iEditor = new Intent(Activity_ControllerManager.this, Activity_ControllerDownloads.class);
                Activity_ControllerManager.this.startActivity(iEditor);
                // Returning false leaves the click unconsumed; the activity is already started at
                // this point.
                return false;
            }
        }).setIcon(R.drawable.ic_get_app_white_48dp);
        MenuItemCompat.setShowAsAction(mDownload, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        MenuItem mHelp = menu.add("Help");
        mHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ShowHelpMenu();
                return false;
            }
        }).setIcon(R.drawable.ic_help_white_48dp);
        MenuItemCompat.setShowAsAction(mHelp, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }


    private void ShowHelpMenu() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(true);

        adb.setView(getLayoutInflater().inflate(R.layout.dialog_help, null));


        final AlertDialog ad = adb.create();
        // Must run before show(), since window features cannot be requested after the content is
        // installed.
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ad.show();

        // Looked up only after show(), because the dialog creates its content view at that point
        // and earlier lookups would find nothing.
        Button btnOk = (Button) ad.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ad.dismiss();
            }
        });

        TextView tvHelpContent = (TextView) ad.findViewById(R.id.tvHelpContent);
        tvHelpContent.setText(getText(R.string.help_controllermanager_text));
    }


    /**
     * Picks the display API by SDK level; both branches store the same landscape-ordered result.
     */
    private void GetFullScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();

        if (Tools.SDK >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getScreenSizeApi17(display);
        else //SDK < 17
            getScreenSizeDeprecated(display);
    }

    @SuppressWarnings("deprecation")
    public void getScreenSizeDeprecated(Display display) {
        // Stores the larger side as the width whatever the current rotation, so a portrait
        // 1080x1920 display gives width 1920 and height 1080.
        if (display.getWidth() > display.getHeight()) {
            Tools.intScreenWidth = display.getWidth();
            Tools.intScreenHeight = display.getHeight();
        } else {
            Tools.intScreenWidth = display.getHeight();
            Tools.intScreenHeight = display.getWidth();
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void getScreenSizeApi17(Display display) {
        Rect r = new Rect();
        // The rectangle starts at 0,0, so right and bottom are the width and height.
        display.getRectSize(r);

        if (r.right > r.bottom) {
            Tools.intScreenWidth = r.right;
            Tools.intScreenHeight = r.bottom;
        } else {
            Tools.intScreenWidth = r.bottom;
            Tools.intScreenHeight = r.right;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        Tools.stat("ControllerManager", "ON RESUME");
        // The flag is cleared before reloading, so one change causes exactly one refresh.
        if (Class_ChangeMonitor.bControllerDetailsChanged) {
            Class_ChangeMonitor.bControllerDetailsChanged = false;
            RefreshList();
        }

        ActionButton imgbtnCreateController = (ActionButton) findViewById(R.id.imgbtnCreateController);
        // Shows the button again because mibNewListener hid it before leaving for the setup
        // screen.
        imgbtnCreateController.show();


    }

    @Override
    public void onDestroy() {
        Tools.stat("ControllerManager", "ONDESTROY");
        imageUrls = null;
        xmlControllers = null;
        options = null;
        imageLoader = null;
        super.onDestroy();
    }


    private void RefreshList() {
        LoadControllers();
        LoadControllerPreference();
        // Forces the visible rows to be rebound; getCount and getView then read the newly loaded
        // arrays.
        listView.invalidateViews();
    }

    private void LoadControllers() {
        xmlControllers = GetControllersXMLsFromSDCard();
        imageUrls = GetControllerImages(xmlControllers);
    }

    private void LoadControllerPreference() {
        try {
            // load the last selected controller from the preferences and find its position in the list
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            gControllerXML = prefs.getString("sControllerXml", "");
            Tools.stat("LoadListView", "pref sControllerXml:" + gControllerXML);
            Tools.stat("LoadListView", "setting adapter");

            // If xmlControllers is null the loop throws and the catch ignores it; if no name
            // matches, iSelected keeps its earlier value.
            for (int i = 0; i < xmlControllers.length; i++) {
                if (xmlControllers[i].equals(gControllerXML)) {
                    iSelected = i;
                    Tools.stat("LoadControllerPreference", "Found at pos: " + i);
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    private String[] GetControllerImages(String[] xmlControllers) {
        String[] tmpControllerImages;

        if (xmlControllers == null) {
            // A one-entry array keeps getCount and getView working, giving a single row when no
            // file list exists.
            tmpControllerImages = new String[]{""};
        } else {
            try {
                // Entries stay null when the file cannot be opened or read, or has no readable
                // controller_image line, so the loader gets a null URI for that row.
                tmpControllerImages = new String[xmlControllers.length];
                for (int i = 0; i < xmlControllers.length; i++) {
                    InputStream instream = null;
                    try {
                        // This path is built from Tools.strExternalDataDir, while the file names
                        // come from a listing of Environment.getExternalStorageDirectory().
                        FileInputStream fXMLFile = new FileInputStream(Tools.strExternalDataDir + "/btcontroller/" + xmlControllers[i]);
                        instream = fXMLFile;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (instream != null) {
                        // prepare the file for reading
                        InputStreamReader inputreader = new InputStreamReader(instream);
                        BufferedReader buffreader = new BufferedReader(inputreader, 8192);

                        String line;

                        try {
                            while ((line = buffreader.readLine()) != null) {
                                if (line.contains("controller_image")) {
                                    // < controller_image = "controllerimages/controller_image_8256305.png" / >

                                    int iFrom = line.indexOf("\"", 0);
                                    iFrom++;
                                    int iTo = line.indexOf("\"", iFrom);
                                    tmpControllerImages[i] = "file://" + Tools.strBTControllerDir + line.substring(iFrom,
                                            iTo);
                                    // only the first image entry is used
                                    break;
                                }

                            }
                            // Reached only when reading ends without an exception; an exception
                            // skips the close and is caught below.
                            instream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }


                }
            } catch (Exception ex) {
                // An error outside the per-file handling discards every result and falls back to a
                // single empty entry.
                tmpControllerImages = new String[]{""};
                Tools.stat("GetXMLImages", "Ex: " + ex.getMessage());
            }
        }
        return tmpControllerImages;
    }


    private String[] GetControllersXMLsFromSDCard() {
        String[] files;

        try {
            // Returns an actual list only when storage is mounted and the btcontroller folder
            // exists; in every other case, or on any exception, it returns the one-entry array at
            // the bottom, so callers never receive null.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(Environment.getExternalStorageDirectory(), "btcontroller");

                if (dir.exists() && dir.isDirectory()) {


                    List<String> lModels = new ArrayList<String>();

                    // An existing folder with no file accepted by XMLFilter gives an empty array,
                    // which means zero rows.
                    if (dir.listFiles(new XMLFilter()).length > 0) {
                        for (File file : dir.listFiles(new XMLFilter())) {
                            lModels.add(file.getName());
                        }

                        //sort the list, so the models are in the correct order
                        Collections.sort(lModels, new Comparator<String>() {
                            @Override
                            public int compare(String s1, String s2) {
                                return s1.compareToIgnoreCase(s2);
                            }
                        });
                    }

                    files = ConvertToArray(lModels);
                    return files;
                }
            }
        } catch (Exception ex) {
        }
        files = new String[]{""};
        return files;
    }

    /**
     * Copies the list into an array of the same size, keeping the order.
     */
    private static String[] ConvertToArray(List<String> lModels) {
        String[] aTemp = new String[lModels.size()];
        for (int i = 0; i < lModels.size(); i++) {
            aTemp[i] = lModels.get(i);
        }

        return (aTemp);
    }

    private View.OnClickListener mibNewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ActionButton imgbtnCreateController = (ActionButton) findViewById(R.id.imgbtnCreateController);
            // Hides the floating button first and starts the setup screen only after
            // Constants.FAB_ANIM_TIME milliseconds, which gives the hide animation time to run.
            imgbtnCreateController.hide();

            // Handler() binds to the calling thread's looper, which here is the UI thread running
            // the click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent iS1SelectName = new Intent(Activity_ControllerManager.this, Activity_ControllerSetup.class);
                    Activity_ControllerManager.this.startActivity(iS1SelectName);

                }
            }, Constants.FAB_ANIM_TIME);

        }
    };



    @Override
    public void onBackPressed() {
        // displayedImages is static and outlives this activity, so clearing it makes the fade-in
        // play again the next time the list opens.
        AnimateFirstDisplayListener.displayedImages.clear();
        super.onBackPressed();
    }


    /**
     * Caches a row's two child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView text;
        ImageView image;
    }

    class ItemAdapter extends BaseAdapter {

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            // The row count comes from imageUrls, not xmlControllers; the two match except after
            // the one-entry fallbacks.
            return imageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            // Inflates and tags a new row only when no view is available to recycle; otherwise the
            // tagged holder is reused.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.item_list_image, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.ivControllerDesc);
                holder.image = (ImageView) view.findViewById(R.id.ivControllerImage);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The guard keeps the row blank when the image array is longer than the name array, as
            // in the one-entry fallback.
            if (xmlControllers != null && xmlControllers.length > position)
                holder.text.setText(xmlControllers[position].replace(".xml", "").toUpperCase(Locale.US));


            // Uses the options built in onCreate, which show stub, empty or error drawables for
            // loading, null URIs and failures.
            imageLoader.displayImage(imageUrls[position], holder.image, options, animateFirstListener);

            // The slide-in runs each time a row is bound, including recycled rows while scrolling.
            Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pushleft_in);
            view.startAnimation(animSlide);

            return view;
        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * The synchronized wrapper makes each single contains or add call thread-safe; the list
         * lives for as long as the class stays loaded.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Fades an image in over 500 ms only the first time its URI is seen; after that, an
            // image for the same URI appears without animation.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }


}
