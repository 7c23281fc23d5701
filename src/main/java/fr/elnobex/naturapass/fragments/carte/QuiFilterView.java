/*
 * Shows the who filters staged in temporary preferences and lets the user drop them one by one.
 * display() reads the tmp_ keys, shows a row for each set boolean filter and a list for each
 * non-empty id string, and gives each list's split entries to its own SearchAdapter. Removing a
 * section, or its last entry, clears the matching tmp_ key and flag, and checkDisableFilter() then
 * tells the ViewListener whether any filter is left. save() copies each tmp_ value to its
 * permanent key, so the tmp_ keys act as a draft until it is called.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

public class QuiFilterView extends LinearLayout implements View.OnClickListener {

    /**
     * Header row of each section; its visibility follows the matching enabled flag.
     */
    private RelativeLayout moi_layout, amis_layout, personne_layout, agenda_layout, groupe_layout;

    private ExpandableHeightListView lst_person, lst_agenda, lst_groupe;
    private LinearLayout personne_content, agenda_content, groupe_content;

    /**
     * One remove button per section; getView() routes all of them to onClick(), which tells them
     * apart by view id.
     */
    private RelativeLayout moi_remove, amis_remove, personne_remove, agenda_remove, groupe_remove;

    private Typeface helevita_regular;
    private Context mContext;
    private ViewListener listener;

    /**
     * Split copies of the comma-separated tmp_ strings; each backs one adapter, which removes from
     * it in place and writes it back.
     */
    private ArrayList<String> listPerson;
    private ArrayList<String> listAgenda;
    private ArrayList<String> listGroupe;

    private SearchAdapter personAdapter;
    private SearchAdapter agendaAdapter;
    private SearchAdapter groupeAdapter;

    /**
     * Track which sections are shown; they stay false until display() runs, and
     * checkDisableFilter() reads all five.
     */
    private boolean moiEnabled;
    private boolean amisEnabled;
    private boolean personEnabled;
    private boolean agendaEnabled;
    private boolean groupEnabled;

    /**
     * The view tree is inflated before listener is set, which works because nothing in getView()
     * calls the listener; display() must still be called afterwards to fill the sections.
     */
    public QuiFilterView(Context context, ViewListener listener) {
        super(context);
        mContext = context;
        addView(getView());
        this.listener = listener;
    }

    public View getView() {
        // Inflated without a parent; the constructor attaches the result to this layout.
        View view = View.inflate(mContext, R.layout.qui_filter_view, null);

        moi_layout = (RelativeLayout) view.findViewById(R.id.moi_layout);
        amis_layout = (RelativeLayout) view.findViewById(R.id.amis_layout);
        personne_layout = (RelativeLayout) view.findViewById(R.id.personne_layout);
        agenda_layout = (RelativeLayout) view.findViewById(R.id.agenda_layout);
        groupe_layout = (RelativeLayout) view.findViewById(R.id.groupe_layout);

        moi_remove = (RelativeLayout) view.findViewById(R.id.moi_remove);
        amis_remove = (RelativeLayout) view.findViewById(R.id.amis_remove);
        personne_remove = (RelativeLayout) view.findViewById(R.id.personne_remove);
        agenda_remove = (RelativeLayout) view.findViewById(R.id.agenda_remove);
        groupe_remove = (RelativeLayout) view.findViewById(R.id.groupe_remove);

        personne_content = (LinearLayout) view.findViewById(R.id.personne_content);
        agenda_content = (LinearLayout) view.findViewById(R.id.agenda_content);
        groupe_content = (LinearLayout) view.findViewById(R.id.groupe_content);

        lst_person = (ExpandableHeightListView) view.findViewById(R.id.lst_person);
        lst_agenda = (ExpandableHeightListView) view.findViewById(R.id.lst_agenda);
        lst_groupe = (ExpandableHeightListView) view.findViewById(R.id.lst_groupe);

        lst_person.setExpanded(true);
        lst_agenda.setExpanded(true);
        lst_groupe.setExpanded(true);

        moi_remove.setOnClickListener(this);
        amis_remove.setOnClickListener(this);
        personne_remove.setOnClickListener(this);
        agenda_remove.setOnClickListener(this);
        groupe_remove.setOnClickListener(this);

        // Loaded once here and applied to every row the adapters bind, so display() must come
        // after this method.
        helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf");
        return view;
    }

    /**
     * Rebuilds every section from the tmp_ preferences; calling it again refreshes the view, and
     * each call replaces the three adapters with new ones over fresh lists.
     */
    public void display() {
        try {
            moiEnabled = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
            moi_layout.setVisibility(moiEnabled ? View.VISIBLE : View.GONE);

            amisEnabled = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);
            amis_layout.setVisibility(amisEnabled ? View.VISIBLE : View.GONE);

            // Null and the empty string both count as no person filter, which matters because an
            // adapter that loses its last entry writes back an empty string. Example:
            // "3_Jean,5_Marc" splits into two rows shown as Jean and Marc.
            String personIds = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
            if (!TextUtils.isEmpty(personIds)) {
                personEnabled = true;
                personne_layout.setVisibility(View.VISIBLE);
                personne_content.setVisibility(View.VISIBLE);
                String splitPerson[] = personIds.split(",");
                listPerson = new ArrayList<String>(Arrays.asList(splitPerson));
                // Type code 1 tells the adapter which tmp_ key and which section to update; 2 is
                // the hunt key for the agenda section and 3 the group key.
                personAdapter = new SearchAdapter(listPerson, 1);
                lst_person.setAdapter(personAdapter);
            } else {
                personEnabled = false;
                personne_layout.setVisibility(View.GONE);
                personne_content.setVisibility(View.GONE);
            }


            String agendaIds = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
            if (!TextUtils.isEmpty(agendaIds)) {
                agendaEnabled = true;
                agenda_layout.setVisibility(View.VISIBLE);
                agenda_content.setVisibility(View.VISIBLE);
                String splitAgenda[] = agendaIds.split(",");
                listAgenda = new ArrayList<String>(Arrays.asList(splitAgenda));
                agendaAdapter = new SearchAdapter(listAgenda, 2);
                lst_agenda.setAdapter(agendaAdapter);
            } else {
                agendaEnabled = false;
                agenda_layout.setVisibility(View.GONE);
                agenda_content.setVisibility(View.GONE);
            }


            String groupeIds = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
            if (!TextUtils.isEmpty(groupeIds)) {
                groupEnabled = true;
                groupe_layout.setVisibility(View.VISIBLE);
                groupe_content.setVisibility(View.VISIBLE);
                String splitGroupe[] = groupeIds.split(",");
                listGroupe = new ArrayList<String>(Arrays.asList(splitGroupe));
                groupeAdapter = new SearchAdapter(listGroupe, 3);
                lst_groupe.setAdapter(groupeAdapter);
            } else {
                groupEnabled = false;
                groupe_layout.setVisibility(View.GONE);
                groupe_content.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Every case keeps the same order: clear the flag, hide the section, drop its tmp_ key,
        // then recompute; the flag must change before checkDisableFilter() reads it.
        switch (v.getId()) {
            case R.id.moi_remove:
                moiEnabled = false;
                moi_layout.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                checkDisableFilter();
                break;

            case R.id.amis_remove:
                amisEnabled = false;
                amis_layout.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_amis_displayshare", mContext);
                checkDisableFilter();
                break;

            case R.id.personne_remove:
                personEnabled = false;
                personne_layout.setVisibility(View.GONE);
                personne_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_person_filter_value", mContext);
                checkDisableFilter();
                break;

            case R.id.agenda_remove:
                agendaEnabled = false;
                agenda_layout.setVisibility(View.GONE);
                agenda_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                checkDisableFilter();
                break;

            case R.id.groupe_remove:
                groupEnabled = false;
                groupe_layout.setVisibility(View.GONE);
                groupe_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_group_filter_value", mContext);
                checkDisableFilter();
                break;

            default:

                break;
        }

    }

    /**
     * Reports false to the listener only when all five flags are false, and true otherwise; it
     * runs after each removal so the caller can update its filter state.
     */
    public void checkDisableFilter() {
        if (!moiEnabled && !amisEnabled && !personEnabled && !agendaEnabled && !groupEnabled)
            listener.isFilterData(false);
        else
            listener.isFilterData(true);
    }

    /**
     * Commits the draft by copying each tmp_ value to its permanent key. A missing tmp_ boolean is
     * saved as false and a missing tmp_ string as an empty string, so the permanent keys are
     * always written, never removed. tmp_filter_value is read here but not written by this class.
     */
    public void save() {
        PreferenceUtils.saveBoolean("filter_value", PreferenceUtils.getBoolean("tmp_filter_value", false, mContext), mContext);
        PreferenceUtils.saveBoolean("moi_displayshare", PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext), mContext);
        PreferenceUtils.saveBoolean("amis_displayshare", PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext), mContext);
        PreferenceUtils.saveString("person_filter_value", PreferenceUtils.getString("tmp_person_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("hunt_filter_value", PreferenceUtils.getString("tmp_hunt_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("group_filter_value", PreferenceUtils.getString("tmp_group_filter_value", "", mContext), mContext);
    }

    public interface ViewListener {
        public void isFilterData(boolean isFilter);
    }

    /**
     * Inner, non-static adapter, so its click handler can change the outer flags, layouts and
     * preferences directly; type selects the section, 1 person, 2 agenda, 3 group.
     */
    public class SearchAdapter extends BaseAdapter {

        private int type;
        private LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private ArrayList<String> data;

        public SearchAdapter(ArrayList<String> data, int type) {
            this.data = data;
            this.type = type;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the entry string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Entries are expected as id_label: the text before the first underscore is the id and
            // the rest is shown, so "12_Paul Martin" shows "Paul Martin". An empty entry is
            // skipped and convertView is returned as given.
            final String entry = data.get(position);
            if (!TextUtils.isEmpty(entry)) {
                int indexId = entry.indexOf("_");
                String idNotif = entry.substring(0, indexId);
                String content = entry.substring(indexId + 1, entry.length());
                // Row views are reused through a holder kept in the tag, so findViewById runs only
                // when a row is first inflated.
                ItemViewHolder itemViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.filter_qui_item, parent, false);
                    itemViewHolder = new ItemViewHolder();
                    itemViewHolder.title = (TextView) convertView.findViewById(R.id.text);
                    itemViewHolder.rl_remove = (RelativeLayout) convertView.findViewById(R.id.delete);
                    itemViewHolder.line1 = convertView.findViewById(R.id.line1);
                    convertView.setTag(itemViewHolder);
                } else {
                    itemViewHolder = (ItemViewHolder) convertView.getTag();
                }
                itemViewHolder.title.setTypeface(helevita_regular);
                itemViewHolder.title.setText(content);
                itemViewHolder.rl_remove.setVisibility(View.VISIBLE);
                // A new listener is set on each bind, so it holds the position this row was last
                // bound to.
                itemViewHolder.rl_remove.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes from the shared list in place; when it empties, the section
                        // header is hidden, its key removed and its flag cleared before the
                        // listener is told.
                        data.remove(position);
                        if (data.size() == 0) {
                            switch (type) {
                                case 1:
                                    personEnabled = false;
                                    personne_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_person_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                case 2:
                                    agendaEnabled = false;
                                    agenda_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                case 3:
                                    groupEnabled = false;
                                    groupe_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_group_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                default:

                                    break;
                            }
                        }
                        // The list is refreshed, then saved, so rows and the stored string match;
                        // saveData() runs even after the key was removed, so an emptied section
                        // ends with an empty string stored rather than no key.
                        notifyDataSetChanged();
                        saveData();
                    }
                });

                // The divider is hidden only under the last row.
                itemViewHolder.line1.setVisibility(position == data.size() - 1 ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Joins the remaining entries with commas, without a trailing one, and writes them to this
         * adapter's tmp_ key. Example: ["12_Paul", "7_Anne"] gives "12_Paul,7_Anne" and an empty
         * list gives "". An unknown type writes nothing.
         */
        public void saveData() {
            String saveElement = "";

            for (int i = 0; i < data.size(); i++) {
                if (i < data.size() - 1)
                    saveElement += data.get(i) + ",";
                else
                    saveElement += data.get(i);
            }

            switch (type) {
                case 1:
                    PreferenceUtils.saveString("tmp_person_filter_value", saveElement, mContext);
                    break;
                case 2:
                    PreferenceUtils.saveString("tmp_hunt_filter_value", saveElement, mContext);
                    break;
                case 3:
                    PreferenceUtils.saveString("tmp_group_filter_value", saveElement, mContext);
                    break;
                default:
                    break;
            }
        }

        class ItemViewHolder {
            TextView title;
            RelativeLayout rl_remove;
            View line1;
        }
    }


}
