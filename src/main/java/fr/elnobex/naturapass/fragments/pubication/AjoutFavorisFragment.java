/*
 * Lets the user choose which parts of a publication (legend, color, sharing targets and
 * observation card lines) to keep in a favorite, and passes the resulting JSON to
 * AddFavoriteNameFragment. The publication comes in as a Parcelable argument, while the share
 * option, the stored group, hunt and person ids, and the observation data are read from
 * preferences in displayData. Each option has a boolean flag paired with a checkbox image. onClick
 * and the nested adapters' row listeners change these flags and per-item selection fields on the
 * enclosing fragment. createJSON then reads the flags and the item lists to decide which values go
 * into the "favorite" object.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the option screen and owns every selection flag; the inner adapters are non-static so
 * their row clicks can update those flags and the master checkboxes directly.
 */
public class AjoutFavorisFragment extends BaseFragment implements OnClickListener {

    /**
     * Restored from saved state or from the creation arguments; when it is null, displayData
     * leaves the screen instead of filling the views.
     */
    private Publications publication;
    private RelativeLayout btnBack;
    private RelativeLayout btnSuivant;
    private TextView txt_legende_value;
    private TextView txt_precisions_value;
    private TextView txt_partage_value;
    private TextView tvLine1, tvLegender, tvCouleur, tvPrecisions, tvFiche, tvPartage, tvShare;
    private View vColor;
    private ImageView cb_legender, cb_couleur, cb_fiche, cb_partage, chk_group, chk_hunt, chk_share, chk_user;
    private LinearLayout ll_group_value, ll_hunt_value, ll_user_value;
    private RelativeLayout rl_legender, rl_couleur, rl_fiche, rl_partage, rl_precisions, sub_rl_partage, rl_fiche_main;
    private RelativeLayout rl_arrow, rl_share_value, rl_group_all, rl_hunt_all, rl_user_all;
    private LinearLayout ll_fiche;
    private ExpandableHeightListView ll_fiche_value, lst_group_value, lst_hunt_value, lst_user_value;

    private GroupDB groupDB;
    private HuntDB huntDB;
    /**
     * Only the groups whose id matched the stored preference ids; created empty in onCreate and
     * appended to in displayData, then read by GroupAdapter row clicks, the share toggles and
     * createJSON.
     */
    private ArrayList<MesGroupItem> groups;
    /**
     * Only the hunts whose id matched the stored ids; each hunt's isConnected field is reused as
     * its per-hunt selection flag here.
     */
    private ArrayList<MesLounges> hunts;

    private ImageView ic_arrow;
    /**
     * Tracks whether the card section ll_fiche is expanded; onCreateView opens it and the arrow
     * click toggles it.
     */
    private boolean isCardOpen = false;
    /**
     * createJSON reads the legend, color, share, user, group and hunt flags to decide what it
     * writes; isSelectedFiche and isSelectedPartage only drive the master checkboxes and the bulk
     * toggles.
     */
    private boolean isSelectedLegende = false, isSelectedCouleur = false, isSelectedFiche = false,
            isSelectedPartage = false, isSelectedShare = false, isSelectedGroup = false, isSelectedHunt = false,
            isSelectedUser = false;

    private FicheAdapter adapter;
    private GroupAdapter gAdapter;
    private HuntAdapter hAdapter;
    private UserAdapter uAdapter;
    /**
     * Card lines built by displayData; each line's id holds its attachment's index, which
     * isAttachmentChecked matches against when createJSON filters attachments.
     */
    private ArrayList<ObservationCardDetail> listCard;
    /**
     * Stays -1 until displayData parses a card id; createJSON writes "card" only when it differs
     * from -1.
     */
    private int cardId = -1;
    /**
     * Not used on this screen except to be handed on to AddFavoriteNameFragment; defaults to
     * FROM_MUR when no argument or saved value exists.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Stays null until displayData finds stored person ids, so createJSON checks for null before
     * iterating.
     */
    private ArrayList<ShareUser> users;

    /**
     * Stores the publication and origin under the keys "post" and "from", which onCreate and
     * onSaveInstanceState also use.
     */
    public static AjoutFavorisFragment createInstance(Publications publications, int from) {
        Bundle data = new Bundle();
        data.putParcelable("post", publications);
        data.putInt("from", from);
        AjoutFavorisFragment fragment = new AjoutFavorisFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Saved state takes precedence over the arguments so the values survive recreation; with
     * neither present, publication is null and from falls back to FROM_MUR.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            publication = getArguments() != null ? getArguments().getParcelable("post")
                    : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
                    : NPConstants.FROM_MUR;
        }
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();
        groups = new ArrayList<>();
        hunts = new ArrayList<>();
    }

    /**
     * Writes the same two keys that onCreate reads back, so a recreated fragment keeps its
     * publication and origin.
     */
    @Override public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable("post", publication);
        bundle.putInt("from", from);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Binds every view and registers this fragment as click listener for the rows handled in
     * onClick, then calls displayData to fill the views and set the initial flags.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ajout_favoris, container, false);
        tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
        tvLegender = (TextView) rootView.findViewById(R.id.txt_legende);
        tvCouleur = (TextView) rootView.findViewById(R.id.txt_color);
        tvPrecisions = (TextView) rootView.findViewById(R.id.txt_precisions);
        tvFiche = (TextView) rootView.findViewById(R.id.txt_fiche);
        tvPartage = (TextView) rootView.findViewById(R.id.txt_partage);

        txt_legende_value = (TextView) rootView.findViewById(R.id.txt_legende_value);
        txt_precisions_value = (TextView) rootView.findViewById(R.id.txt_precisions_value);
        txt_partage_value = (TextView) rootView.findViewById(R.id.txt_partage_value);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_enregister);
        rl_legender = (RelativeLayout) rootView.findViewById(R.id.rl_legende);
        rl_couleur = (RelativeLayout) rootView.findViewById(R.id.rl_color);
        rl_fiche = (RelativeLayout) rootView.findViewById(R.id.rl_fiche);
        rl_partage = (RelativeLayout) rootView.findViewById(R.id.rl_partage);
        rl_precisions = (RelativeLayout) rootView.findViewById(R.id.rl_precisions);
        rl_fiche_main = (RelativeLayout) rootView.findViewById(R.id.rl_fiche_main);

        cb_legender = (ImageView) rootView.findViewById(R.id.chk_legende);
        cb_couleur = (ImageView) rootView.findViewById(R.id.chk_color);
        cb_fiche = (ImageView) rootView.findViewById(R.id.chk_fiche);
        cb_partage = (ImageView) rootView.findViewById(R.id.chk_partage);

        vColor = rootView.findViewById(R.id.txt_color_value);

        ll_fiche = (LinearLayout) rootView.findViewById(R.id.ll_fiche);
        ll_fiche_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_fiche_value);

        lst_group_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_group_value);
        lst_hunt_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_hunt_value);
        lst_user_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_user_value);

        ll_fiche_value.setExpanded(true);
        lst_group_value.setExpanded(true);
        lst_hunt_value.setExpanded(true);
        lst_user_value.setExpanded(true);

        ic_arrow = (ImageView) rootView.findViewById(R.id.ic_arrow);
        rl_arrow = (RelativeLayout) rootView.findViewById(R.id.arrow);
        // The down arrow matches the open state set a few lines below, so the first arrow tap
        // collapses the card section.
        ic_arrow.setImageResource(R.drawable.fav_ic_arrow_down);

        ll_group_value = (LinearLayout) rootView.findViewById(R.id.ll_group_value);
        ll_hunt_value = (LinearLayout) rootView.findViewById(R.id.ll_hunt_value);
        ll_user_value = (LinearLayout) rootView.findViewById(R.id.ll_user_value);
        sub_rl_partage = (RelativeLayout) rootView.findViewById(R.id.sub_rl_partage);
        tvShare = (TextView) rootView.findViewById(R.id.txt_share);

        rl_group_all = (RelativeLayout) rootView.findViewById(R.id.rl_group_all);
        chk_group = (ImageView) rootView.findViewById(R.id.chk_group);
        rl_hunt_all = (RelativeLayout) rootView.findViewById(R.id.rl_hunt_all);
        chk_hunt = (ImageView) rootView.findViewById(R.id.chk_hunt);

        chk_share = (ImageView) rootView.findViewById(R.id.chk_share);
        chk_user = (ImageView) rootView.findViewById(R.id.chk_user);
        rl_user_all = (RelativeLayout) rootView.findViewById(R.id.rl_user_all);

        rl_share_value = (RelativeLayout) rootView.findViewById(R.id.rl_share_value);
        // The card section starts visible and isCardOpen is set to match it; the two must stay in
        // step for the arrow toggle to work.
        ll_fiche.setVisibility(View.VISIBLE);
        isCardOpen = true;
        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        rl_legender.setOnClickListener(this);
        rl_couleur.setOnClickListener(this);
        rl_arrow.setOnClickListener(this);
        rl_fiche.setOnClickListener(this);
        rl_group_all.setOnClickListener(this);
        rl_hunt_all.setOnClickListener(this);
        rl_user_all.setOnClickListener(this);
        rl_share_value.setOnClickListener(this);
        sub_rl_partage.setOnClickListener(this);

        setupViews(rootView, true);
        tvLine1.setTypeface(helevita_bold);
        tvLegender.setTypeface(helevita_bold);
        tvCouleur.setTypeface(helevita_bold);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        tvPartage.setTypeface(helevita_bold);

        // Must exist before displayData runs, because displayData appends card lines to it and
        // createJSON iterates it even when no card was built.
        listCard = new ArrayList<>();

        displayData();
        return rootView;
    }

    /**
     * Fills each section from the publication and stored preferences, hides sections with nothing
     * to show, and preselects every option that has data. A failure in any step jumps to the outer
     * catch, so the later sections keep their layout defaults.
     */
    public void displayData() {

        if (publication != null) {

            try {
                // An empty legend hides the row and leaves the flag false, so createJSON sends an
                // empty legend.
                if (!TextUtils.isEmpty(publication.getLegend())) {
                    txt_legende_value.setText(publication.getLegend());
                    isSelectedLegende = true;
                    cb_legender.setSelected(isSelectedLegende);
                } else {
                    rl_legender.setVisibility(View.GONE);
                }

                if (publication.getColor() != null) {
                    // The stored color string is prefixed with "#" and parsed; Color.parseColor
                    // throws IllegalArgumentException on a malformed value, which the outer catch
                    // absorbs, skipping every later section.
                    vColor.setBackgroundColor(Color.parseColor("#" + publication.getColor().color));
                    isSelectedCouleur = true;
                    cb_couleur.setSelected(isSelectedCouleur);
                } else {
                    rl_couleur.setVisibility(View.GONE);
                }

                StringBuilder partage = new StringBuilder();
                // Maps the stored option to a display string: "0" gives entry 0, "1" entry 1 and
                // "3" entry 2; any other value leaves the builder empty and hides the sharing row.
                String[] values = mActivity.getResources().getStringArray(R.array.publication_share_display);
                String share = PreferenceManager.getPublicationSettingShareOption(mActivity);
                if (share.equals("0")) {
                    partage.append(values[0]);
                } else if (share.equals("1")) {
                    partage.append(values[1]);
                } else if (share.equals("3")) {
                    partage.append(values[2]);
                }
                if (!TextUtils.isEmpty(partage.toString())) {
                    tvShare.setText(partage.toString());
                    isSelectedShare = true;
                    isSelectedPartage = true;
                    chk_share.setSelected(isSelectedShare);
                } else {
                    rl_partage.setVisibility(View.GONE);
                }

                // Each preference holds a comma-separated id list, for example "12,15", which is
                // split into ["12","15"] below; ids are compared as strings.
                String groupIds = PreferenceUtils.getString("publication_group_ids", null, mActivity);
                String chasseIds = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
                String userIds = PreferenceUtils
                        .getString("publication_person_favorite_ids", null, mActivity);
                // When all three lists are empty, the group, hunt and person sections are hidden
                // and their flags stay false.
                if (!TextUtils.isEmpty(groupIds) || !TextUtils.isEmpty(chasseIds) || !TextUtils.isEmpty(userIds)) {
                    ArrayList<String> groupList = new ArrayList<>();
                    ArrayList<String> chasseList = new ArrayList<>();
                    ArrayList<String> userList = new ArrayList<>();
                    if (!TextUtils.isEmpty(groupIds)) {
                        groupList = new ArrayList<>(Arrays.asList(groupIds.split(",")));
                    }
                    if (!TextUtils.isEmpty(chasseIds)) {
                        chasseList = new ArrayList<>(Arrays.asList(chasseIds.split(",")));
                    }
                    if (!TextUtils.isEmpty(userIds)) {
                        userList = new ArrayList<>(Arrays.asList(userIds.split(",")));
                    }
                    // Each person entry has the form id_name split at the first underscore:
                    // "42_abc" gives id "42" and name "abc". An entry with no underscore makes
                    // substring throw, and the outer catch ends the method.
                    if (userList != null && userList.size() > 0) {
                        users = new ArrayList<>();
                        for (int i = 0; i < userList.size(); i++) {
                            String user = userList.get(i);
                            int index = user.indexOf("_");
                            String id = user.substring(0, index);
                            String name = user.substring(index + 1, user.length());
                            ShareUser shareUser = new ShareUser();
                            shareUser.id = id;
                            shareUser.name = name;
                            shareUser.selected = true;
                            users.add(shareUser);
                        }
                        if (users.size() == 0) {
                            ll_user_value.setVisibility(View.GONE);
                        } else {
                            isSelectedUser = true;
                            chk_user.setSelected(isSelectedUser);

                            ll_user_value.setVisibility(View.VISIBLE);
                            uAdapter = new UserAdapter(mActivity, users);
                            lst_user_value.setAdapter(uAdapter);
                        }
                    } else {
                        ll_user_value.setVisibility(View.GONE);
                    }

                    // Keeps only local groups whose id appears in the stored list, marks them
                    // selected and sets the group "all" checkbox when at least one matched.
                    ArrayList<MesGroupItem> tmp = groupDB.get(true);
                    if (tmp != null && tmp.size() > 0) {
                        for (MesGroupItem item : tmp) {
                            if (groupList.contains(String.valueOf(item.getGroupID()))) {
                                item.setSelected(true);
                                groups.add(item);
                            }
                        }
                        if (groups.size() == 0) {
                            ll_group_value.setVisibility(View.GONE);
                        } else {
                            isSelectedGroup = true;
                            chk_group.setSelected(isSelectedGroup);

                            ll_group_value.setVisibility(View.VISIBLE);
                            gAdapter = new GroupAdapter(mActivity, groups);
                            lst_group_value.setAdapter(gAdapter);
                        }
                    } else {
                        ll_group_value.setVisibility(View.GONE);
                    }

                    // Same filtering for hunts, with setConnected(true) standing for "selected"
                    // because createJSON and HuntAdapter read isConnected.
                    ArrayList<MesLounges> tmpHunts = huntDB.get();
                    if (tmpHunts != null && tmpHunts.size() > 0) {
                        for (MesLounges item : tmpHunts) {
                            if (chasseList.contains(String.valueOf(item.getLoungeId()))) {
                                item.setConnected(true);
                                hunts.add(item);
                            }
                        }
                        if (hunts.size() == 0) {
                            ll_hunt_value.setVisibility(View.GONE);
                        } else {
                            isSelectedHunt = true;
                            chk_hunt.setSelected(isSelectedHunt);

                            ll_hunt_value.setVisibility(View.VISIBLE);
                            hAdapter = new HuntAdapter(mActivity, hunts);
                            lst_hunt_value.setAdapter(hAdapter);
                        }
                    } else {
                        ll_hunt_value.setVisibility(View.GONE);
                    }

                } else {
                    ll_group_value.setVisibility(View.GONE);
                    ll_hunt_value.setVisibility(View.GONE);
                    ll_user_value.setVisibility(View.GONE);
                }
                // The master sharing checkbox shows active when any of hunt, group, share or user
                // is selected.
                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                    cb_partage.setImageResource(R.drawable.check);
                } else {
                    cb_partage.setImageResource(R.drawable.check_active);
                }

                // The precision row is shown only when a parent observation value is stored;
                // otherwise the else branch hides it with the card rows.
                String precision = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                if (!TextUtils.isEmpty(precision)) {
                    txt_precisions_value.setText(precision);
                    String cardData = PreferenceUtils.getString("obser_selected_card", "", mActivity);
                    String obsPost = PreferenceUtils.getString("obser_value", "", mActivity);
                    // Both card views are hidden first and shown again only when at least one card
                    // line is built, so a failed or empty parse leaves them hidden.
                    ll_fiche_value.setVisibility(View.GONE);
                    rl_fiche_main.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(cardData) && !TextUtils.isEmpty(obsPost)) {
                        try {

                            JSONObject jsonObject = new JSONObject(cardData);
                            JSONObject jsonObs = new JSONObject(obsPost);
                            // The stored card JSON must carry "cardid" and "search"; a missing key
                            // throws and is caught below, leaving cardId at whatever was set
                            // before the throw.
                            cardId = jsonObject.getInt("cardid");
                            boolean search = jsonObject.getBoolean("search");

                            ArrayList<ObservationCardDetail> tmp = getItems(search, cardId);

                            if (tmp != null && tmp.size() > 0) {
                                JSONObject observation = jsonObs.getJSONObject("observation");
                                if (observation.has("attachments")) {
                                    JSONArray attachments = observation.getJSONArray("attachments");
                                    if (attachments.length() > 0) {
                                        // For each attachment with a "label", finds the card label
                                        // with that id and adds a line whose id is the attachment
                                        // index. Example: attachments [{label 7, value "x"},
                                        // {label 9, value ""}] with card labels 7 and 9 give lines
                                        // id 0 (checked) and id 1 (unchecked).
                                        for (int i = 0; i < attachments.length(); i++) {
                                            JSONObject data = attachments.getJSONObject(i);
                                            if (data.has("label")) {
                                                int id = data.getInt("label");
                                                for (ObservationCardDetail item : tmp) {
                                                    if (item.id == id) {
                                                        String value = data.getString("value");
                                                        ObservationCardDetail detail = new ObservationCardDetail();
                                                        detail.id = i;
                                                        detail.valueText = value;
                                                        detail.valueInt = id;
                                                        detail.name = item.name;
                                                        if (!TextUtils.isEmpty(value)) {
                                                            detail.isChecked = true;
                                                        }
                                                        listCard.add(detail);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.e(getClass().getName(), "", ex);
                        }

                        if (listCard != null && listCard.size() > 0) {
                            // Creating the adapter also sets isSelectedFiche and the cb_fiche
                            // image from the current checked states of listCard.
                            adapter = new FicheAdapter(mActivity, listCard);
                            ll_fiche_value.setAdapter(adapter);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                            rl_fiche_main.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Without precision, listCard stays empty, so createJSON drops every stored
                    // attachment because no line is checked.
                    ll_fiche_value.setVisibility(View.GONE);
                    rl_precisions.setVisibility(View.GONE);
                    rl_fiche_main.setVisibility(View.GONE);

                }
            } catch (Exception ex) {
                // Any failure outside the inner card parse lands here and stops the remaining
                // sections from being filled.
                System.out.println(ex);
            }

        } else {
            // Without a publication there is nothing to show, so the screen calls onBackPress
            // instead of filling the views.
            onBackPress();
        }
    }

    /**
     * Toggles the option flags and their checkbox images; only the save button reads the flags,
     * through createJSON.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enregister:
                // createJSON returns null if building fails, and that null is passed on unchanged.
                // The naming fragment is added on top with a back stack entry, so going back
                // returns to this screen with its selections intact.
                String content = createJSON(publication);
                Logger.d(getClass().getName(), "Favorite Saved: " + content);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("AddFavoriteNameFragment");
                ft.add(R.id.content_frame, AddFavoriteNameFragment.getInstance(content, from),
                        "AddFavoriteNameFragment").commit();
                break;
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.rl_legende:
                // The legend and color toggles only flip flags; createJSON reads them when
                // deciding whether to send the legend and color id.
                isSelectedLegende = !isSelectedLegende;
                cb_legender.setSelected(isSelectedLegende);
                break;
            case R.id.rl_color:
                isSelectedCouleur = !isSelectedCouleur;
                cb_couleur.setSelected(isSelectedCouleur);
                break;

            // Sets every card line to the new master state and refills the adapter; refill copies
            // the list but shares the line objects, so the rows redraw with the new isChecked
            // values.
            case R.id.rl_fiche:
                // Check checkbox
                if (isSelectedFiche) {
                    isSelectedFiche = false;
                    cb_fiche.setImageResource(R.drawable.check);
                } else {
                    isSelectedFiche = true;
                    cb_fiche.setImageResource(R.drawable.check_active);
                }
                cb_fiche.setSelected(isSelectedFiche);

                // Check all items in listview
                for (ObservationCardDetail detail : listCard) {
                    detail.isChecked = isSelectedFiche;
                }
                if (adapter != null) {
                    adapter.refill(listCard);
                }
                break;

            case R.id.arrow:
                // Only changes visibility; the card lines and their checked states are kept while
                // collapsed.
                if (isCardOpen) {
                    isCardOpen = false;
                    ll_fiche.setVisibility(View.GONE);
                    ic_arrow.setImageResource(R.drawable.fav_ic_arrow_right);
                } else {
                    isCardOpen = true;
                    ll_fiche.setVisibility(View.VISIBLE);
                    ic_arrow.setImageResource(R.drawable.fav_ic_arrow_down);
                }
                break;
            // The master sharing toggle also sets the share option, and when the lists are
            // non-empty it sets every group and hunt item and their flags to match. The group and
            // hunt images change even for empty lists, and the person selections are not touched.
            case R.id.sub_rl_partage:
                isSelectedPartage = !isSelectedPartage;
                isSelectedShare = isSelectedPartage;
                chk_share.setSelected(isSelectedShare);
                if (isSelectedPartage) {
                    cb_partage.setImageResource(R.drawable.check_active);
                    chk_group.setImageResource(R.drawable.check_active);
                    chk_hunt.setImageResource(R.drawable.check_active);
                } else {
                    cb_partage.setImageResource(R.drawable.check);
                    chk_group.setImageResource(R.drawable.check);
                    chk_hunt.setImageResource(R.drawable.check);
                }
                if (groups != null && groups.size() > 0) {
                    isSelectedGroup = isSelectedPartage;
                    for (MesGroupItem groupItem : groups) {
                        groupItem.setSelected(isSelectedGroup);
                    }
                    if (gAdapter != null) {
                        gAdapter.refill(groups);
                    }
                }

                if (hunts != null && hunts.size() > 0) {
                    isSelectedHunt = isSelectedPartage;
                    for (MesLounges mesLounges : hunts) {
                        mesLounges.setConnected(isSelectedHunt);
                    }
                    if (hAdapter != null) {
                        hAdapter.refill(hunts);
                    }
                }
                break;
            case R.id.rl_share_value:
                // Toggles only the share option; the master image is then recomputed from the
                // hunt, group and share flags.
                isSelectedShare = !isSelectedShare;
                chk_share.setSelected(isSelectedShare);
                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare) {
                    cb_partage.setImageResource(R.drawable.check);
                } else {
                    cb_partage.setImageResource(R.drawable.check_active);
                }
                break;
            case R.id.rl_group_all:
                // Toggles the group "all" state and applies it to every group item. When hunt,
                // group and share are all off, the master flag and image are cleared as well.
                if (isSelectedGroup) {
                    chk_group.setImageResource(R.drawable.check);
                    isSelectedGroup = false;
                } else {
                    chk_group.setImageResource(R.drawable.check_active);
                    isSelectedGroup = true;
                }
                for (MesGroupItem groupItem : groups) {
                    groupItem.setSelected(isSelectedGroup);
                }
                if (gAdapter != null) {
                    gAdapter.refill(groups);
                }
                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare) {
                    cb_partage.setImageResource(R.drawable.check);
                    isSelectedPartage = false;
                } else {
                    cb_partage.setImageResource(R.drawable.check_active);
                }
                break;
            case R.id.rl_hunt_all:
                // Same as the group case for hunts, using setConnected as the per-hunt selection.
                if (isSelectedHunt) {
                    chk_hunt.setImageResource(R.drawable.check);
                    isSelectedHunt = false;
                } else {
                    chk_hunt.setImageResource(R.drawable.check_active);
                    isSelectedHunt = true;

                }
                for (MesLounges mesLounges : hunts) {
                    mesLounges.setConnected(isSelectedHunt);
                }
                if (hAdapter != null) {
                    hAdapter.refill(hunts);
                }
                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare) {
                    isSelectedPartage = false;
                    cb_partage.setImageResource(R.drawable.check);
                } else {
                    cb_partage.setImageResource(R.drawable.check_active);
                }
                break;

        }
    }

    /**
     * Builds {"favorite": {...}} holding sharing, publicationcolor, users, groups, hunts and
     * legend, plus category, specific, animal, attachments and card when the stored observation
     * provides them. Id lists are comma-joined strings, or the string "[]" when nothing is
     * selected. Any exception leaves the result null.
     */
    private String createJSON(Publications mPublications) {

        String content = null;

        try {
            JSONObject body = new JSONObject();
            JSONObject favorite = new JSONObject();
            JSONObject sharing = new JSONObject();

            // A stored value that is empty or the literal text "null" is replaced by the string
            // "[]".
            String withouts = PreferenceManager.getWithOutID(mActivity);
            if (!TextUtils.isEmpty(withouts) && !withouts.equals("null")) {
                sharing.put("withouts", withouts);
            } else {
                sharing.put("withouts", "[]");
            }

            String share = PreferenceManager.getPublicationSettingShareOption(mActivity);
            // The stored option is sent only while the share checkbox is on: option "3" with the
            // box unchecked sends "0".
            if (TextUtils.isEmpty(share) || !isSelectedShare) {
                share = "0";
            }
            sharing.put("share", share);
            favorite.put("sharing", sharing);

            // Sends the color's id, not the color string shown on screen, and an empty string when
            // color is unchecked or absent.
            if (mPublications.getColor() != null && isSelectedCouleur) {
                favorite.put("publicationcolor", String.valueOf(mPublications.getColor().id));
            } else {
                favorite.put("publicationcolor", "");
            }

            // Joins the ids of selected persons in list order: persons 42 (selected), 57 (not) and
            // 60 (selected) give "42,60"; no selection gives "[]".
            if (isSelectedUser) {
                if (users != null && users.size() > 0) {
                    String userIds = "";
                    for (ShareUser item : users) {
                        if (item.selected) {
                            if (TextUtils.isEmpty(userIds)) {
                                userIds = String.valueOf(item.id);
                            } else {
                                userIds = userIds + "," + String.valueOf(item.id);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(userIds)) {
                        favorite.put("users", userIds);
                    } else {
                        favorite.put("users", "[]");
                    }
                } else {
                    favorite.put("users", "[]");
                }
            } else {
                favorite.put("users", "[]");
            }

            // Same joining for groups by getGroupID, keeping only items whose isSelected is true.
            if (isSelectedGroup) {
                if (groups != null && groups.size() > 0) {
                    String groupIds = "";
                    for (MesGroupItem item : groups) {
                        if (item.isSelected()) {
                            if (TextUtils.isEmpty(groupIds)) {
                                groupIds = String.valueOf(item.getGroupID());
                            } else {
                                groupIds = groupIds + "," + String.valueOf(item.getGroupID());
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(groupIds)) {
                        favorite.put("groups", groupIds);
                    } else {
                        favorite.put("groups", "[]");
                    }
                } else {
                    favorite.put("groups", "[]");
                }
            } else {
                favorite.put("groups", "[]");
            }
            // Same joining for hunts, where isConnected marks a hunt as selected.
            if (isSelectedHunt) {
                if (hunts != null && hunts.size() > 0) {
                    String chasseIds = "";
                    for (MesLounges item : hunts) {
                        if (item.isConnected()) {
                            if (TextUtils.isEmpty(chasseIds)) {
                                chasseIds = String.valueOf(item.getLoungeId());
                            } else {
                                chasseIds = chasseIds + "," + String.valueOf(item.getLoungeId());
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(chasseIds)) {
                        favorite.put("hunts", chasseIds);
                    } else {
                        favorite.put("hunts", "[]");
                    }
                } else {
                    favorite.put("hunts", "[]");
                }
            } else {
                favorite.put("hunts", "[]");
            }

            if (!TextUtils.isEmpty(mPublications.getLegend()) && isSelectedLegende) {
                favorite.put("legend", mPublications.getLegend());
            } else {
                favorite.put("legend", "");
            }
            // Observation fields are copied from the stored observation value only when their keys
            // exist; a stored value with no "observation" object throws and makes the method
            // return null.
            String obsPost = PreferenceUtils.getString("obser_value", "", mActivity);
            if (!TextUtils.isEmpty(obsPost)) {
                JSONObject jsonObs = new JSONObject(obsPost);
                JSONObject observation = jsonObs.getJSONObject("observation");
                if (observation.has("category")) {
                    favorite.put("category", observation.getInt("category"));
                }
                if (observation.has("specific")) {
                    favorite.put("specific", observation.getInt("specific"));
                }
                if (observation.has("animal")) {
                    favorite.put("animal", observation.getInt("animal"));
                }
                if (observation.has("attachments")) {
                    JSONArray attachments = observation.getJSONArray("attachments");
                    // An empty attachments array writes no "attachments" key, while a non-empty
                    // one with no checked lines writes an empty array.
                    if (attachments.length() > 0) {
                        JSONArray selectedAttachments = new JSONArray();
                        for (int i = 0; i < attachments.length(); i++) {
                            JSONObject data = attachments.getJSONObject(i);
                            // Attachments are matched to card lines by the attachment index that
                            // displayData stored in each line's id: attachment i is sent only when
                            // a card line with id i is checked.
                            if (isAttachmentChecked(i)) {
                                selectedAttachments.put(data);
                            }
                        }

                        favorite.put("attachments", selectedAttachments);
                    }
                }
                // The card id is added only inside this branch, so it is dropped when no
                // observation value is stored.
                if (cardId != -1) {
                    favorite.put("card", cardId);
                }

            }
            body.put("favorite", favorite);
            content = body.toString();
        } catch (Exception e) {
            // On any failure the stack trace is printed and content stays null.
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Linear search of listCard; an attachment counts as checked when any checked line carries its
     * index as id.
     */
    private boolean isAttachmentChecked(int index) {
        for (ObservationCardDetail detail : listCard) {
            if (detail.id == index && detail.isChecked) {
                return true;
            }
        }
        return false;
    }

    /**
     * In normal mode, loads the "cards" file and returns the labels of the card whose id equals
     * cardId. In search mode, loads "specific_card" and returns the first card's labels, ignoring
     * cardId. Returns an empty list when nothing matches or the file is empty, so callers never
     * get null from the final return.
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
        return new ArrayList<>();
    }

    /**
     * Lists the card lines with checkboxes and keeps cb_fiche in three states: check_active when
     * all lines are checked, check when none are, check_inactive when mixed. Both the constructor
     * and the row clicks scan the fragment's listCard rather than values.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
        private final Context context;
        private ArrayList<ObservationCardDetail> values;

        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;

            // Example: three lines with one checked set both flags false, giving check_inactive
            // and isSelectedFiche false.
            boolean isSelectAll = true;
            boolean isUnSelectAll = true;
            for (ObservationCardDetail item : listCard) {
                if (!item.isChecked) {
                    isSelectAll = false;
                } else {
                    isUnSelectAll = false;
                }
            }

            // Check select all button
            isSelectedFiche = isSelectAll;
            if (isSelectAll) {
                cb_fiche.setImageResource(R.drawable.check_active);
            } else {
                cb_fiche.setImageResource(isUnSelectAll ? R.drawable.check : R.drawable.check_inactive);
            }
        }

        @Override public int getCount() {
            return values.size();
        }

        /**
         * Copies the list container only; the items are shared with listCard, so flag changes made
         * elsewhere show after this call.
         */
        public void refill(ArrayList<ObservationCardDetail> newData) {
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        /**
         * Reuses row views through the ViewHolder tag; the click listener is set again on every
         * bind so it acts on the card now shown in that row.
         */
        @Override public View getView(final int position, View convertView,
                ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.ajout_favoris_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) convertView.findViewById(R.id.txt_card);
                viewHolder.line = convertView.findViewById(R.id.line);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.chk_card);
                viewHolder.content.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ObservationCardDetail card = values.get(position);
            if (card != null) {
                // The last row hides its divider line.
                if (position == getCount() - 1) {
                    viewHolder.line.setVisibility(View.GONE);
                } else {
                    viewHolder.line.setVisibility(View.VISIBLE);
                }
                // Formats the line name and value into the fav_obs string and renders it as HTML.
                Spanned sp = Html.fromHtml(mActivity.getString(R.string.fav_obs, card.name, card.valueText));
                viewHolder.content.setText(sp);

                viewHolder.check.setSelected(card.isChecked);

                final ViewHolder holder = viewHolder;
                convertView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        // Toggles only this line, then rescans every line to update the master
                        // card checkbox and isSelectedFiche.
                        card.isChecked = !card.isChecked;
                        holder.check.setSelected(card.isChecked);

                        boolean isSelectAll = true;
                        boolean isUnSelectAll = true;
                        for (ObservationCardDetail item : listCard) {
                            if (!item.isChecked) {
                                isSelectAll = false;
                            } else {
                                isUnSelectAll = false;
                            }
                        }

                        // Check select all button
                        isSelectedFiche = isSelectAll;
                        if (isSelectAll) {
                            cb_fiche.setImageResource(R.drawable.check_active);
                        } else {
                            cb_fiche.setImageResource(isUnSelectAll ? R.drawable.check : R.drawable.check_inactive);
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Out-of-range positions return null instead of throwing.
         */
        @Override public ObservationCardDetail getItem(int position) {
            if (position < 0 || position >= values.size()) {
                return null;
            }
            return values.get(position);
        }

        class ViewHolder {
            TextView content;
            ImageView check;
            View line;
        }
    }

    /**
     * Lists the matched groups; a row click flips that group's selection, recomputes the group
     * "all" checkbox, then the master sharing checkbox.
     */
    public class GroupAdapter extends ArrayAdapter<MesGroupItem> {
        private final Context context;
        private ArrayList<MesGroupItem> values;

        public GroupAdapter(Context context, ArrayList<MesGroupItem> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<MesGroupItem> newData) {
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override public View getView(final int position, View convertView,
                ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.favoris_group_hunt_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) convertView.findViewById(R.id.txt_card);
                viewHolder.line = convertView.findViewById(R.id.line);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.chk_card);
                viewHolder.content.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows bind to values, which after refill is a copy of groups holding the same item
            // objects, so selections stay shared with the fragment.
            final MesGroupItem groupItem = values.get(position);
            if (groupItem != null) {
                if (position == getCount() - 1) {
                    viewHolder.line.setVisibility(View.GONE);
                } else {
                    viewHolder.line.setVisibility(View.VISIBLE);
                }
                viewHolder.content.setText(groupItem.getGroupName());
                viewHolder.check.setSelected(groupItem.isSelected());

                final ViewHolder holder = viewHolder;
                convertView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        groupItem.setSelected(!groupItem.isSelected());
                        holder.check.setSelected(groupItem.isSelected());
                        boolean isSelectAll = true;
                        boolean isUnSelectAll = true;
                        for (MesGroupItem item : groups) {
                            if (!item.isSelected()) {
                                isSelectAll = false;
                            } else {
                                isUnSelectAll = false;
                            }
                        }
                        // All selected sets the flag on, none selected sets it off, and a mixed
                        // selection shows check_inactive and leaves isSelectedGroup as it was.
                        if (isSelectAll) {
                            isSelectedGroup = true;
                            chk_group.setImageResource(R.drawable.check_active);
                        } else {
                            chk_group.setImageResource(isUnSelectAll ? R.drawable.check : R.drawable.check_inactive);
                            if (isUnSelectAll) {
                                isSelectedGroup = false;
                            }
                        }

                        // The master sharing flag is cleared only when hunt, group, share and user
                        // are all off; otherwise just the image turns active.
                        if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                            isSelectedPartage = false;
                            cb_partage.setImageResource(R.drawable.check);
                        } else {
                            cb_partage.setImageResource(R.drawable.check_active);
                        }

                    }
                });

            }
            return convertView;
        }

        class ViewHolder {
            TextView content;
            ImageView check;
            View line;
        }
    }

    /**
     * Lists the matched hunts, using isConnected as the per-hunt selection; row clicks update the
     * hunt "all" checkbox and the master sharing checkbox.
     */
    public class HuntAdapter extends ArrayAdapter<MesLounges> {
        private final Context context;
        private ArrayList<MesLounges> values;

        public HuntAdapter(Context context, ArrayList<MesLounges> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<MesLounges> newData) {
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override public View getView(final int position, View convertView,
                ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.favoris_group_hunt_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) convertView.findViewById(R.id.txt_card);
                viewHolder.line = convertView.findViewById(R.id.line);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.chk_card);
                viewHolder.content.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final MesLounges mesLounges = values.get(position);
            if (mesLounges != null) {
                if (position == getCount() - 1) {
                    viewHolder.line.setVisibility(View.GONE);
                } else {
                    viewHolder.line.setVisibility(View.VISIBLE);
                }
                viewHolder.content.setText(mesLounges.getLoungeName());
                viewHolder.check.setSelected(mesLounges.isConnected());

                final ViewHolder holder = viewHolder;
                convertView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {

                        mesLounges.setConnected(!mesLounges.isConnected());
                        holder.check.setSelected(mesLounges.isConnected());
                        boolean isSelectAll = true;
                        boolean isUnSelectAll = true;

                        for (MesLounges item : hunts) {
                            if (!item.isConnected()) {
                                isSelectAll = false;
                            } else {
                                isUnSelectAll = false;
                            }
                        }

                        // A mixed selection shows check_inactive and keeps isSelectedHunt
                        // unchanged; only the all-on or all-off cases change the flag.
                        if (isSelectAll) {
                            isSelectedHunt = true;
                            chk_hunt.setImageResource(R.drawable.check_active);
                        } else {
                            chk_hunt.setImageResource(isUnSelectAll ? R.drawable.check : R.drawable.check_inactive);
                            if (isUnSelectAll) {
                                isSelectedHunt = false;
                            }
                        }
                        // The master flag is cleared only when every sharing flag is off, matching
                        // the group adapter.
                        if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                            isSelectedPartage = false;
                            cb_partage.setImageResource(R.drawable.check);
                        } else {
                            cb_partage.setImageResource(R.drawable.check_active);
                        }
                    }
                });
            }

            return convertView;
        }

        class ViewHolder {
            TextView content;
            ImageView check;
            View line;
        }
    }

    /**
     * Lists the stored persons; row clicks flip a person's selected field and update the person
     * "all" checkbox and the master sharing checkbox.
     */
    public class UserAdapter extends ArrayAdapter<ShareUser> {
        private final Context context;
        private ArrayList<ShareUser> values;

        public UserAdapter(Context context, ArrayList<ShareUser> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<ShareUser> newData) {
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override public View getView(final int position, View convertView,
                ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are read from the fragment's users list, while values only supplies the count;
            // both hold the same objects, so positions match.
            final ShareUser shareUser = users.get(position);
            if (shareUser != null) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.favoris_group_hunt_item, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.content = (TextView) convertView.findViewById(R.id.txt_card);
                    viewHolder.line = convertView.findViewById(R.id.line);
                    viewHolder.check = (ImageView) convertView.findViewById(R.id.chk_card);
                    viewHolder.content.setTypeface(helevita_regular);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.content.setText(shareUser.name);
                viewHolder.check.setSelected(shareUser.selected);

                final ViewHolder holder = viewHolder;
                convertView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {

                        shareUser.selected = !shareUser.selected;
                        holder.check.setSelected(shareUser.selected);
                        boolean isSelectAll = true;
                        boolean isUnSelectAll = true;
                        for (ShareUser item : users) {
                            if (!item.selected) {
                                isSelectAll = false;
                            } else {
                                isUnSelectAll = false;
                            }
                        }
                        // Same three cases as the other adapters: all selected sets
                        // isSelectedUser, none clears it, and a mixed selection only changes the
                        // image.
                        if (isSelectAll) {
                            isSelectedUser = true;
                            chk_user.setImageResource(R.drawable.check_active);
                        } else {
                            chk_user.setImageResource(isUnSelectAll ? R.drawable.check : R.drawable.check_inactive);
                            if (isUnSelectAll) {
                                isSelectedUser = false;
                            }
                        }
                        // The person selection takes part in the master check here, alongside
                        // hunt, group and share.
                        if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                            isSelectedPartage = false;
                            cb_partage.setImageResource(R.drawable.check);
                        } else {
                            cb_partage.setImageResource(R.drawable.check_active);
                        }
                    }
                });
            }

            return convertView;
        }

        class ViewHolder {
            TextView content;
            ImageView check;
            View line;
        }
    }
}
