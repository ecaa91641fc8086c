package fendania.btcontrollereditor;

import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;

/**
 * Base of the list screens: an AppCompat activity holding the list view that the subclass
 * assigns in onCreate.
 */
public class AbsListViewBaseActivity extends AppCompatActivity {

	protected AbsListView listView;

}
