/*
 * Shows one saved publication favorite as a set of editable rows: legend, color, observation
 * category with its card fields, and sharing. The favorite is loaded from FavoriteDB by the id in
 * the arguments or saved state. If it is missing locally and the device is online, the favorite
 * cache is refreshed in the background and the lookup is retried; otherwise the screen closes.
 * displayData fills every row once and copies legend, color and share into the application's
 * Publications object. onResume reads and clears boolean preference flags to redraw single rows.
 * Each row click, and the save button, opens another fragment on top, passing the same
 * publicationFavorite object and the origin code.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared state is publicationFavorite, which every row editor receives by reference, plus
 * listCard and adapter. displayData and the onResume observation branch both fill listCard; the
 * card-field screens then read it.
 */
public class EditFavorisFragment extends BaseFragment implements View.OnClickListener {
    public static final String NAME = "EditFavorisFragment";
    private ColorDB colorDB;
    private GroupDB groupDB;
    private HuntDB huntDB;
    private ImageView imgArrowObservation;
    private LinearLayout llMainLayout;
    /**
     * This stays null until FavoriteDB or the background cache refresh supplies it. checkExisted
     * and loadReceivers change it in place, so later reads see filtered groups and hunts and the
     * category's receivers.
     */
    private PublicationFavorite publicationFavorite;
    private ExpandableHeightListView ll_fiche_value;
    private RelativeLayout btnBack, btnCancel;
    private RelativeLayout btnSuivant;
    private RelativeLayout rl_legender, rl_couleur, rl_precisions, rl_fiche, rl_partage;
    private TextView tvCouleur, tvLegender, tvPrecisions, tvFiche, tvPartage, tvTitle, txt_legende_value,
            txt_precisions_value, txt_partage_value;
    private View vColor;
    private FavoriteDB db;
    /**
     * Holds the card fields of the favorite's card, with values copied from its attachments. The
     * field stays null until a favorite with a non-empty category_tree is displayed. Item clicks
     * and the card editor index into this list by adapter position.
     */
    private ArrayList<ObservationCardDetail> listCard;
    /**
     * Stays -1 until a favorite with a category tree is displayed; afterwards it mirrors
     * publicationFavorite.card_id.
     */
    private int cardId = -1;
    /**
     * In the normal case this comes from the "favorite" argument. It is 0 when the arguments lack
     * that key, and -1 only when there are no arguments at all.
     */
    private int favoriteId;
    /**
     * In displayData a new adapter is created on every call. onResume creates one only if none
     * exists and otherwise refills it.
     */
    private FicheAdapter adapter;
    /**
     * This value is passed unchanged to every fragment opened from here and to the cancel alert.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * The keys "from" and "favorite" written here are the same ones read back in onCreate and
     * written by onSaveInstanceState.
     */
    public static EditFavorisFragment getInstance(int favorite, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putInt("favorite", favorite);

        EditFavorisFragment fragment = new EditFavorisFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so a re-created fragment reopens the
        // favorite it last showed. With no saved state and no arguments, the id becomes -1 and the
        // origin falls back to FROM_MUR.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            favoriteId = savedInstanceState.getInt("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            favoriteId = getArguments() != null ? getArguments().getInt("favorite") : -1;
        }
        db = FavoriteDB.getInstance();
        colorDB = ColorDB.getInstance();
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();
        // The lookup may return null. In that case onCreateView starts a cache refresh instead of
        // calling displayData.
        publicationFavorite = db.get(favoriteId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are saved so that onCreate can reload the same favorite from FavoriteDB
        // after the fragment is re-created.
        outState.putInt("from", from);
        outState.putInt("favorite", favoriteId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each flag is removed as soon as it is read, so its redraw runs once per change. Only the
        // rows whose flag is set are touched; the others keep what displayData drew.
        if (PreferenceUtils.getBoolean("fav_legende_change", false, mActivity)) {
            PreferenceUtils.remove("fav_legende_change", mActivity);
            // Legender
            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }
        if (PreferenceUtils.getBoolean("fav_color_change", false, mActivity)) {
            PreferenceUtils.remove("fav_color_change", mActivity);
            // Color
            ColorItem color = colorDB.get(publicationFavorite.color);
            if (color != null) {
                // The stored color has a "#" prepended, so it must be hex digits that
                // Color.parseColor accepts. For example "00FF00" becomes "#00FF00"; any other text
                // makes parseColor throw.
                vColor.setBackgroundColor(Color.parseColor("#" + color.color));
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            } else {
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }

        if (PreferenceUtils.getBoolean("fav_partage_change", false, mActivity)) {
            PreferenceUtils.remove("fav_partage_change", mActivity);
            // The whole share line is rebuilt from the favorite's current share, shareUsers,
            // groups and hunts, not just the part that changed.
            displayShareValue();
        }
        // The observation flag redraws the category text and rebuilds the card fields from
        // scratch. It follows the same attachment-to-field mapping as displayData.
        if (PreferenceUtils.getBoolean("fav_observation_change", false, mActivity)) {
            PreferenceUtils.remove("fav_observation_change", mActivity);

            // The arrow and both card rows are hidden first. They reappear only when a card id is
            // set and its field list is non-empty.
            if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                txt_precisions_value.setText(publicationFavorite.category_tree);
                txt_precisions_value.setVisibility(View.VISIBLE);

                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                imgArrowObservation.setVisibility(View.GONE);
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);

                // When card_id is 0 or negative, the card rows stay hidden and listCard keeps
                // whatever it held before.
                if (publicationFavorite.card_id > 0) {
                    cardId = publicationFavorite.card_id;
                    // A specific flag of 1 selects the "specific_card" file and ignores cardId.
                    // Any other value looks the id up in the "cards" file.
                    listCard = getItems(publicationFavorite.specific == 1, cardId);

                    String strAttachments = publicationFavorite.attachments;
                    if (!TextUtils.isEmpty(strAttachments)) {
                        try {
                            // A malformed attachments string throws here. The exception is caught
                            // below and logged, and the card list is still shown with whatever
                            // values were set before the failure.
                            JSONArray arrayAttachments = new JSONArray(strAttachments);
                            if (arrayAttachments != null && arrayAttachments.length() > 0) {
                                // only the first attachment matching a card label is applied
                                items:
                                for (ObservationCardDetail item : listCard) {
                                    for (int i = 0; i < arrayAttachments.length(); i++) {
                                        JSONObject object = arrayAttachments.getJSONObject(i);
                                        if (!object.has("label")) {
                                            continue;
                                        }
                                        String name = object.getString("label");
                                        if (item.name.equalsIgnoreCase(name)) {
                                            // The field type decides how the attachment's text is
                                            // parsed. Type 10 becomes an int, 11 a double, and 20,
                                            // 21 and 22 become millisecond longs. Types 30, 31,
                                            // 32, 40 and 50 accept a "values" array, and every
                                            // other type takes "value" as plain text.
                                            switch (item.type) {
                                                case 10:
                                                    if (object.has("value")) {
                                                        String value = object.getString("value");
                                                        try {
                                                            // A value that does not parse as an int leaves
                                                            // valueInt unchanged rather than failing the whole
                                                            // loop.
                                                            item.valueInt = Integer.parseInt(value);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                    }
                                                    continue items;

                                                case 11:
                                                    if (object.has("value")) {
                                                        String value = object.getString("value");
                                                        try {
                                                            item.valueReal = Double.parseDouble(value);
                                                        } catch (NumberFormatException e) {

                                                        }
                                                    }
                                                    continue items;

                                                case 20:
                                                    if (object.has("value")) {
                                                        String date = object.getString("value");
                                                        // The date text must match "dd/MM/yyyy". Unlike
                                                        // cases 21 and 22, there is no empty check before
                                                        // the conversion.
                                                        item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", date);
                                                    }
                                                    continue items;
                                                case 21:
                                                    if (object.has("value")) {
                                                        String value = object.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            // An empty string is skipped, so valueLong keeps its
                                                            // previous value.
                                                            item.valueLong = DateUtils.getHourInMillis(value);
                                                        }
                                                    }
                                                    continue items;
                                                case 22:
                                                    if (object.has("value")) {
                                                        String date = object.getString("value");
                                                        if (!TextUtils.isEmpty(date)) {
                                                            item.valueLong = DateUtils.dateTimeStringToLong(
                                                                    "dd/MM/yyyy HH:mm",
                                                                    date);
                                                        }
                                                    }
                                                    continue items;

                                                // When a "values" array is present, its entries are
                                                // joined with commas and appended to whatever
                                                // valueText already holds. For example, an empty
                                                // valueText with values ["a","b","c"] ends as
                                                // "a,b,c".
                                                case 30:
                                                case 31:
                                                case 32:
                                                case 40:
                                                case 50:
                                                    if (object.has("values")) {
                                                        JSONArray arrValueType = object.getJSONArray("values");
                                                        int size = arrValueType.length();
                                                        for (int y = 0; y < size; y++) {
                                                            item.valueText += arrValueType.getString(y);
                                                            if (y < size - 1) {
                                                                item.valueText += ",";
                                                            }
                                                        }
                                                    } else if (object.has("value")) {
                                                        // A single "value" replaces valueText instead of
                                                        // appending, unlike the array branch above.
                                                        item.valueText = object.getString("value");
                                                    }
                                                    continue items;
                                                default:
                                                    if (object.has("value")) {
                                                        item.valueText = object.getString("value");
                                                    }
                                                    continue items;

                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.d(getClass().getName(), "", ex);
                        }

                        // Card rows appear only for a non-empty field list. The adapter is built
                        // once and afterwards refilled, so the list view keeps the same adapter
                        // across redraws.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }

                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no attachments, the fields are shown with the values the card data
                        // itself carries.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }
                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                // An empty category tree brings back the arrow and the empty-row background. The
                // card rows keep their current visibility.
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }

        // Redraws the card fields from the current listCard as it stands, without re-reading the
        // favorite's attachments. It creates the adapter if none exists yet.
        if (PreferenceUtils.getBoolean("fav_card_change", false, mActivity)) {
            PreferenceUtils.remove("fav_card_change", mActivity);
            if (adapter == null) {
                adapter = new FicheAdapter(mActivity, listCard);
                ll_fiche_value.setAdapter(adapter);
            } else {
                adapter.refill(listCard);
            }
        }

    }

    /**
     * Renders each card field as one line built from the fav_obs string with the field's name and
     * formatted value. Fields with no value get the card_empty background. The adapter uses its
     * own values list for count, item and view, not the list held by ArrayAdapter.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
        private Context context;
        private ArrayList<ObservationCardDetail> values;

        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> values) {
            // The layout id is -1 because getView always inflates publication_favoris_item itself
            // and never uses ArrayAdapter's default views.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * A copy of newData is stored. Adding or removing entries in the caller's list does not
         * reach the adapter until the next refill, but changes to the shared item objects still
         * show.
         */
        public void refill(ArrayList<ObservationCardDetail> newData) {
            this.values = new ArrayList<ObservationCardDetail>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // The view holder is created once per inflated row and stored as the view's tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.publication_favoris_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) convertView.findViewById(R.id.txt_card);
                viewHolder.line = convertView.findViewById(R.id.line);
                viewHolder.content.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ObservationCardDetail card = values.get(position);
            if (card != null) {
                // The divider line is hidden only on the last row, so the list has no trailing
                // separator.
                if (position == getCount() - 1) {
                    viewHolder.line.setVisibility(View.GONE);
                } else {
                    viewHolder.line.setVisibility(View.VISIBLE);
                }
                String value = "";
                // Numeric and date types show an empty value when they are 0 or negative. A field
                // with valueInt 0 therefore renders as "" and gets the card_empty background,
                // exactly like an unset field.
                switch (card.type) {
                    case 10:
                        if (card.valueInt > 0) {
                            value = String.valueOf(card.valueInt);
                        }
                        break;

                    case 11:
                        if (card.valueReal > 0) {
                            value = String.valueOf(card.valueReal);
                        }
                        break;

                    case 20:
                        if (card.valueLong > 0) {
                            value = DateUtils.longToStringDateTime("dd/MM/yyyy", card.valueLong);
                        }
                        break;
                    case 21:
                        if (card.valueLong > 0) {
                            value = DateUtils.getHour(card.valueLong);
                        }
                        break;
                    case 22:
                        if (card.valueLong > 0) {
                            value = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", card.valueLong);
                        }
                        break;
                    default:
                        // Every other type shows valueText as is. A null or empty valueText counts
                        // as empty for the background choice below.
                        value = card.valueText;
                        break;
                }

                // The name and value are inserted into the format string before Html.fromHtml
                // parses it. Any markup characters inside either one are therefore interpreted as
                // HTML.
                Spanned sp = Html.fromHtml(mActivity.getString(R.string.fav_obs, card.name, value));
                viewHolder.content.setText(sp);
                if (TextUtils.isEmpty(value)) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
                } else {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                }
            }
            return convertView;
        }

        @Override
        public ObservationCardDetail getItem(int position) {
            // Positions outside the list return null instead of throwing.
            return (position >= 0 && position < values.size()) ? values.get(position) : null;
        }

        class ViewHolder {
            TextView content;
            View line;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.edit_favoris_layout, container, false);

        tvLegender = (TextView) rootView.findViewById(R.id.txt_legende);
        tvCouleur = (TextView) rootView.findViewById(R.id.txt_color);
        tvPrecisions = (TextView) rootView.findViewById(R.id.txt_precisions);
        tvFiche = (TextView) rootView.findViewById(R.id.txt_fiche);
        tvPartage = (TextView) rootView.findViewById(R.id.txt_partage);
        // value for texts
        txt_legende_value = (TextView) rootView.findViewById(R.id.txt_legende_value);
        txt_precisions_value = (TextView) rootView.findViewById(R.id.txt_precisions_value);

        txt_partage_value = (TextView) rootView.findViewById(R.id.txt_partage_value);
        // RelativeLayout
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_enregister);
        rl_legender = (RelativeLayout) rootView.findViewById(R.id.rl_legende);
        rl_couleur = (RelativeLayout) rootView.findViewById(R.id.rl_color);
        rl_fiche = (RelativeLayout) rootView.findViewById(R.id.rl_fiche);
        rl_partage = (RelativeLayout) rootView.findViewById(R.id.rl_partage);
        rl_precisions = (RelativeLayout) rootView.findViewById(R.id.rl_precisions);
        // View
        vColor = rootView.findViewById(R.id.txt_color_value);
        // ListView
        ll_fiche_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_fiche_value);
        // TextView
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        // RelativeLayout
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        // ImageView
        imgArrowObservation = (ImageView) rootView.findViewById(R.id.arrow_precision);

        llMainLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_layout);

        // The main layout stays hidden until displayData finishes. On the failure paths the screen
        // closes without ever showing it.
        llMainLayout.setVisibility(View.GONE);
        ll_fiche_value.setExpanded(true);

        // The precisions row is not registered here. displayData registers it only when the
        // category tree is empty, so a favorite that already has a category cannot reopen the
        // category chooser from this row.
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        rl_legender.setOnClickListener(this);
        rl_couleur.setOnClickListener(this);
        rl_fiche.setOnClickListener(this);
        rl_partage.setOnClickListener(this);

        ll_fiche_value.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listCard.get(position) must line up with the adapter's rows. This holds because
                // the adapter is always built or refilled from listCard.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("EditCardFragment");
                ft.add(R.id.content_frame, EditCardFragment.getInstance(publicationFavorite, listCard.get(position),
                        from), "EditCardFragment").commit();
            }
        });

        setupViews(rootView, true);

        tvLegender.setTypeface(helevita_bold);
        tvCouleur.setTypeface(helevita_bold);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        tvPartage.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);

        // When the favorite is not in the local database, a connected device refreshes the
        // favorite cache and retries the lookup. An offline device shows a toast and goes back.
        if (publicationFavorite != null) {
            displayData();
        } else {
            if (ConnectivityUtils.isConnected(mActivity)) {
                showProgressDialog(true);
                // Running on THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
                // instead of waiting in the default serial queue.
                new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE,
                        new GetCacheDataInBackground.GetDataListener() {

                            @Override
                            public void onCompleted(int pubCount, int shapeCount) {
                                showProgressDialog(false);
                                // The same favoriteId is looked up again after the refresh. If it
                                // is still absent, the screen closes.
                                publicationFavorite = db.get(favoriteId);
                                if (publicationFavorite != null) {
                                    displayData();
                                } else {
                                    onBackPress();
                                }
                            }

                            @Override
                            public void onFailed(String message) {
                                showProgressDialog(false);
                                onBackPress();
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToastNoNetwork();
                onBackPress();
            }
        }
        return rootView;
    }

    /**
     * Reads the "new_tree" category file and finds the node whose id equals the favorite's
     * category_id. The node's "receivers" array becomes publicationFavorite.receivers, which the
     * save button later writes into the observation JSON. Any exception is swallowed and the
     * receivers stay unchanged.
     */
    public void loadReceivers() {
        try {
            String jsonReal = loadCommonJsonFile("new_tree");
            if (!TextUtils.isEmpty(jsonReal)) {
                JSONObject real = findCategory(jsonReal);
                if (real != null && real.has("receivers")) {
                    Object obj = real.get("receivers");
                    // The receivers are replaced only when "receivers" is a JSON array; any other
                    // type leaves the existing list in place.
                    if (obj instanceof JSONArray) {
                        JSONArray arrReceivers = real.getJSONArray("receivers");

                        ArrayList<Receiver> listReceiver = new ArrayList<Receiver>();

                        for (int x = 0; x < arrReceivers.length(); x++) {
                            JSONObject jsReceiver = arrReceivers.getJSONObject(x);
                            Receiver receiver = new Receiver();

                            // An entry without "id" or "name" still adds a Receiver, with that
                            // field left at its default.
                            if (jsReceiver.has("id")) {
                                receiver.id = jsReceiver.getInt("id");
                            }
                            if (jsReceiver.has("name")) {
                                receiver.name = jsReceiver.getString("name");
                            }
                            listReceiver.add(receiver);
                        }
                        publicationFavorite.receivers = listReceiver;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each recursion level re-serializes the children array and parses it again. For the tree
     * [{"id":1,"children":[{"id":5}]}] with category_id 5, node 1 does not match, its children are
     * searched, and {"id":5} is returned.
     */
    public JSONObject findCategory(String json) {
        JSONObject jsonObject = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONObject real = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                real = jsonArray.getJSONObject(i);
                // The search covers the whole tree. A node whose id matches is returned. A
                // non-matching node whose "children" is an array has those children searched
                // before its later siblings are checked. The result is null when nothing matches
                // or the JSON does not parse.
                if (real.has("id") && real.getInt("id") == (publicationFavorite.category_id)) {
                    jsonObject = real;
                    break;
                }
                if (!real.has("children")) {
                    continue;
                }
                Object jsArr = real.get("children");
                if (jsArr instanceof JSONArray) {
                    JSONObject found = findCategory(jsArr.toString());
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (JSONException e) {

        }
        return jsonObject;
    }

    /**
     * Keeps only the group and hunt ids that exist in the local GroupDB and HuntDB. Each bracketed
     * list is rewritten as a plain comma list. For example, groups "[3,7]" with only group 3
     * stored becomes "3", and no surviving id gives "". Exceptions are swallowed, so the groups
     * may be filtered while the hunts are not.
     */
    public void checkExisted() {
        try {
            ArrayList<MesGroupItem> groupItems = groupDB.get(true);
            ArrayList<String> listGroups = new ArrayList<String>();
            for (MesGroupItem item : groupItems) {
                listGroups.add(String.valueOf(item.getGroupID()));
            }
            if (!TextUtils.isEmpty(publicationFavorite.groups)) {
                String favGroups = publicationFavorite.groups;
                // After the brackets are removed, entries are split on commas without trimming. An
                // id must therefore have no surrounding spaces to match: "[3, 7]" yields " 7",
                // which never equals "7".
                String[] arrGroups = favGroups.replaceAll("\\[|\\]", "").split(",");
                if (arrGroups != null && arrGroups.length > 0) {
                    int size = arrGroups.length;
                    String newGroups = "";
                    for (int i = 0; i < size; i++) {
                        if (listGroups.contains(arrGroups[i])) {
                            if (!TextUtils.isEmpty(newGroups)) {
                                newGroups = newGroups + "," + arrGroups[i];
                            } else {
                                newGroups = arrGroups[i];
                            }
                        }
                    }
                    publicationFavorite.groups = newGroups;
                }
            }

            // The hunts go through the same filter as the groups above, checked against HuntDB
            // lounge ids.
            ArrayList<MesLounges> huntItems = huntDB.get();
            ArrayList<String> huntGroups = new ArrayList<String>();
            for (MesLounges item : huntItems) {
                huntGroups.add(String.valueOf(item.getLoungeId()));
            }
            if (!TextUtils.isEmpty(publicationFavorite.hunts)) {
                String favHunts = publicationFavorite.hunts;
                String[] arrHunts = favHunts.replaceAll("\\[|\\]", "").split(",");
                if (arrHunts != null && arrHunts.length > 0) {
                    int size = arrHunts.length;
                    String newHunts = "";
                    for (int i = 0; i < size; i++) {
                        if (huntGroups.contains(arrHunts[i])) {
                            if (!TextUtils.isEmpty(newHunts)) {
                                newHunts = newHunts + "," + arrHunts[i];
                            } else {
                                newHunts = arrHunts[i];
                            }
                        }
                    }
                    publicationFavorite.hunts = newHunts;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The filtering and receiver loading run first because displayShareValue reads the filtered
     * groups and hunts, and saving reads the receivers. After the rows are filled, the main layout
     * is made visible even if an exception was logged.
     */
    public void displayData() {
        // drop groups and hunts that no longer exist
        checkExisted();
        loadReceivers();
        // The favorite's legend, color and share are copied into the application-wide Publications
        // object and stored back, so later publication screens start from these values.
        Publications mPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
        try {
            // Legender
            mPublications.setLegend(publicationFavorite.legend);
            // Color
            ColorItem color = colorDB.get(publicationFavorite.color);
            mPublications.setColor(color);
            mPublications.setShare(String.valueOf(publicationFavorite.share));
            ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(mPublications);

            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }

            if (color != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + color.color));
            } else {
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }

            displayShareValue();

            // Unlike onResume, there is no card_id > 0 check here. A card id that matches nothing
            // makes getItems return an empty list, and the card rows stay hidden.
            if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                txt_precisions_value.setText(publicationFavorite.category_tree);

                cardId = publicationFavorite.card_id;

                listCard = getItems(publicationFavorite.specific == 1, cardId);

                String strAttachments = publicationFavorite.attachments;

                // The card rows and the arrow are hidden before the fields are parsed. Only a
                // non-empty field list brings the card rows back.
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);

                imgArrowObservation.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(strAttachments)) {
                    try {
                        JSONArray arrayAttachments = new JSONArray(strAttachments);
                        if (arrayAttachments != null && arrayAttachments.length() > 0) {

                            // only the first attachment matching a card label is applied
                            items:
                            for (ObservationCardDetail item : listCard) {
                                for (int i = 0; i < arrayAttachments.length(); i++) {
                                    JSONObject object = arrayAttachments.getJSONObject(i);
                                    if (!object.has("label")) {
                                        continue;
                                    }
                                    String name = object.getString("label");
                                    if (item.name.equalsIgnoreCase(name)) {
                                        switch (item.type) {
                                            case 10:
                                                if (object.has("value")) {
                                                    String value = object.getString("value");
                                                    try {
                                                        item.valueInt = Integer.parseInt(value);
                                                    } catch (NumberFormatException e) {
                                                    }
                                                }
                                                continue items;

                                            case 11:
                                                if (object.has("value")) {
                                                    String value = object.getString("value");
                                                    try {
                                                        item.valueReal = Double.parseDouble(value);
                                                    } catch (NumberFormatException e) {

                                                    }
                                                }
                                                continue items;

                                            case 20:
                                                if (object.has("value")) {
                                                    String date = object.getString("value");
                                                    item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", date);
                                                }
                                                continue items;
                                            case 21:
                                                if (object.has("value")) {
                                                    String value = object.getString("value");
                                                    if (!TextUtils.isEmpty(value)) {
                                                        item.valueLong = DateUtils.getHourInMillis(value);
                                                    }
                                                }
                                                continue items;
                                            case 22:
                                                if (object.has("value")) {
                                                    String date = object.getString("value");
                                                    if (!TextUtils.isEmpty(date)) {
                                                        item.valueLong = DateUtils.dateTimeStringToLong(
                                                                "dd/MM/yyyy HH:mm", date);
                                                    }
                                                }
                                                continue items;

                                            case 30:
                                            case 31:
                                            case 32:
                                            case 40:
                                            case 50:
                                                if (object.has("values")) {
                                                    JSONArray arrValueType = object.getJSONArray("values");
                                                    int size = arrValueType.length();
                                                    for (int y = 0; y < size; y++) {
                                                        item.valueText = item.valueText + arrValueType.getString(y);
                                                        if (y < size - 1) {
                                                            item.valueText += ",";
                                                        }
                                                    }
                                                } else if (object.has("value")) {
                                                    item.valueText = object.getString("value");
                                                }
                                                continue items;
                                            default:
                                                if (object.has("value")) {
                                                    item.valueText = object.getString("value");
                                                }
                                                continue items;

                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.d(getClass().getName(), "", ex);
                    }

                    if (listCard != null && listCard.size() > 0) {
                        // A new adapter replaces any previous one each time displayData runs.
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);
                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listCard != null && listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);
                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                // This is the only place the precisions row gets its click handler, so it opens
                // the category chooser only for a favorite without a category.
                rl_precisions.setOnClickListener(this);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        } catch (Exception ex) {
            Logger.d(getClass().getName(), "", ex);
        }

        llMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one share line: the share label, then " - " with the people, then group names, then
     * hunt names, each part only when non-empty. If the result is empty, the whole share row is
     * hidden.
     */
    private void displayShareValue() {
        StringBuilder partage = new StringBuilder();
        // Share
        String values[] = mActivity.getResources().getStringArray(R.array.publication_share_display);
        String share = String.valueOf(publicationFavorite.share);
        // Share codes 0, 1 and 3 select entries 0, 1 and 2 of publication_share_display. Any other
        // code adds no label.
        if (share.equals("0")) {
            partage.append(values[0]);
        } else if (share.equals("1")) {
            partage.append(values[1]);
        } else if (share.equals("3")) {
            partage.append(values[2]);
        }

        String shareUsers = publicationFavorite.shareUsers;
        if (!TextUtils.isEmpty(shareUsers)) {
            // Each entry is split at its first "_" and the part after it is shown. For example
            // "[4_x,9_y]" gives "x, y". An entry without "_" has indexOf -1 and is shown whole.
            String tmp = shareUsers.replaceAll("\\[|\\]", "");
            String[] arrShareUsers = tmp.split(",");
            if (arrShareUsers != null && arrShareUsers.length > 0) {
                int size = arrShareUsers.length;
                String usersName = "";
                for (int i = 0; i < size; i++) {
                    if (!TextUtils.isEmpty(arrShareUsers[i])) {
                        String user = arrShareUsers[i];
                        int index = user.indexOf("_");
                        String name = user.substring(index + 1, user.length());
                        if (TextUtils.isEmpty(usersName)) {
                            usersName = name;
                        } else {
                            usersName += ", " + name;
                        }
                    }

                }
                if (!TextUtils.isEmpty(usersName)) {
                    partage.append(" - " + mActivity.getString(R.string.fav_people) + " ");
                    partage.append(usersName);
                }

            }
        }

        String groups = publicationFavorite.groups;
        if (!TextUtils.isEmpty(groups)) {
            String tmp = groups.replaceAll("\\[|\\]", "");
            String[] arrGroups = tmp.split(",");
            if (arrGroups != null && arrGroups.length > 0) {
                int size = arrGroups.length;
                String groupNames = "";
                for (int i = 0; i < size; i++) {
                    if (!TextUtils.isEmpty(arrGroups[i])) {
                        // Group ids must be numeric, because Integer.parseInt throws on anything
                        // else. Ids with no matching group in GroupDB are skipped.
                        MesGroupItem mesGroupItem = groupDB.get(Integer.parseInt(arrGroups[i]));
                        if (mesGroupItem != null) {
                            if (TextUtils.isEmpty(groupNames)) {
                                groupNames = mesGroupItem.getGroupName();
                            } else {
                                groupNames += ", " + mesGroupItem.getGroupName();
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(groupNames)) {
                    partage.append(" - " + mActivity.getString(R.string.fav_groupe) + " ");
                    partage.append(groupNames);
                }
            }
        }

        String hunts = publicationFavorite.hunts;
        if (!TextUtils.isEmpty(hunts)) {
            String tmp = hunts.replaceAll("\\[|\\]", "");
            String[] arrHunts = tmp.split(",");
            if (arrHunts != null && arrHunts.length > 0) {
                int size = arrHunts.length;
                String huntNames = "";
                for (int i = 0; i < size; i++) {
                    if (!TextUtils.isEmpty(arrHunts[i])) {
                        // Hunt ids follow the same rule as group ids, and ids not found in HuntDB
                        // add no name.
                        MesLounges mesLounges = huntDB.get(Integer.parseInt(arrHunts[i]));
                        if (mesLounges != null) {
                            if (TextUtils.isEmpty(huntNames)) {
                                huntNames = mesLounges.getLoungeName();
                            } else {
                                huntNames += ", " + mesLounges.getLoungeName();
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(huntNames)) {
                    partage.append(" - " + mActivity.getString(R.string.fav_chasse) + " ");
                    partage.append(huntNames);
                }
            }
        }
        if (!TextUtils.isEmpty(partage.toString())) {
            txt_partage_value.setText(partage.toString());
        } else {
            rl_partage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the field list of the favorite's card. With isSearch false it searches the "cards"
     * file for cardId; with isSearch true it takes the first card of "specific_card" whatever
     * cardId is. When the file is empty or no card matches, it returns a new empty list, never
     * null. The attachment loops then fill values into the returned list.
     */
    public ArrayList<ObservationCardDetail> getItems(boolean isSearch, int cardId) {

        if (!isSearch) {
            String strCards = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(strCards)) {
                ArrayList<ObservationCard> listCard = DataParseUtils.getCardData(strCards);
                for (ObservationCard card : listCard) {
                    if (card.id == cardId) {
                        return card.labels;
                    }
                }
            }
        } else {
            String strSpecCards = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(strSpecCards)) {
                ArrayList<ObservationCard> listCard = DataParseUtils.getSpecificCardData(strSpecCards);
                if (listCard != null && listCard.size() > 0) {
                    return listCard.get(0).labels;
                }
            }
        }
        return new ArrayList<ObservationCardDetail>();
    }

    @Override
    public void onClick(View v) {
        // A transaction is started for every click, but it is committed only in the cases that add
        // a fragment.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
        // RelativeLayout
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The alert's finish callback does nothing, so this fragment takes no action of
                // its own whatever the answer.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isFinish) {}
                });

                break;

            case R.id.btn_enregister:
                // Store the favorite's observation, receivers and sharing in preferences
                if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                    PreferenceUtils.saveString("obser_selected_parent",
                            publicationFavorite.category_tree,
                            mActivity);
                    Observation observation = new Observation();
                    observation.id = publicationFavorite.category_id;
                    observation.search = publicationFavorite.specific;
                    observation.animalId = publicationFavorite.animal;
                    String data = DataParseUtils.getObservationJson(listCard, observation,
                            publicationFavorite.specific, false);
                    if (!TextUtils.isEmpty(data)) {
                        Logger.d(getClass().getName(), data);
                        try {
                            ArrayList<Receiver> receivers = publicationFavorite.receivers;
                            // The receivers go into the "observation" object as [{"receiver":id},
                            // ...]. For example, ids 4 and 9 become
                            // [{"receiver":4},{"receiver":9}]. They are added only when the list
                            // is non-empty and the JSON has an "observation" key.
                            if (receivers != null && receivers.size() > 0) {
                                JSONObject jsonObject = new JSONObject(data);
                                if (jsonObject.has("observation")) {
                                    JSONObject jsonObservation = jsonObject.getJSONObject("observation");
                                    JSONArray arr = new JSONArray();
                                    int size = receivers.size();
                                    for (int i = 0; i < size; i++) {
                                        Receiver rec = receivers.get(i);
                                        JSONObject object = new JSONObject();
                                        object.put("receiver", rec.id);
                                        arr.put(object);
                                    }

                                    jsonObservation.put("receivers", arr);
                                    data = jsonObject.toString();
                                }
                            }
                            // obser_value is written only when the built data is non-empty and no
                            // exception occurs; otherwise the earlier stored value remains.
                            PreferenceUtils.saveString("obser_value", data, mActivity);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        JSONObject selectedCard = new JSONObject();
                        // Stored as {"search":true|false,"cardid":n}, where search is true only
                        // when specific equals 1.
                        selectedCard.put("search", observation.search == 1);
                        selectedCard.put("cardid", publicationFavorite.card_id);
                        PreferenceUtils.saveString("obser_selected_card", selectedCard.toString(),
                                mActivity);
                    } catch (Exception e) {
                    }
                } else {
                    PreferenceUtils.remove("obser_selected_parent", mActivity);
                    PreferenceUtils.remove("obser_selected_card", mActivity);
                    PreferenceUtils.remove("obser_value", mActivity);
                }
                // Groups and hunts are saved only when non-empty. An empty list leaves any earlier
                // publication_group_ids or publication_hunt_ids in preferences.
                String groups = publicationFavorite.groups;
                if (!TextUtils.isEmpty(groups)) {
                    PreferenceUtils.saveString("publication_group_ids", groups, mActivity);
                }

                String hunts = publicationFavorite.hunts;
                if (!TextUtils.isEmpty(hunts)) {
                    PreferenceUtils.saveString("publication_hunt_ids", hunts, mActivity);
                }

                PreferenceManager.setPublicationSettingShareOption(String.valueOf(publicationFavorite.share),
                        mActivity);

                // The validation screen is added on top of this one, so back returns here.
                ft.addToBackStack("ValidationFragment");
                ft.add(R.id.content_frame, ValidationFragment.createInstance(null, from), "ValidationFragment")
                        .commit();
                break;

        // RelativeLayout
            case R.id.rl_legende:
                // Legend, color, category and share editors all receive the same
                // publicationFavorite object and the origin code.
                ft.addToBackStack("LegendeFragment");
                ft.add(R.id.content_frame, LegendeFragment.getInstance(null, publicationFavorite, from),
                        "LegendeFragment").commit();
                break;
            case R.id.rl_color:
                ft.addToBackStack("ColorSelectFragment");
                ft.add(R.id.content_frame, ColorSelectFragment.getInstance(null, publicationFavorite, from),
                        "ColorSelectFragment").commit();
                break;
            case R.id.rl_precisions:
                ft.addToBackStack("ChoixSpecFragment1");
                ft.add(R.id.content_frame, ChoixSpecFragment1.getInstance(null, publicationFavorite, from),
                        "ChoixSpecFragment1").commit();
                break;
            case R.id.rl_fiche:
                Observation edit = new Observation();
                edit.cardId = publicationFavorite.category_id;
                edit.cardId = publicationFavorite.card_id;
                // The card editor gets card_id as cardId, specific as search and the animal id,
                // along with the current listCard and whether the card is a specific one.
                edit.search = publicationFavorite.specific;
                edit.animalId = publicationFavorite.animal;
                ft.addToBackStack("ChoixSpecCardsFragment");
                ft.add(R.id.content_frame,
                        ChoixSpecCardsFragment.getInstance(null, publicationFavorite, edit, from,
                                publicationFavorite.specific == 1, listCard), "ChoixSpecCardsFragment").commit();
                break;
            case R.id.rl_partage:
                ft.addToBackStack("ChoixPartageFragment");
                ft.add(R.id.content_frame, ChoixPartageFragment.getInstance(null, publicationFavorite, from),
                        "ChoixPartageFragment").commit();
                break;
            default:
                break;
        }
    }

}
