/*
 * Searches observations in the local ObservationDB by a typed query and lists the matching names
 * in a pull-to-refresh list; tapping a row opens ChoixSpecCardsFragment for that entry. The
 * publication, favorite, observation and origin travel in the arguments bundle from getInstance,
 * are read back in onCreate and are saved again on rotation. A search from the keyboard action or
 * the search icon runs SearchDoInBackground as a first load, which fetches from offset 0 and
 * replaces the list. Pulling from the end runs the same query from offset values.size() and
 * appends. The shared values list backs the adapter and is changed in onPostExecute.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.database.ObservationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class ChoixSpecFragment4Elargi extends BaseFragment implements View.OnClickListener {

	private RelativeLayout btnBack;
	private int from = NPConstants.FROM_MUR;
	private InputMethodManager imm;
	private EditText etSearch;
	private Publications publication;
	private Observation observation;

	private ListView lstSpecNIV4;
	private ArrayList<Observation> values;
	private DisplayImageOptions options;
	private ItemAdapter adapter;
	private ImageView icSearch;
	private LinearLayout llContent;
	private TextView tvNoData;
	private ImageView ivSearch;
	/**
	 * Stays empty until a search is submitted, so a pull before any search runs the search with an
	 * empty query.
	 */
	private String query = "";
	private PublicationFavorite publicationFavorite;
	private PullToRefreshListView pullToRefreshList;

	/**
	 * Stores each value under the key that onCreate reads back; the observation goes in as
	 * Serializable and the other two as Parcelable.
	 */
	public static ChoixSpecFragment4Elargi getInstance(Publications publication, PublicationFavorite publicationFavorite, Observation observation, int from) {
		final Bundle args = new Bundle();
		args.putSerializable("observation", observation);
		args.putParcelable("post", publication);
		args.putInt("from", from);
		args.putParcelable("favorite", publicationFavorite);

		ChoixSpecFragment4Elargi frag = new ChoixSpecFragment4Elargi();

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the saved state is read instead of the arguments; without arguments
		// each field falls back to null, and from falls back to FROM_MUR.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			observation = (Observation) savedInstanceState.getSerializable("observation");
			publicationFavorite = savedInstanceState.getParcelable("favorite");
		} else {
			publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
			observation = getArguments() != null ? (Observation) getArguments().getSerializable("observation") : null;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		savedInstanceState.putParcelable("post", publication);
		savedInstanceState.putInt("from", from);
		savedInstanceState.putSerializable("observation", observation);
		savedInstanceState.putParcelable("favorite", publicationFavorite);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.choix_spec_niv4_more_item, container, false);
		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		etSearch = (EditText) rootView.findViewById(R.id.et_search);
		llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
		pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.lst_choix_spec_niv4_more_item);
		// Only pulling up at the bottom fires onRefresh, which this screen uses to load the next
		// page.
		pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// Item positions from this inner ListView count the pull-to-refresh header, hence the
		// minus one in the click handler.
		lstSpecNIV4 = pullToRefreshList.getRefreshableView();
		icSearch = (ImageView) rootView.findViewById(R.id.icon_search);
		tvNoData = (TextView) rootView.findViewById(R.id.no_data);
		ivSearch = (ImageView) rootView.findViewById(R.id.icon_search);
		ivSearch.setOnClickListener(this);
		tvNoData.setVisibility(View.GONE);
		llContent.setVisibility(View.GONE);

		btnBack.setOnClickListener(this);

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard, and the focus request puts typing into the search field.
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
		etSearch.requestFocus();

		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Must exist before ItemAdapter is built, because the adapter passes this list to
		// ArrayAdapter and getView also reads it directly.
		values = new ArrayList<Observation>();
		adapter = new ItemAdapter(mActivity);
		lstSpecNIV4.setAdapter(adapter);
		lstSpecNIV4.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh header takes the first position
				Observation obs = values.get(position - 1);
				// The chosen row keeps its own fields but takes the id of the observation this
				// fragment was opened with, and that object is what the cards fragment receives.
				obs.id = observation.id;
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.addToBackStack(null);
				// Added on top rather than replacing, and pushed on the back stack so Back returns
				// to these results.
				ft.add(R.id.content_frame, ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, obs, from, true, null), "ChoixSpecCardsFragment ").commit();
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME search action is handled; returning false for other actions leaves
				// them to the default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					query = etSearch.getText().toString();
					new SearchDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					handled = true;
				}
				return handled;
			}
		});

		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// false means a follow-up page: the task reuses the last query and asks from
				// offset values.size(), so results are appended.
				new SearchDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		setupViews(rootView, true);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				onBackPress();
				break;
			// Both icSearch and ivSearch refer to this view, and this case does the same as the
			// keyboard search action.
			case R.id.icon_search:
				query = etSearch.getText().toString();
				new SearchDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
		}

	}

	/**
	 * Reads the fragment's values list directly, so any change there shows after
	 * notifyDataSetChanged; the -1 resource is never used because getView inflates its own row
	 * layout.
	 */
	public class ItemAdapter extends ArrayAdapter<Observation> implements Filterable {
		private Context context;

		public ItemAdapter(Context context) {
			super(context, -1, values);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Observation obs = values.get(position);
			// Rows show only the name, parsed as HTML; the icon view is hidden in every row.
			viewHolder.ivIcon.setVisibility(View.GONE);
			viewHolder.tvTitle.setText(Html.fromHtml(obs.name));

			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
		}
	}

	/**
	 * Runs one ObservationDB page query off the UI thread; isFirstLoad decides between starting
	 * over at offset 0 and appending after the rows already shown.
	 */
	private class SearchDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
		private boolean isFirstLoad = false;

		public SearchDoInBackground(boolean isFirstLoad) {
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected ArrayList<Observation> doInBackground(Void... params) {
			String sQuery = query;
			// Drop a trailing plural "s" from longer queries
			if (!TextUtils.isEmpty(query) && query.length() > 4 && query.lastIndexOf("s") == query.length() - 1) {
				sQuery = query.substring(0, query.length() - 1);
			}
			// values.size() is the next offset: with 20 rows shown, a pull asks the database for
			// rows starting at 20.
			return isFirstLoad ? ObservationDB.getInstance().search(sQuery, 0) : ObservationDB.getInstance().search(sQuery, values.size());
		}

		@Override
		protected void onPostExecute(ArrayList<Observation> result) {
			// The task can finish after the fragment has been detached; in that case no views are
			// touched.
			if (isAdded()) {
				// An empty or null page shows the no-data text only on a first load; an empty
				// follow-up page leaves the current list on screen.
				if (result != null && result.size() > 0) {
					if (isFirstLoad) {
						values.clear();
					}
					values.addAll(result);
					adapter.notifyDataSetChanged();

					llContent.setVisibility(View.VISIBLE);
					tvNoData.setVisibility(View.GONE);

				} else if (isFirstLoad) {

					llContent.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
				}
				// Stops the pull indicator whether or not rows came back.
				pullToRefreshList.onRefreshComplete();
			}

			super.onPostExecute(result);
		}
	}
}
