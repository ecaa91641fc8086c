/*
 * Builds the keycode picker: a list of the KEYCODETITLES categories beside a grid whose adapter is
 * replaced each time a category is tapped. The text of a tapped tile is turned back into a keycode
 * with Tools.GetKeyCodeFromDescription and passed to the host's ReturnResult, so the fragment must
 * sit in an Activity_KeyCodeSelector.
 */
package fendania.btcontrollereditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Keycode picker shown by Activity_KeyCodeSelector: the categories of
 * Class_KeycodeTitles.KEYCODETITLES beside a grid of their keycodes. A tapped key goes back as
 * its position in aKeyCodes.
 */
public class Fragment_KeycodeDrawer extends Fragment {

	/**
	 * Index of ALL in KEYCODETITLES, the category shown first.
	 */
	static final int CATEGORY_ALL = 8;

	/**
	 * Takes no arguments; the grid always opens on CATEGORY_ALL.
	 */
	public static Fragment_KeycodeDrawer newInstance() {
		return new Fragment_KeycodeDrawer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vDrawer = inflater.inflate(R.layout.fragment_keycodedrawer, container, false);

		final GridView gvKeycodes = (GridView) vDrawer.findViewById(R.id.gvKeycodes);
		gvKeycodes.setAdapter(new ImageAdapter_Keycodes(getActivity(), gvKeycodes, CATEGORY_ALL));
		gvKeycodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The keycode is found from the tile's shown text, so that text must be a
				// description GetKeyCodeFromDescription knows.
				String sDescription = ((TextView) view.findViewById(R.id.grid_item_text)).getText().toString();
				Tools.stat("Fragment_KeycodeDrawer", "Key picked: " + sDescription);
				((Activity_KeyCodeSelector) getActivity()).ReturnResult(Tools.GetKeyCodeFromDescription(getActivity(), sDescription));
			}
		});

		ListView lvCategories = (ListView) vDrawer.findViewById(R.id.lvKeycodeCategories);
		// List positions match KEYCODETITLES indexes, which lets a tapped position be passed
		// straight to the grid adapter as its category.
		lvCategories.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Class_KeycodeTitles.KEYCODETITLES));
		lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Tools.stat("Fragment_KeycodeDrawer", "Category: " + Class_KeycodeTitles.KEYCODETITLES[position]);
				// A new adapter on each tap rebuilds the grid for that category.
				gvKeycodes.setAdapter(new ImageAdapter_Keycodes(getActivity(), gvKeycodes, position));
			}
		});

		return vDrawer;
	}
}
