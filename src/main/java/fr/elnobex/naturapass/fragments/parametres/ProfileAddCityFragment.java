/*
 * Shows a searchable, paged list of cities loaded from a web service and lets the user add a city
 * to their hunting locations. onCreateView wires the pull-to-refresh list, the search box and its
 * buttons, then starts the first load. Each load runs GetCityInBackground, which reads the shared
 * query and takes the current size of values as its offset, then appends the returned cities to
 * values. The adapter holds that same list. Tapping a row's add area runs AddCityDoInBackground,
 * which posts the city and marks it as added. The remaining overrides route menu-bar taps to other
 * settings fragments.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ProfileCity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileAddCityFragment extends ParamBaseFragment{

	public static final String TAG = ProfileAddCityFragment.class.getSimpleName();
	/**
	 * Replaced by the "from" argument when arguments exist; getString returns null if that key is
	 * absent.
	 */
	private String from = "";
    private ProfileCityAdapter adapter;
    private ListView lstSetting;
    /**
     * One list shared by the fragment, the adapter and both tasks; its size is also the paging
     * offset for the next load.
     */
    private ArrayList<ProfileCity> values;
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private EditText search_editext;
    private ImageView close_icon;
    /**
     * URL-encoded search text; null or empty means the list loads without a filter.
     */
    private String query;
    private TextView cancel_tv;
    private InputMethodManager imm;
    /**
     * Latest load started. Each new load cancels the previous one with cancel(false), so the
     * request already running is not interrupted, but AsyncTask skips onPostExecute for a
     * cancelled task and its page is never appended.
     */
    private GetCityInBackground cityTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.param_add_hunt_city_layout,container, false);
		if (getArguments() != null) {
			from = getArguments().getString("from");
		}
		setupMenuBar(rootView, 5);

		pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		lstSetting = pull_to_refresh_lounges_lv.getRefreshableView();
		// Pulling at the bottom of the list asks for the next page, because the task's offset is
		// the number of rows already shown.
		pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);

		close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
		search_editext = (EditText)rootView.findViewById(R.id.search_editext);

		setupViews(rootView, true);
		values = new ArrayList<ProfileCity>();
		adapter = new ProfileCityAdapter(mActivity, values);
		lstSetting.setAdapter(adapter);
		pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (InternetConnection.isConnected(mActivity)) {
					// isFirstLoad is false here, so an empty next page leaves the existing rows
					// visible.
					new GetCityInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					pull_to_refresh_lounges_lv.onRefreshComplete();
					CommonMethods.showToastNoNetwork(mActivity);
				}
			}
		});
		// query is still null at this point, so the first page loads unfiltered.
		new GetCityInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		close_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search_editext.getText().clear();
				// Clearing the text also fires the TextWatcher with count 0, which sets query to
				// null and reloads the unfiltered list.
				query = "";
			}
		});
		cancel_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
				search_editext.setCursorVisible(false);
				// Clearing the field triggers the same watcher reload as the close icon.
				search_editext.getText().clear();
				imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
			}
		});
		search_editext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_editext.setCursorVisible(true);
				search_editext.requestFocus();
				cancel_tv.setTextColor(Color.parseColor("#646464"));
			}
		});
		search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Trimmed length must be at least 4: "  ab  " trims to "ab", length 2, and
					// only shows the toast.
					if (search_editext.getText().toString().trim().length() < 4) {
						Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
					} else {
						imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
						query = null;
						try {
							// If encoding fails, query stays null and the search below loads
							// unfiltered.
							query = URLEncoder.encode(search_editext.getText().toString(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							query = null;
						}

						// Emptying values first makes the task's offset 0 and shows the progress
						// dialog, so the search starts from its first page.
						values.clear();
			        	adapter.notifyDataSetChanged();
			            new GetCityInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						handled = true;
					}

				}
				return handled;
			}
		});
		search_editext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted, so any change that only deletes
				// text takes the else branch, not just clearing the whole field.
				if (count > 0) {
					close_icon.setVisibility(View.VISIBLE);
				} else {
					close_icon.setVisibility(View.GONE);
					query = null;
					values.clear();
		        	adapter.notifyDataSetChanged();
					new GetCityInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}


			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		mActivity.returnToLevel(2);
	}
	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		mActivity.returnToLevel(2);
		// Added rather than replaced, so the filter screen is stacked over content_frame;
		// addToBackStack(null) lets Back remove it.
		FilterFragment fg = new FilterFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		// Same pattern as the filter screen, but the back-stack entry carries the fragment's tag
		// as its name.
		GeneralEmailFragment fg = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}
	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fg = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment fg = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
		ft.addToBackStack(null);
		ft.commit();
	}



	/**
	 * Loads one page of up to 10 cities. Offset and filter are captured on the UI thread in
	 * onPreExecute, the request runs in doInBackground, and the rows are appended in
	 * onPostExecute.
	 */
	private class GetCityInBackground extends AsyncTask<Void, Void, ArrayList<ProfileCity>> {

        WebResponse response;
		/**
		 * Only decides whether an empty result hides the list.
		 */
		boolean isFirstLoad = false;
		int offset;
		String filter;
		GetCityInBackground(boolean isFirstLoad){
			this.isFirstLoad =isFirstLoad;
		}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            if (cityTask != null) {
                cityTask.cancel(false);
            }
            cityTask = this;
            // With 20 rows shown, offset is 20, so the request asks for rows 20 to 29.
            offset = values.size();
            // Snapshot of query, so later typing cannot change the URL of this request.
            filter = query;
            // The blocking progress dialog appears only when nothing is listed (a first load or a
            // new search); paging relies on the pull-to-refresh indicator instead.
            if ((values == null || values.size() == 0)) {
                showProgressDialog(true);
            }
        }

        @Override
        protected ArrayList<ProfileCity> doInBackground(Void... params) {
            ArrayList<ProfileCity> result = new ArrayList<ProfileCity>();

            try {
                String queryUrl = "v2/user/profile/city?limit=10&offset=" + offset;
                if (!TextUtils.isEmpty(filter)) {
                    queryUrl += "&filter=" + Uri.encode(filter);
                }
                response = BaseWebService.getInstance().get(queryUrl);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        JSONObject jsonObject = new JSONObject(response.content);
                        // A body without "cities", or with an empty array, yields an empty result.
                        if (jsonObject.has("cities")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("cities");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject cityObject = jsonArray.getJSONObject(i);
                                    ProfileCity city = new ProfileCity();
                                    city.id = cityObject.getInt("id");
                                    city.name = cityObject.getString("name");
									// "added" is optional; when absent, the field keeps whatever
									// ProfileCity gives it.
									if (cityObject.has("added")) {
										city.added = cityObject.getInt("added");
									}
                                    result.add(city);
                                }
                            }
                        }
                        break;

                    // On 503 the activity is finished and MaintenanceActivity starts in a fresh
                    // task; the result stays empty.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    default:
                        // Any other status shows the response body if present, otherwise the
                        // generic request-error string.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileCity> result) {
            super.onPostExecute(result);
            // Skips all UI work if the fragment has been detached while the request ran.
            if (isAdded()) {
                showProgressDialog(false);
                pull_to_refresh_lounges_lv.onRefreshComplete();
                if (result != null && result.size() > 0) {
					// Appends instead of replacing, so paged results build on the rows already
					// shown.
					values.addAll(result);
					adapter.notifyDataSetChanged();
					lstSetting.setVisibility(View.VISIBLE);
				} else {
					// An empty first load or search hides the list; an empty later page keeps what
					// is shown.
					if (isFirstLoad) {
						lstSetting.setVisibility(View.GONE);
					}
				}
            }
        }
    }

    /**
     * Posts one city to the user's hunting locations. On success it flags that same ProfileCity
     * object as added, so its row loses the add button.
     */
    private class AddCityDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        ProfileCity city;
        public AddCityDoInBackground(ProfileCity favorite){
			this.city = favorite;
		}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == HttpURLConnection.HTTP_OK) {
					// city is the same object held in values, so setting added here is enough for
					// getView to hide its add area on the next redraw.
					city.added = 1;
					adapter.notifyDataSetChanged();
					if (values.size() == 0) {
						lstSetting.setVisibility(View.GONE);
					}
					// Records in preferences, under "hunt_city_change", that the hunting cities
					// were modified.
					PreferenceUtils.saveBoolean("hunt_city_change", true, mActivity);
                }
            }

        }

        public void getWebserviceDetails() {
            try {
                // The URL is built from the city's id, and the POST carries no body.
                String queryUrl = "v2/users/" + city.id + "/profiles/huntlocations/cities";
                response = BaseWebService.getInstance().post(queryUrl, null);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;

                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }


    /**
     * Binds each ProfileCity to a row with its name and an add area, which is shown only while the
     * city is not yet added.
     */
    public class ProfileCityAdapter extends ArrayAdapter<ProfileCity> {
		private final Context context;
		/**
		 * Starts as the fragment's own list. refill swaps in a copy, after which getCount and
		 * getView no longer see the fragment's later changes to values.
		 */
		private ArrayList<ProfileCity> values;

		public ProfileCityAdapter(Context context, ArrayList<ProfileCity> values) {
			// -1 as the resource id is never used for inflation, because getView inflates
			// param_add_city_row itself.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			// Counts from this class's list rather than the superclass's, so it follows refill.
			return values.size();
		}

		public void refill(ArrayList<ProfileCity> newData) {
			values = new ArrayList<ProfileCity>(newData);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse their ViewHolder, which avoids repeating the findViewById
			// lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.param_add_city_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlAdd = (RelativeLayout)convertView.findViewById(R.id.rl_add);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final ProfileCity obs = values.get(position);
			if (obs != null) {
				viewHolder.tvTitle.setText(obs.name);
				if (obs.added == 1) {
                    viewHolder.rlAdd.setVisibility(View.GONE);
                } else {
                    viewHolder.rlAdd.setVisibility(View.VISIBLE);
                    // The listener is set again on every bind because convertView may have been
                    // showing another city; obs is final so the click posts this row's city.
                    viewHolder.rlAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AddCityDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }

			}
			return convertView;
		}

		@Override
		public ProfileCity getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			if (position >= 0 && position < values.size()) {
				return values.get(position);
			} else {
				return null;
			}
		}

		class ViewHolder {
			TextView tvTitle;
            RelativeLayout rlAdd;
		}
	}
}
