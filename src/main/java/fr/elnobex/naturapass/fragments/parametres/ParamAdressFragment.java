/*
 * Keeps an in-memory list of favourite addresses in step with AddressDB and draws it through an
 * adapter that holds its own copy. Local reads run in GetAddressFromLocal on the thread pool, both
 * from onResume and after the online cache sync reports completion. Each read replaces the shared
 * values list and calls showList, which refills the adapter and switches between the content and
 * empty panels. A delete goes through a confirmation dialog, then the server call, then the
 * database removal, and only then the in-memory list, so a row disappears only when the server
 * accepted the delete.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

/**
 * Manages the favourite addresses: lists them from AddressDB (refreshed from the server when
 * online), deletes one after a confirmation, and opens ParamCarteAddressFragment to add one.
 * Opened from the favourites tab, from the wall settings and from the map's address list; the
 * menu bar shows only inside the profile menu.
 */
public class ParamAdressFragment extends ParamBaseFragment {

    /**
     * Shared AddressDB instance, set in onCreateView before any task that reads or deletes through
     * it can start.
     */
    private AddressDB db;
    /**
     * Working list of the fragment: each local read clears and refills it, a successful delete
     * removes from it, and showList copies it into the adapter each time.
     */
    private ArrayList<AddressFavorite> values;
    private AddressAdapter adapter;
    /**
     * After showList exactly one of these is visible: rlContent when there are rows, rlNodata when
     * there are none. Both start hidden so neither shows before the first read finishes.
     */
    private RelativeLayout rlContent, rlNodata;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_adress_layout, container, false);
        db = AddressDB.getInstance();

        // The header holding the settings bar is shown only when the profile menu fragment is in
        // the fragment manager. Tab 4 is the current tab, so tapping the favourites tab again does
        // nothing.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("MyProfileListFragment") == null) {
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
        } else {
            setupMenuBar(rootView, 4);
        }

        TextView tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        ExpandableHeightListView lstAddress = (ExpandableHeightListView) rootView.findViewById(R.id.lst_address_favoris);
        rlContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        rlContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);
        lstAddress.setExpanded(true);

        // The adapter is built over this list, but refill later gives it a private copy, so
        // changes to values reach the screen only through showList.
        values = new ArrayList<>();
        adapter = new AddressAdapter(mActivity, values);
        lstAddress.setAdapter(adapter);

        rootView.findViewById(R.id.add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("from", NPConstants.FROM_PARAM);
                ParamCarteAddressFragment fg = new ParamCarteAddressFragment();
                fg.setArguments(args);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // The map screen is added over this one instead of replacing it, so this fragment
                // is not resumed when the user comes back. ParamBaseFragment's back-stack listener
                // calls onResume when that entry is popped, which reloads the list and picks up a
                // new address.
                ft.add(R.id.content_frame, fg, "ParamCarteAddressFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);

        // The local list shows at once (onResume); when online the cache sync runs and the list is
        // read again once it completes.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITEADDRESS,
                    new GetCacheDataInBackground.GetDataListener() {
                        @Override
                        public void onCompleted(int pubCount, int shapeCount) {
                            // The counts are not used; the sync has already written to AddressDB,
                            // so a fresh local read is enough.
                            new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // A failed sync leaves the list from the onResume read on screen.
                        @Override
                        public void onFailed(String content) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also shows an address just added on the map screen.
        new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showList() {
        adapter.refill(values);
        // Example: after the only address is deleted, values is empty, so rlContent is hidden and
        // rlNodata is shown.
        rlContent.setVisibility(values.size() > 0 ? View.VISIBLE : View.GONE);
        rlNodata.setVisibility(values.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // Pops back to the profile menu instead of adding another profile screen. The other tab
        // hooks below open their screens on top of that menu through openOverProfileMenu.
        mActivity.returnFragmentByName("MyProfileListFragment");
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        openOverProfileMenu(new ParamPublicationFragment());
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        openOverProfileMenu(new GeneralEmailFragment());
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        openOverProfileMenu(new GeneralSmartPhoneFragment());
    }

    public class AddressAdapter extends ArrayAdapter<AddressFavorite> {
        private Context context;
        private ArrayList<AddressFavorite> values;

        public AddressAdapter(Context context, ArrayList<AddressFavorite> values) {
            // The -1 layout resource is never used, because getView inflates its own rows.
            // getCount and getItem read this class's values field rather than the list given to
            // the superclass.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<AddressFavorite> newData) {
            // Copies newData, so later clear or add calls on the fragment's list do not change
            // what the ListView draws until the next refill.
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are reused and the holder caches their children. The icon is set only when
            // a row is first inflated because it is the same on every row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.carte_address_favorite_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.ivIcon.setImageResource(R.drawable.mur_st_ic_adresses);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final AddressFavorite address = values.get(position);
            if (address != null) {
                viewHolder.tvTitle.setText(address.title);
                // The listener is set again on every bind, so a reused row deletes the address it
                // now shows and not the one it was first made for.
                viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, R.string.param_delete_address,
                                R.string.param_delete_address_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Connectivity is checked when the user confirms, not when
                                        // the row is drawn. When offline nothing is sent and the
                                        // row stays.
                                        if (InternetConnection.isConnected(mActivity)) {
                                            new DeleteAddressDoInBackground(address).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        public AddressFavorite getItem(int position) {
            // Positions out of range return null instead of throwing. For example, with three
            // rows, position 3 or -1 gives null.
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }
    }

    private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>> {
        @Override
        protected ArrayList<AddressFavorite> doInBackground(Void... params) {
            // Runs on a worker thread. Views are touched only in onPostExecute, on the main
            // thread.
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<AddressFavorite> result) {
            // If the fragment has left its activity while the read ran, the result is dropped. A
            // null result is shown as an empty list.
            if (isAdded()) {
                values.clear();
                if (result != null) {
                    values.addAll(result);
                }
                showList();
            }
        }
    }

    /** Deletes the address on the server (DELETE v2/user/addresses/{id}), then locally. */
    private class DeleteAddressDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        AddressFavorite address;

        public DeleteAddressDoInBackground(AddressFavorite address) {
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse is set before the request, so onPostExecute has a response to
            // read even when the call throws before assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                response = BaseWebService.getInstance().delete(getString(R.string.user_addresses_url) + "/" + address.id);
                // On 200 the row is removed from AddressDB on the worker thread. On 503 this
                // activity finishes and MaintenanceActivity starts in a cleared task. Any other
                // code shows the server's message, or a generic error when the message is empty.
                switch (response.code) {
                    case 200:
                        db.delete(address.id);
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
                // Exceptions are only logged; the list stays as it was and onPostExecute still
                // closes the progress dialog.
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // The in-memory list changes only on 200, after the database delete, so the screen
                // and AddressDB agree.
                if (response.code == 200) {
                    values.remove(address);
                    showList();
                }
            }
        }
    }
}
