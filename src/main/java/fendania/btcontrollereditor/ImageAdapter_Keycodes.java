/*
 * Feeds a GridView with keycode entries read from Android string-array resources and filtered by
 * category. The constructor fills the shared value array on first use. LoadExistingFile then
 * builds lKeycodeList of "value,description" strings, GenerateEmptyList copies it into
 * sKeycodeArray, and ReloadGrid posts an invalidate through the handler. getCount reads
 * sKeycodeArray while getView reads lKeycodeList, so both must be filled together. The lists, grid
 * and handler are static, so a new adapter replaces the state every earlier instance sees.
 */
package fendania.btcontrollereditor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter_Keycodes extends BaseAdapter implements Runnable {
    String line = "";
    String sXmltext = "";
    /**
     * Starts with one placeholder entry, so getCount returns 1 before any load; it is later
     * replaced by an array sized to the filtered list.
     */
    static String[] sKeycodeArray = { "Loading" };
    static String[] sControllerImageFile = { "" };
    static List<String> lKeycodeList;
    static GridView gridView;
    /**
     * Created when the class loads, and a no-argument Handler binds to the looper of that thread,
     * so posted invalidations run on whichever thread first touches this class.
     */
    static Handler mHandler = new Handler();

    //variables
    Context context;
    // Gets the context so it can be used later
    public ImageAdapter_Keycodes(Context _context, GridView gv, int intCategoryPosition) {
        //debugging
        Tools.stat("Adapter", "--- INSTANTIATE ---");

        context = _context;
        // Stored statically so the static ReloadGrid can reach it; each new adapter replaces the
        // grid used by earlier ones.
        gridView = gv;

        //precreate some information lists
        Tools.stat("ImageAdapater_KeyCodes", "Creating keycode arrays");
        // Loaded only once and shared through Class_KeyCodes. LoadExistingFile indexes it by the
        // same position as the description array, so the two resources must match in order and
        // length.
        if (Class_KeyCodes.sKeyCodeArrayValues == null)
            Class_KeyCodes.sKeyCodeArrayValues = context.getResources().getStringArray(R.array.aKeyCodesvalues);


        //load the keycodes of the chosen category from the resources
        LoadExistingFile(context.getResources(), intCategoryPosition);
    }

    private static void LoadExistingFile(Resources resources, int intCategoryID)
    {
        Tools.stat("LoadExistingFile", "loading sdcard file - webfilelist");
        // A fresh list on each call, so creating the adapter for another category discards the
        // previous filter result.
        lKeycodeList = new ArrayList<String>();
        try{
            //read keycode lists from resources; category 8 takes all
            Tools.stat("LoadExistingFile", "loading lKeycodeList");
            String[] sKeyCodeArrayDescrips = resources.getStringArray(R.array.aKeyCodes);
            String[] sKeyCodeArrayCategories = resources.getStringArray(R.array.aKeyCodeCategories);
            for (int i = 0; i < sKeyCodeArrayDescrips.length; i++){
                // Keeps entry i when the requested ID is the all-categories value or equals the
                // parsed category string; with ID 2, an entry whose category is "2" is added as
                // "value,description". A non-numeric category string throws NumberFormatException
                // into the catch below, leaving the list partly filled and sKeycodeArray
                // unchanged.
                if (intCategoryID == Fragment_KeycodeDrawer.CATEGORY_ALL || Integer.parseInt(sKeyCodeArrayCategories[i]) == intCategoryID)
                    lKeycodeList.add(Class_KeyCodes.sKeyCodeArrayValues[i] + "," + sKeyCodeArrayDescrips[i]);
            }
            Tools.stat("LoadExistingFile", "load complete");

            // Must run after the list is filled, because it sizes sKeycodeArray, which
            // getCount reads.
            GenerateEmptyList();
        }catch (Exception e){
            Tools.stat("LoadExistingFile", "Error loading cached webfilelist: " + e.getMessage().toString());
        }
    }

    private static void GenerateEmptyList()
    {
        Tools.stat("GenerateEmptyList", "Creating blank list");

        //count the keycodes
        int iKeycodeListSize = lKeycodeList.size();

        //resize the arrays
        sKeycodeArray = new String[iKeycodeListSize];

        //copy the keycode entries into the array
        for (int i=0; i < iKeycodeListSize; i++){
            try {
                sKeycodeArray[i] = lKeycodeList.get(i);
            }catch (Exception e){
                Log.e("Reading xml file","Error reading xml file, may have moved or is missing: " + e.getMessage().toString());
                Tools.stat("Reading xml file","Error reading xml file, may have moved or is missing: " + e.getMessage());
            }
        }

        // Invalidation is posted through the handler rather than done here, so the grid redraws on
        // the handler's thread after both collections are in place.
        ReloadGrid();
    }

    /**
     * Reuses convertView when given, otherwise inflates keycodegriditem. Each entry is split on
     * commas, with index 1 shown as the name and index 0 as "ID: value", so "19,Up" shows "Up" and
     * "ID: 19". A description containing a comma shows only the text before that comma, and
     * positions beyond lKeycodeList keep the loading text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;
        if (convertView == null) {

            gridView = new View(context);

            // get layout from keycodegriditem.xml
            gridView = inflater.inflate(R.layout.keycodegriditem, null);

        } else {
            gridView = convertView;
        }
        String strKeyName = "Loading";
        String strDescription = "Loading description";
        if (lKeycodeList != null && lKeycodeList.size() > position)
        {
            //define keycode information
            strKeyName = lKeycodeList.get(position).split(",")[1].trim();
            strDescription = "ID: " + lKeycodeList.get(position).split(",")[0].trim();
        }
        //set text values
        TextView textView = (TextView)gridView.findViewById(R.id.grid_item_text);
        TextView tvDescription = (TextView)gridView.findViewById(R.id.grid_item_description);
        textView.setText(strKeyName);
        tvDescription.setText(strDescription.trim());

        // Add the animation to the grid item
        Animation animWave = AnimationUtils.loadAnimation(context, R.anim.fab_scale_up);
        // Runs the scale-up animation every time a cell is bound, including recycled cells during
        // scrolling.
        gridView.startAnimation(animWave);


        return gridView;
    }




    /**
     * Returns one for the placeholder before the first load and the filtered count afterwards.
     */
    public int getCount() {
        int intKeycodeCount = 0;
        try{
            intKeycodeCount = sKeycodeArray.length;
        } catch (Exception e) { intKeycodeCount = 0; }
        return intKeycodeCount;
    }

    /**
     * Always null; the entry text is held only in lKeycodeList.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Lets the adapter itself be posted as a Runnable to trigger the same grid refresh.
     */
    public void run() {
        ReloadGrid();
    }

    private static void ReloadGrid()
    {
        Tools.stat("LoadControllerInfoFromXML", "Reloading grid");
        //reload image adapter
        try{

            // The posted task runs later on the handler's looper, and invalidateViews makes the
            // GridView rebind its visible cells through getView.
            mHandler.post(new Runnable(){
                public void run()
                {
                    //trigger a reload
                    gridView.invalidateViews();
                    return;
                }
            });
            return;
        } catch (Exception e) {
            Tools.stat("ReloadGrid", e.getMessage());
        }
    }

}
