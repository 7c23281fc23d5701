/*
 * Lists the user's favorite publications in a settings screen and lets each one be removed. The
 * list is first filled from the local FavoriteDB on a background task; when the device is online,
 * GetCacheDataInBackground refreshes the FAVORITE cache and the list is read from the database
 * again on completion. Deleting asks for confirmation, sends a DELETE to the web service and, on a
 * 200 response, drops the item from the shown list and the database. The menu callbacks first pop
 * back through mActivity, then add the chosen fragment on top. Both tasks share values, adapter,
 * db and lstSetting, and touch them only in onPostExecute on the UI thread.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class ParamFavoritePubFragment extends ParamBaseFragment {

    public static final String TAG = ParamFavoritePubFragment.class.getSimpleName();

    private ExpandableHeightListView lstSetting;
    private TextView tvTitle;

    private ArrayList<PublicationFavorite> values;
    private FavoriteDB db;
    private PublicationFavoriteAdapter adapter;

    /**
     * Starts empty but becomes null when the arguments bundle has no "from" key, hence the null
     * check below.
     */
    private String from = "";

    public ParamFavoritePubFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_favorite_pub_layout, container, false);
        db = FavoriteDB.getInstance();

        if (getArguments() != null) {
            from = getArguments().getString("from");
        }
        // Opened from CarteAdressFavoriteFragment (case-insensitive match), the screen drops its
        // header; otherwise it gets the settings menu bar.
        if (from != null && from.equalsIgnoreCase("CarteAdressFavoriteFragment")) {
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
        } else {
            setupMenuBar(rootView, 4);
        }

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_pub_favoris);

        setupViews(rootView, true);

        // The adapter receives this very list object; its first refill swaps in a copy, so from
        // then on the two lists are separate.
        values = new ArrayList<>();
        adapter = new PublicationFavoriteAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);

        // The local read runs straight away so stored favorites show without waiting for the
        // network; after a cache refresh the same read runs again. A failed refresh does nothing,
        // so the first local result stays on screen.
        new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE,
                    new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onFailed(String error) {

                }

                @Override
                public void onCompleted(int responseCode, int status) {
                    new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Menu

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Unlike the Mur callback, this one pushes FilterFragment with add rather than replace, so
        // the fragment underneath stays alive in content_frame.
        mActivity.returnToLevel(2);
        // ajout du fragment correspondant a l'item du menu
        Fragment fragment = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        mActivity.returnFragmentByName("MyProfileListFragment");
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        // Pops back to the profile list before pushing the publication settings; the other
        // profile-level callbacks follow the same pattern.
        mActivity.returnFragmentByName("MyProfileListFragment");
        // ajout du fragment correspondant a l'item du menu
        Fragment fragment = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment newFragment = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, newFragment, "GeneralEmailFragment");
        // This transaction is put on the back stack under its tag name, while the filter and
        // publication ones use a null name.
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment newFragment = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, newFragment, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    /**
     * Classe adapteur
     */
    public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite> {

        /**
         * Holds the row's child views so a recycled row skips the findViewById lookups; it is
         * stored with setTag and read back with getTag.
         */
        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }

        private Context context;
        private ArrayList<PublicationFavorite> values;

        public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values) {
            // The resource id -1 is never used for inflation, because getView inflates
            // param_pub_favoris_row itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // getCount and getItem both read this class's values field, which refill replaces;
            // ArrayAdapter's own list still points to the list given to the constructor.
            return values.size();
        }

        public void refill(ArrayList<PublicationFavorite> newData) {
            // Copying means a later clear() or remove() on the fragment's list leaves the rows
            // unchanged until refill is called again.
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_pub_favoris_row, parent, false);

                // Improve performance
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Populate view with datas
            final PublicationFavorite favorite = values.get(position);
            // A null entry leaves the row as it was inflated or recycled.
            if (favorite != null) {
                // The name is parsed as HTML, so markup and entities in it show as formatted text.
                viewHolder.tvTitle.setText(Html.fromHtml(favorite.name));
                // The listener is set again on every bind, so a recycled row always deletes the
                // favorite it shows at the moment.
                viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, R.string.delete_publication_favoris,
                                R.string.delete_publication_favoris_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface plpDialog, int plpWhich) {
                                        // Connectivity is checked only after the user confirms,
                                        // not when the delete button is pressed.
                                        if (InternetConnection.isConnected(mActivity)) {
                                            new DeleteFavoriteDoInBackground(favorite)
                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            showToastNoNetwork();
                                        }
                                    }
                                });
                    }
                });
            }
            return convertView;
        }

        @Override
        public PublicationFavorite getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            return null;
        }
    }

    private class DeleteFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;

        PublicationFavorite favorite;

        public DeleteFavoriteDoInBackground(PublicationFavorite favorite) {
            this.favorite = favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh response is set before the request, so onPostExecute never reads a null
            // object even if the web call throws.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... plpVoid) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void plvVoid) {
            // The fragment may have been detached while the request ran, so views and the list are
            // touched only while it is still added.
            if (isAdded()) {
                switch (response.code) {
                    case 200:
                        // The item is removed from the fragment's list and then copied into the
                        // adapter again; an empty result hides the list, and the local row is
                        // deleted by id afterwards.
                        values.remove(favorite);
                        adapter.refill(values);
                        if (values.size() == 0) {
                            lstSetting.setVisibility(View.GONE);
                        }
                        db.delete(favorite.id);
                        break;
                }
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // For a favorite with id 42 the path is "v2/publications/42/favorite".
                String method = "v2/publications/" + favorite.id + "/favorite";
                response = BaseWebService.getInstance().delete(method);

                switch (response.code) {
                    case 200:

                        break;

                    // A 503 response ends the current activity and starts MaintenanceActivity in a
                    // new task, with the old task cleared.
                    case 503:
                        mActivity.finish();
                        Intent mainIntent = new Intent(mActivity, MaintenanceActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                        break;

                    // Any other code shows the server's message as a toast, or the generic request
                    // error when the content is empty.
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Reads every stored favorite off the UI thread and shows them, with a progress dialog while
     * the read runs.
     */
    private class GetFavoriteFromLocal extends AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {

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
                showProgressDialog(false);
                // When the result is null or empty, only the list view is hidden; the values list
                // keeps what it held before.
                if (result != null && result.size() > 0) {
                    // The fragment's list is cleared and refilled in place, then copied into the
                    // adapter, so the delete task later removes items from the current data.
                    values.clear();
                    values.addAll(result);
                    adapter.refill(values);
                    lstSetting.setVisibility(View.VISIBLE);
                } else {
                    lstSetting.setVisibility(View.GONE);
                }
            }
        }
    }
}
