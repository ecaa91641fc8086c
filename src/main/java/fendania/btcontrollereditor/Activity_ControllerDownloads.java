package fendania.btcontrollereditor;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Lists the controllers on the controller site by category, from the kept controllerList.txt at
 * once and then from a fresh copy of the site's list. A row opens the download detail screen.
 */
public class Activity_ControllerDownloads extends AbsListViewBaseActivity
{
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	/**
	 * The controllers of the chosen category, in the order of the site's list.
	 */
	ArrayList<Class_ControllerDetails> lShownControllers = new ArrayList<Class_ControllerDetails>();
	ControllerAdapter adapter;
	int iCategory = Class_Category.NEW;

	/**
	 * When this visit started. It is saved as lLastUpdate once the screen is left, so every list
	 * shown during the visit is flagged new against the previous visit.
	 */
	long lThisVisit = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controllerdownloads);

		Toolbar toolbar = (Toolbar) findViewById(R.id.downloadstoolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getResources().getString(R.string.ctrldownloads_title));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		lThisVisit = System.currentTimeMillis();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		adapter = new ControllerAdapter();
		listView = (ListView) findViewById(R.id.lvDownloads);
		((ListView) listView).setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.tvDownloadsEmpty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Activity_ControllerDownloadDetail.launch(Activity_ControllerDownloads.this,
						view.findViewById(R.id.ivDownloadItemImage),
						lShownControllers.get(position));
			}
		});

		// Categories are listed by id, so a position is its category id
		ArrayList<String> lCategoryNames = new ArrayList<String>();
		for (int i = Class_Category.NEW; i <= Class_Category.OTHER; i++)
		{
			lCategoryNames.add(Class_Category.getCategoryName(i));
		}
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lCategoryNames);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		iCategory = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(Constants.PREF_CATEGORY, Class_Category.NEW);

		Spinner spDownloadsCategory = (Spinner) findViewById(R.id.spDownloadsCategory);
		spDownloadsCategory.setAdapter(categoryAdapter);
		spDownloadsCategory.setSelection(iCategory);
		spDownloadsCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (position != iCategory)
				{
					iCategory = position;
					Tools.SavePrefInt(Constants.PREF_CATEGORY, iCategory, getApplicationContext());
					ShowControllers();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The list loaded here is the latest there is, so earlier changes need no other handling
		Class_ChangeMonitor.bDownloadRefreshRequired = false;
		Class_ChangeMonitor.bDownloadDataChanged = false;

		// Show the kept list at once, then get the site's current list
		Class_ControllerInternalInfo.LoadSavedControllerListIntoMemory(getFilesDir());
		FlagNewControllers();
		ShowControllers();

		RefreshControllerList();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Tools.stat("ControllerDownloads", "ON RESUME");

		// Another screen may have reloaded the kept list (a detail opened from a link fetches it)
		FlagNewControllers();

		// Counts and downloaded files changed in the detail screen
		if (Class_ChangeMonitor.bDownloadDataChanged)
		{
			Class_ChangeMonitor.bDownloadDataChanged = false;
			for (Class_ControllerDetails cDetails : Class_ControllerInternalInfo.lControllers)
			{
				cDetails.CheckIfDownloaded();
			}
			ShowControllers();
		}

		// Controllers were added to or removed from the site
		if (Class_ChangeMonitor.bDownloadRefreshRequired)
		{
			Class_ChangeMonitor.bDownloadRefreshRequired = false;
			RefreshControllerList();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (isFinishing())
		{
			// The next visit flags the controllers made available after this one as new
			Tools.SavePrefLong("lLastUpdate", lThisVisit, getApplicationContext());
		}
	}

	/**
	 * Gets the site's controller list, keeps it as controllerList.txt and shows it. When it fails
	 * the kept list stays on screen.
	 */
	private void RefreshControllerList()
	{
		if (Class_Connection.CheckNetAndSD(this))
		{
			final ProgressBar pbDownloads = (ProgressBar) findViewById(R.id.pbDownloads);
			pbDownloads.setVisibility(View.VISIBLE);
			Tools.stat("ION", "Getting controllers");

			Ion.with(getApplicationContext())
					.load(Constants.strControllersURL).asString().withResponse().setCallback(new FutureCallback<Response<String>>()
			{
				@Override
				public void onCompleted(Exception ex, Response<String> response)
				{
					pbDownloads.setVisibility(View.GONE);
					// An error once the headers have arrived comes inside the response
					if (ex == null)
						ex = response.getException();
					if (ex == null && response.getHeaders().code() == 200)
					{
						Tools.stat("Ion", "Http Response: " + response.getResult());
						Class_ControllerInternalInfo.KeepControllerList(getApplicationContext(), response.getResult());
						FlagNewControllers();
						ShowControllers();
					}
					else
					{
						String strReason;
						if (ex != null)
						{
							Tools.stat("ION", "Error: " + ex.getMessage());
							ex.printStackTrace();
							strReason = ex.getMessage() + "";
						}
						else
						{
							Tools.stat("ION", "Error: HTTP " + response.getHeaders().code());
							strReason = "HTTP " + response.getHeaders().code();
						}
						Class_Warning.Show(Activity_ControllerDownloads.this, getResources().getString(R.string.ctrldownloads_refresh_failed) + " " + strReason);
					}
				}
			});
		}
	}

	/**
	 * Flags the controllers made available since the last visit (the lLastUpdate preference).
	 */
	private void FlagNewControllers()
	{
		for (Class_ControllerDetails cDetails : Class_ControllerInternalInfo.lControllers)
		{
			cDetails.CheckIfNew(getApplicationContext());
		}
	}

	/**
	 * Shows the controllers of the chosen category: NEW shows those flagged new, any other id
	 * those of that category.
	 */
	private void ShowControllers()
	{
		lShownControllers.clear();
		for (Class_ControllerDetails cDetails : Class_ControllerInternalInfo.lControllers)
		{
			if (iCategory == Class_Category.NEW)
			{
				if (cDetails.bNew)
					lShownControllers.add(cDetails);
			}
			else if (cDetails.iCategoryID == iCategory)
			{
				lShownControllers.add(cDetails);
			}
		}
		Tools.stat("ShowControllers", "Category " + iCategory + ": " + lShownControllers.size() + " controllers");
		adapter.notifyDataSetChanged();
	}

	static class ViewHolder
	{
		ImageView image;
		TextView name;
		TextView createdBy;
		TextView downloads;
		TextView thumbsUp;
		TextView thumbsDown;
		ImageView downloaded;
		TextView newMark;
	}

	class ControllerAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return lShownControllers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return lShownControllers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			final ViewHolder holder;
			if (convertView == null)
			{
				view = getLayoutInflater().inflate(R.layout.item_controllerdownload, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.ivDownloadItemImage);
				holder.name = (TextView) view.findViewById(R.id.tvDownloadItemName);
				holder.createdBy = (TextView) view.findViewById(R.id.tvDownloadItemCreatedBy);
				holder.downloads = (TextView) view.findViewById(R.id.tvDownloadItemDownloads);
				holder.thumbsUp = (TextView) view.findViewById(R.id.tvDownloadItemThumbsUp);
				holder.thumbsDown = (TextView) view.findViewById(R.id.tvDownloadItemThumbsDown);
				holder.downloaded = (ImageView) view.findViewById(R.id.ivDownloadItemDownloaded);
				holder.newMark = (TextView) view.findViewById(R.id.tvDownloadItemNew);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			Class_ControllerDetails cDetails = lShownControllers.get(position);
			holder.name.setText(cDetails.sControllerName);
			holder.createdBy.setText(cDetails.sCreatedBy);
			holder.downloads.setText(Tools.ToSimpleAmount(cDetails.iDownloads));
			holder.thumbsUp.setText(Tools.ToSimpleAmount(cDetails.iThumbsUp));
			holder.thumbsDown.setText(Tools.ToSimpleAmount(cDetails.iThumbsDown));
			holder.downloaded.setVisibility(cDetails.bDownloaded ? View.VISIBLE : View.GONE);
			holder.newMark.setVisibility(cDetails.bNew ? View.VISIBLE : View.GONE);

			imageLoader.displayImage(cDetails.sControllerImageSmallURL, holder.image, options);

			return view;
		}
	}
}
