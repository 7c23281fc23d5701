/*
 * Shows one switch per hunt type for the user's profile, in one of two lists picked by the "from"
 * argument, and keeps each switch in step with the server. onCreateView picks the list kind, binds
 * HuntTypeAdapter to the shared values list and starts GetHuntTypesInBackground, which parses the
 * answer, fills values and refreshes the adapter. Each switch change starts
 * PutHuntTypeInBackground for that row's HuntType. Only a 200 answer updates the row's added flag,
 * and the adapter refresh that follows redraws every row from those flags. Failed requests from
 * both tasks go through handleError.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

/**
 * The hunt types with a switch each: those the user practises ("from" 111) or likes ("from" 112).
 * Turning a switch adds the type to the profile or removes it.
 */
public class ProfileHuntTypeFragment extends ParamBaseFragment {

    /**
     * Set in onCreateView before either task can start; both tasks put it into their urls as the
     * list kind, so it must be set before any request.
     */
    private String kind;
    /**
     * Backing list shared by the adapter and the load task. The adapter is built on this same
     * instance, so clear, addAll and notifyDataSetChanged in onPostExecute are enough to redraw
     * the rows.
     */
    private ArrayList<HuntType> values = new ArrayList<>();
    private HuntTypeAdapter adapter;

    /**
     * One row: id goes into the change url, name is the row text, and added is the switch state as
     * last confirmed by the server.
     */
    static class HuntType {
        int id;
        String name;
        boolean added;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_hunt_type_layout, container, false);
        // With no arguments or no "from" key, the practised list is shown; any value other than
        // FROM_HUNT_LIKED also counts as practised.
        int from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_HUNT_PRACTISE)
                : NPConstants.FROM_HUNT_PRACTISE;
        boolean liked = from == NPConstants.FROM_HUNT_LIKED;
        kind = liked ? "liked" : "practised";

        setupMenuBar(rootView, 5);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        tvTitle.setText(liked ? R.string.profile_hunt_type_liked : R.string.profile_hunt_type_practised);
        ExpandableHeightListView lstHuntType = (ExpandableHeightListView) rootView.findViewById(R.id.lst_hunt_type);
        lstHuntType.setExpanded(true);
        adapter = new HuntTypeAdapter(mActivity, values);
        lstHuntType.setAdapter(adapter);

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);

        // With no connection the list stays empty and only a toast is shown; nothing retries the
        // load later.
        if (InternetConnection.isConnected(mActivity)) {
            new GetHuntTypesInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
        return rootView;
    }

    /**
     * Settings menu entries: each runs the base behaviour first, then opens its own screen over
     * the profile menu.
     */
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

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        openOverProfileMenu(new ParamFavoriteFragment());
    }

    /** Shows the server's message, or the generic error; on 503 opens the maintenance screen. */
    private void handleError(WebResponse response) {
        // 503 ends this activity and starts MaintenanceActivity as a new task with the old task
        // cleared, so the back key can't return here.
        if (response.code == 503) {
            mActivity.finish();
            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(response.content)) {
            showToast(response.content);
        } else {
            showToast(mActivity.getString(R.string.common_request_error));
        }
    }

    /**
     * Binds each HuntType to a param_switch_item row; rows are reused, so every getView call
     * resets the text, the switch state and the listener.
     */
    public class HuntTypeAdapter extends ArrayAdapter<HuntType> {
        private Context context;

        public HuntTypeAdapter(Context context, ArrayList<HuntType> values) {
            // The -1 resource id is never inflated, because getView below builds every row itself.
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.param_switch_item, parent, false);
            }
            final HuntType type = getItem(position);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.text);
            SwitchButton tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);
            tvTitle.setTypeface(helevita_regular);
            tvTitle.setText(type.name);
            // The listener is detached while the row shows the stored state.
            tbSwitch.setOnCheckedChangeListener(null);
            tbSwitch.setChecked(type.added);
            // Without the detach above, setChecked on a reused row would fire the listener of the
            // row it showed before and send a request for that other type.
            tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch already shows the new state; offline, notifyDataSetChanged
                    // redraws the row from type.added and so puts the switch back.
                    if (InternetConnection.isConnected(mActivity)) {
                        // The row's HuntType and the requested state go to the task; the added
                        // flag changes only after the server answers.
                        new PutHuntTypeInBackground(type, isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }

    /** GET v2/user/profile/hunttypes/{kind}: {"hunttypes": [{id, name, added}]}. */
    private class GetHuntTypesInBackground extends AsyncTask<Void, Void, ArrayList<HuntType>> {
        WebResponse response = new WebResponse();

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<HuntType> doInBackground(Void... params) {
            // The result starts empty, so a non-200 code, a missing "hunttypes" array or an
            // exception all end in an empty list, which still replaces values.
            ArrayList<HuntType> result = new ArrayList<>();
            try {
                response = BaseWebService.getInstance().get(getString(R.string.profile_hunttypes_url, kind));
                if (response.code == 200) {
                    JSONArray arr = new JSONObject(response.content).optJSONArray("hunttypes");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject js = arr.getJSONObject(i);
                        HuntType type = new HuntType();
                        // A row without id or name throws; the catch then keeps the rows parsed
                        // before it.
                        type.id = js.getInt("id");
                        type.name = js.getString("name");
                        // A missing "added" key reads as 0, so the type shows as not in the
                        // profile.
                        type.added = js.optInt("added") == 1;
                        result.add(type);
                    }
                } else {
                    handleError(response);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<HuntType> result) {
            // If the fragment has left the screen meanwhile, nothing is touched, not even the
            // progress dialog.
            if (isAdded()) {
                showProgressDialog(false);
                values.clear();
                values.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** POST (add) or DELETE (remove) v2/users/{id}/profiles/hunttypes/{kind}, without a body. */
    private class PutHuntTypeInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response = new WebResponse();
        HuntType type;
        boolean add;

        PutHuntTypeInBackground(HuntType type, boolean add) {
            this.type = type;
            this.add = add;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The url takes the type id and the list kind, in that order.
                String url = getString(R.string.users_hunttype_url, type.id, kind);
                response = add ? BaseWebService.getInstance().post(url, null) : BaseWebService.getInstance().delete(url);
                // Any code but 200 counts as a failure, NO_CONNECTION included.
                if (response.code != 200) {
                    handleError(response);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 answer moves added to the requested state; e.g. switching on with a
                // 500 answer leaves added false, and the refresh below turns the switch off again.
                if (response.code == 200) {
                    type.added = add;
                }
                // A failed change puts the switch back.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
