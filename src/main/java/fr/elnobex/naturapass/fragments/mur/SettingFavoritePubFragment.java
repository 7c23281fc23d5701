/*
 * Lists the user's favourite publications and lets them remove one. The list is loaded from the
 * local FavoriteDB on a background task right away. When a connection is available,
 * GetCacheDataInBackground refreshes the favourites cache and then reloads the list from the
 * database. A delete tap opens a confirmation dialog, then DeleteFavoriteDoInBackground sends a
 * DELETE to the server. Only after a 200 reply does it drop the item from the shared values list,
 * the adapter and the local database, so the server is changed before any local state.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SettingFavoritePubFragment extends BaseFragment {

    public final static String TAG = "ParamFavoritePubFragment";

    private String from = "";
    private FavoriteDB db;

    private PublicationFavoriteAdapter adapter;
    private ArrayList<PublicationFavorite> values;

    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;

    public SettingFavoritePubFragment() {
        super();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mur_favorite_pub_layout, container, false);

        // The database singleton is kept in a field because both background tasks read or delete
        // through it after this method returns.
        this.db = FavoriteDB.getInstance();

        if (getArguments() != null) {
            from = getArguments().getString("from");
        }

        setupMenuBar(rootView, 3);

        //initialize
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_pub_favoris);

        //set styles
        setupViews(rootView, true);

        // The adapter gets this list but replaces its own copy on each refill, so every change to
        // values is followed by refill to reach the screen.
        values = new ArrayList<>();
        adapter = new PublicationFavoriteAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);

        // The local load runs first so cached favourites show at once, even offline; when
        // connected, a second load after the cache refresh replaces them with the updated rows.
        new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (ConnectivityUtils.isConnected(mActivity))
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int pubCount, int shapeCount) {
                    new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String message) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Passes the back-stack size minus two to returnToLevel; with three entries on the stack
        // that is level 1.
        returnToLevel(count - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The same level return happens before FilterFragment is added, so the filter screen is
        // pushed onto the reduced stack.
        returnToLevel(count - 2);

        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Removes one favourite on the server and, only if the server answers 200, from the list and
     * the local database.
     */
    private class DeleteFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {

        PublicationFavorite favorite;
        WebResponse response;

        public DeleteFavoriteDoInBackground(PublicationFavorite favorite) {
            this.favorite = favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh response is made before each run, so onPostExecute never sees a code from an
            // earlier deletion.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work once the fragment is detached; the progress dialog is then left as
            // it is.
            if (isAdded()) {

                if (response.code == 200) {
                    values.remove(favorite);
                    adapter.refill(values);

                    // An empty list is hidden, matching what GetFavoriteFromLocal does when the
                    // database returns no rows.
                    if (values.size() == 0)
                        lstSetting.setVisibility(View.GONE);

                    // The local row goes only after the server confirmed, so a failed request
                    // leaves the item both on screen and in the database.
                    db.delete(favorite.id);
                }
                showProgressDialog(false);

            }
        }

        public void getWebserviceDetails() {
            try {

                String queryUrl = "v2/publications/" + favorite.id + "/favorite";

                //remove the publication from the favorites
                response = BaseWebService.getInstance().delete(queryUrl);

                // A 503 ends the current activity and opens MaintenanceActivity as a new task on
                // its own, clearing the old stack; any other non-200 code shows the server's
                // message, or a generic error when the body is empty.
                switch (response.code) {
                    case 503:
                        mActivity.finish();

                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                        break;
                }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Reads all stored favourites off the main thread and replaces the list contents with them.
     */
    private class GetFavoriteFromLocal extends AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {

        public GetFavoriteFromLocal() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<PublicationFavorite> doInBackground(Void... params) {
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<PublicationFavorite> result) {
            super.onPostExecute(result);

            if (isAdded()) {

                // The dialog is hidden before the result check, so it closes on an empty or null
                // result as well.
                showProgressDialog(false);

                if (result != null && result.size() > 0) {
                    //add data list to local list
                    values.clear();
                    values.addAll(result);
                    adapter.refill(values);

                    lstSetting.setVisibility(View.VISIBLE);
                } else
                    lstSetting.setVisibility(View.GONE);

            }
        }
    }

    class ViewHolder {
        public ImageView ivIcon;
        public TextView tvTitle;
        public RelativeLayout rlDelete;
    }

    /**
     * Keeps its own list reference, and getCount and getItem read it instead of the base
     * ArrayAdapter storage, so refill is the only way new data reaches the rows.
     */
    public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite> {
        private Context context;
        private ArrayList<PublicationFavorite> values;

        public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<PublicationFavorite> newData) {
            // Copies newData, so later changes to the fragment's values list show only after the
            // next refill.
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {

            // The child views in each row.
            ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.mur_pub_favoris_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) rowView.findViewById(R.id.rl_delete);
                rowView.setTag(viewHolder);
            } else {
                // Get holder back...much faster than inflate
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // The final copy is what the delete listener captures; the listener is set again on
            // every bind, so a recycled row deletes the item it now shows.
            final PublicationFavorite obs = values.get(position);
            if (obs != null) {
                // Names are parsed as HTML, so markup and entities in a favourite's name render as
                // styled text.
                viewHolder.tvTitle.setText(Html.fromHtml(obs.name));
                viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, R.string.delete_publication_favoris, R.string.delete_publication_favoris_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Connectivity is checked at the moment the user confirms, not
                                // when the row is drawn; with no network only a toast is shown.
                                if (InternetConnection.isConnected(mActivity)) {
                                    new DeleteFavoriteDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else
                                    showToastNoNetwork();
                            }
                        });
                    }
                });
            }

            return rowView;
        }

        @Override
        public PublicationFavorite getItem(int position) {
            // Out-of-range positions, for example -1 or values.size(), return null instead of
            // throwing.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            return null;
        }

    }

}
