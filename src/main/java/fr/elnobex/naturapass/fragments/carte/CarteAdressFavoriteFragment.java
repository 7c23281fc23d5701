/*
 * Lists the user's favourite addresses from AddressDB, reloading them on a background thread each
 * time the fragment resumes. It shows either the list or an empty-state panel. When opened to
 * select an address, tapping a row passes its coordinates to the hosting activity and goes back.
 * The "from" argument tints the back bar, the guide link and the row icons to match the calling
 * screen, and the guide's clickable phrase opens ParamAdressFragment on top. The mur and filter
 * callbacks unwind the back stack before they act.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAdressFragment;
import fr.jaldalia.widget.ClickableTextView;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

public class CarteAdressFavoriteFragment extends BaseFragment {

    public static final String TAG = "CarteAdressFavoriteFragment";
    private ExpandableHeightListView lstSetting;
    private ArrayList<AddressFavorite> settings;
    private SettingAdressAdapter settingAdapter;
    private RelativeLayout rlContent , rlNodata;
    private TextView tvTitle;
    private ClickableTextView manage_address_guide;
    private AddressDB db;
    /**
     * The phrase in the guide text that is paired with manageLink and passed to
     * setTextWithClickableWords.
     */
    private final String CLICKABLE_TEXT = "cliquant ici";
    /**
     * Stays true only when the fragment has no arguments; once arguments exist, a missing flag
     * reads as false through the getBoolean default.
     */
    private boolean isSelectAddress = true;
    /**
     * Chooses the toolbar colour and the row icon. Values other than FROM_MUR, FROM_GROUP_MAP, FROM_CHASSE_MAP and FROM_MAP_LIVE,
     * including the getInt default of 0, use the map colours.
     */
    private int from = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.carte_address_favorite_fragment, container, false);
        // Without arguments both field defaults stay in place: selection is on and map colours are
        // used.
        if(getArguments() != null)  {
            isSelectAddress = getArguments().getBoolean("isSelectAddress",false);
            from = getArguments().getInt("from");
        }
        db = AddressDB.getInstance();
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_address_favoris);
        this.rlContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
        this.rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        manage_address_guide = (ClickableTextView) rootView.findViewById(R.id.manage_address_guide);



        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_previous);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        int backgroundToolbarColor;

        // toolbar colour depends on the screen this fragment was opened from
        switch (from) {
            case NPConstants.FROM_MUR:
                backgroundToolbarColor = ContextCompat.getColor(mActivity, R.color.mur_actionbar_background);
                break;
            case NPConstants.FROM_GROUP_MAP:
                backgroundToolbarColor = ContextCompat.getColor(mActivity, R.color.group_actionbar);
                break;
            case NPConstants.FROM_CHASSE_MAP:
                backgroundToolbarColor = ContextCompat.getColor(mActivity, R.color.chasse_actionbar);
                break;
            case NPConstants.FROM_MAP_LIVE:
                backgroundToolbarColor = ContextCompat.getColor(mActivity, R.color.map_live_actionbar);
                break;
            default:
                backgroundToolbarColor = ContextCompat.getColor(mActivity, R.color.map_actionbar);
                break;
        }

        btnBack.setBackgroundColor(backgroundToolbarColor);

        lstSetting.setExpanded(false);

        // Both panels stay hidden until GetAddressFromLocal decides which one to show.
        rlContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        setupViews(rootView, true);

        settings = new ArrayList<>();
        // The adapter shows its own copy of the list, which refill replaces, so edits to settings
        // appear only after the next refill.
        settingAdapter = new SettingAdressAdapter(mActivity, settings);
        lstSetting.setAdapter(settingAdapter);
        tvTitle.setTypeface(helevita_bold);

        // The click listener is set only in select mode, so otherwise tapping a row does nothing.
        if(isSelectAddress) {
            lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AddressFavorite addressFavorite = settingAdapter.getItem(position);
                    // getItem returns null for an out-of-range position, which makes a stray tap a
                    // no-op.
                    if (addressFavorite != null) {
                        mActivity.setFavoriteAddress(addressFavorite.latitude, addressFavorite.longitude);
                        onBackPress();
                    }
                }
            });
        }

        List<ClickableTextView.ClickableWord> listOfClickables;
        listOfClickables = new ArrayList<>();

        ClickableTextView.NoUnderlineClickableSpan manageLink = new ClickableTextView.NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                // add rather than replace keeps this fragment underneath, and the "from" argument
                // tells ParamAdressFragment that it was opened from here.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ParamAdressFragment frag = new ParamAdressFragment();
                Bundle args = new Bundle();
                args.putString("from", TAG);
                frag.setArguments(args);
                ft.addToBackStack("ParamAdressFragment");
                ft.add(R.id.content_frame, frag, "ParamAdressFragment").commit();
            }
        };

        // The link takes the same colour as the back bar, so it also follows "from".
        manageLink.setColor(backgroundToolbarColor);
        ClickableTextView.ClickableWord manageAddressClickable = new ClickableTextView.ClickableWord(CLICKABLE_TEXT, manageLink);
        listOfClickables.add(manageAddressClickable);
        manage_address_guide.setTextWithClickableWords(getString(R.string.manage_address_guide), listOfClickables);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, and the thread pool lets it run alongside other AsyncTasks instead
        // of queuing on the serial executor.
        new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the database query starts.
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<AddressFavorite> doInBackground(Void... params) {
            // Runs off the UI thread, so the AddressDB read does not block the screen.
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<AddressFavorite> result) {
            super.onPostExecute(result);
            // Once the fragment is detached, the views are left alone and the dialog is not
            // dismissed here.
            if (isAdded()) {
                // A null or empty result shows the no-data panel instead of the list.
                if (result != null && result.size() > 0) {
                    settings.clear();
                    settings.addAll(result);
                    settingAdapter.refill(settings);

                    rlContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);
                } else {
                    rlContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }

                showProgressDialog(false);
            }
        }
    }


    /**
     * getCount, getItem and getView all read values, so what the list shows is this field and not
     * the list handed to ArrayAdapter.
     */
    public class SettingAdressAdapter extends ArrayAdapter<AddressFavorite> {
        private Context context;
        private ArrayList<AddressFavorite> values;

        public SettingAdressAdapter(Context context, ArrayList<AddressFavorite> values) {
            // The -1 layout id is never inflated, because getView inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return this.values.size();
        }

        public void refill(ArrayList<AddressFavorite> newData) {
            // Copies the data, so later changes to the caller's list do not reach the adapter.
            this.values = new ArrayList<>(newData);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated only when no recycled view exists, and recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.carte_address_favorite_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            AddressFavorite address = this.values.get(position);
            if (address != null) {
                int resouceIcon ;
                // Uses the same "from" mapping as the toolbar colour, with the map icon as the
                // fallback.
                switch (from) {
                    case NPConstants.FROM_MUR:
                        resouceIcon = R.drawable.mur_st_ic_adresses;
                        break;
                    case NPConstants.FROM_GROUP_MAP:
                        resouceIcon = R.drawable.group_ic_map_home_address;
                        break;
                    case NPConstants.FROM_CHASSE_MAP:
                        resouceIcon = R.drawable.chasses_ic_map_home_address;
                        break;
                    case NPConstants.FROM_MAP_LIVE:
                        resouceIcon = R.drawable.live_ic_map_home_address;
                        break;
                    default:
                        resouceIcon = R.drawable.ic_map_home_address;
                        break;
                }
                viewHolder.ivIcon.setImageResource(resouceIcon);
                viewHolder.tvTitle.setText(address.title);
            }

            return convertView;
        }

        @Override
        public AddressFavorite getItem(int position) {
            return position >= 0 && position < this.values.size() ? this.values.get(position) : null;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }

    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        // Passes the back stack entry count minus two, so 4 entries give level 2.
        returnToLevel(fragmentCount - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        returnToLevel(fragmentCount - 2);

        // After unwinding, FilterFragment is added over content_frame with its own back stack
        // entry, so pressing back removes it.
        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
