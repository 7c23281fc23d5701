/*
 * Presents a search dialog that lets the user pick a person (type 1), a hunt (type 2) or a group
 * (type 3) and records each pick in a comma-separated preference string of "id_title" entries
 * before closing. Hunts and groups are read from the local databases into the shared `results`
 * list, with a snapshot copied into `oldResults`. Typing then narrows that snapshot on the client
 * through the adapter's Filter. Persons are fetched instead by a background web request and shown
 * without a snapshot. Every path that fills the list also swaps the list and the no-data label, so
 * exactly one of them is visible.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog whose colours, title and data source depend on the `from` and `type` values passed to the
 * constructor.
 */
public class FilterSearchDialogFragment extends BaseDialog {
    private View root;
    private RelativeLayout btn_annuler;
    private TextView no_data, title;
    private ExpandableHeightListView listview;
    private EditText etSearch;
    private RelativeLayout rl_search_button;

    private SearchAdapter adapter;

    /**
     * Rows currently displayed and indexed by list position, so item clicks and the adapter both
     * read from it.
     */
    private ArrayList<SearchResult> results;
    /**
     * Last unfiltered hunt or group result set, used as the source that the text filter narrows;
     * person searches never write to it.
     */
    private ArrayList<SearchResult> oldResults;

    private String TAG = getClass().getName();
    // 1 = person, 2 = agenda (hunt), 3 = group
    private int type;
    private GroupDB groupDB;
    private HuntDB huntDB;
    /**
     * One of the NPConstants FROM_* values, used only to choose the accent colour of the title and
     * both buttons.
     */
    private int from;

    /**
     * Only stores the arguments, because views and databases are set up in onCreate.
     */
    public FilterSearchDialogFragment(Context context, int type, int theme, int from) {
        super(context, theme);
        this.type = type;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before the content view is set, so this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_search_dialog_fragment);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // setStatusBarColor exists only from Lollipop onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }


        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();

        oldResults = new ArrayList<SearchResult>();

        root = findViewById(R.id.root);

        btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);

        no_data = (TextView) findViewById(R.id.no_data);
        listview = (ExpandableHeightListView) findViewById(R.id.lst_result);
        title = (TextView) findViewById(R.id.title);
        etSearch = (EditText) findViewById(R.id.search_text);
        rl_search_button = (RelativeLayout) findViewById(R.id.search_button);

        listview.setVisibility(View.VISIBLE);
        no_data.setVisibility(View.GONE);

        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The keyboard's search action enforces a two-character minimum for every type before
        // running the search that matches the dialog's type.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = etSearch.getText().toString().trim();
                    if (text.length() < 2) {
                        Toast.makeText(mContext, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        // Returns false, so the editor action is not consumed when the text is too
                        // short.
                        return handled;
                    } else {
                        handled = true;
                        switch (type) {
                            case 2:
                                callAgendaSearch(text);
                                break;
                            case 3:
                                callGroupSearch(text);
                                break;
                            case 1:
                                callUserSearch(text);
                                break;
                        }
                    }
                }
                return handled;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Live filtering applies only to hunts and groups; for persons the text is used
                // only when a search is submitted.
                String text = etSearch.getText().toString().trim();
                switch (type) {
                    case 2:
                    case 3:
                        adapter.getFilter().filter(text);
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rl_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the keyboard action, this button enforces the two-character minimum only
                // for persons. Hunt and group searches run with any text, including an empty one,
                // and replace the snapshot that later filtering works from.
                String text = etSearch.getText().toString().trim();
                switch (type) {
                    case 2:
                        callAgendaSearch(text);
                        break;
                    case 3:
                        callGroupSearch(text);
                        break;
                    case 1:
                        if (text.length() < 2) {
                            Toast.makeText(mContext, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        callUserSearch(text);
                        break;
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes `results`, which is the same list the adapter renders, so
                // the clicked row and the stored entry match.
                SearchResult searchResult = results.get(position);
                if (searchResult != null) {
                    // Entries are stored as "id_title", for example "42_Alice". The same format is
                    // appended to whichever preference key matches the type.
                    String value = searchResult.id + "_" + searchResult.title;

                    switch (type) {
                        case 1:
                            // An empty or missing value starts a new list; otherwise the entry is
                            // appended after a comma, unless the same entry is already present.
                            String old_person_values = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
                            if (!TextUtils.isEmpty(old_person_values)) {
                                String[] old_persons_values_array = old_person_values.split(",");
                                if (!isItemInList(old_persons_values_array, value)) {
                                    old_person_values = old_person_values + "," + value;
                                    PreferenceUtils.saveString("tmp_person_filter_value", old_person_values, mContext);
                                }
                            } else {
                                PreferenceUtils.saveString("tmp_person_filter_value", value, mContext);
                            }

                            dismiss();
                            break;
                        case 2:
                            String old_hunt_values = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
                            if (!TextUtils.isEmpty(old_hunt_values)) {
                                String[] old_persons_values_array = old_hunt_values.split(",");
                                if (!isItemInList(old_persons_values_array, value)) {
                                    old_hunt_values = old_hunt_values + "," + value;
                                    PreferenceUtils.saveString("tmp_hunt_filter_value", old_hunt_values, mContext);
                                }
                            } else {
                                PreferenceUtils.saveString("tmp_hunt_filter_value", value, mContext);
                            }

                            dismiss();
                            break;
                        case 3:
                            String old_group_values = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
                            if (!TextUtils.isEmpty(old_group_values)) {
                                String[] old_persons_values_array = old_group_values.split(",");
                                if (!isItemInList(old_persons_values_array, value)) {
                                    old_group_values = old_group_values + "," + value;
                                    PreferenceUtils.saveString("tmp_group_filter_value", old_group_values, mContext);
                                }
                            } else {
                                PreferenceUtils.saveString("tmp_group_filter_value", value, mContext);
                            }
                            dismiss();
                            break;
                    }
                }
            }
        });

        // The list and adapter must exist before the type switch below, because the initial hunt
        // or group search writes into `results` and notifies the adapter.
        results = new ArrayList<SearchResult>();
        adapter = new SearchAdapter();
        listview.setAdapter(adapter);

        overrideFonts(root);

        title.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "helveticaneue-bold-webfont.ttf"));

        // Any `from` value not listed keeps the colours defined in the layout.
        switch (from) {
            case NPConstants.FROM_MUR:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            case NPConstants.FROM_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
        }

        switch (type) {
            case 1:
                title.setText(R.string.txt_map_filter_search_title);
                break;
            case 2:
                title.setText(R.string.tous_search_hint);
                // Passing an empty keyword to the database populates the list as soon as the
                // dialog opens; person search has no such preload.
                callAgendaSearch("");
                break;
            case 3:
                title.setText(R.string.tous_groupe_search_hint);
                callGroupSearch("");
                break;
        }
    }

    /**
     * Matches whole entries only. The pieces are joined and wrapped in commas, so ["3_A","12_B"]
     * becomes ",3_A,12_B,". That string contains ",12_B," but not ",2_B,", which stops a prefix or
     * suffix of another entry from counting as a match.
     */
    private boolean isItemInList(String[] data, String value) {
        return data != null ? ("," + TextUtils.join(",", data) + ",").contains("," + value + ",") : false;
    }

    public void callUserSearch(String mKeyword) {
        Logger.i(TAG, "callUserSearch: " + mKeyword);

        // An empty keyword does nothing; without a connection, a toast is shown and no task
        // starts.
        if (!TextUtils.isEmpty(mKeyword)) {
            if (InternetConnection.isConnected(mContext)) {
                SearchData async = new SearchData(mKeyword);
                async.execute();
            } else {
                showToastNoNetwork();
            }
        }
    }

    public void callGroupSearch(String mKeyword) {
        Logger.i(TAG, "callGroupSearch: " + mKeyword);
        // The keyword is passed straight to the group database; the returned items are mapped to
        // rows that use the numeric id as a string.
        ArrayList<MesGroupItem> tmp = groupDB.get(mKeyword);

        ArrayList<SearchResult> list = new ArrayList<>();

        if (tmp != null && tmp.size() > 0) {
            for (int i = 0; i < tmp.size(); i++) {
                MesGroupItem item = tmp.get(i);
                list.add(new SearchResult("" + item.getGroupID(), item.getGroupName()));
            }
            // A non-empty result replaces both the displayed rows and the filter snapshot.
            results.clear();
            results.addAll(list);
            adapter.notifyDataSetChanged();
            listview.setVisibility(View.VISIBLE);
            no_data.setVisibility(View.GONE);

            oldResults.clear();
            oldResults.addAll(results);

        } else {
            // On no result, `results` and `oldResults` keep their previous contents and only the
            // no-data label is shown.
            listview.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
        }
    }

    public void callAgendaSearch(String mKeyword) {
        Logger.i(TAG, "callAgendaSearch: " + mKeyword);
        // Same flow as the group search, but reads hunts from HuntDB and maps lounge id and name
        // into the rows.
        ArrayList<MesLounges> tmp = huntDB.get(mKeyword);

        ArrayList<SearchResult> list = new ArrayList<>();

        if (tmp != null && tmp.size() > 0) {
            for (int i = 0; i < tmp.size(); i++) {
                MesLounges item = tmp.get(i);
                list.add(new SearchResult("" + item.getLoungeId(), item.getLoungeName()));
            }
            results.clear();
            results.addAll(list);
            adapter.notifyDataSetChanged();
            listview.setVisibility(View.VISIBLE);
            no_data.setVisibility(View.GONE);

            oldResults.clear();
            oldResults.addAll(results);

        } else {
            listview.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Minimal row holding an id and a display title; the click handler combines both into the
     * stored "id_title" entry.
     */
    class SearchResult {
        public String id, title;

        public SearchResult(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Renders `results` and, for hunts and groups, filters `oldResults` by accent- and
     * case-insensitive substring match.
     */
    public class SearchAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;
        private Filter mFilter;

        public SearchAdapter() {

            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the outer dialog's list, so any change to `results` must be followed by
            // notifyDataSetChanged.
            return results.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class ItemViewHolder {
            TextView title;
            View line1;
        }

        /**
         * Builds the filter key: accents are removed, then every character other than an ASCII
         * letter, digit or whitespace, and the result is trimmed. For example, "Été!" becomes
         * "ete" once lowercased by the caller.
         */
        private String getStandardKey(String q) {
            String result = getNormalizerString(q).replaceAll("[^a-zA-Z0-9\\s]", "");
            return StringUtils.isEmpty(result) ? "" : result.trim();
        }

        private String getNormalizerString(String name) {
            // NFD decomposition splits accented letters into a base letter plus a combining mark,
            // and the non-ASCII removal then drops the mark, turning "é" into "e".
            return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }

        @Override
        public Filter getFilter() {
            // The Filter is created once and reused, so repeated keystrokes go through the same
            // instance.
            if (mFilter == null) mFilter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults fResults) {
                    // publishResults runs on the UI thread, so `results` is changed here and not
                    // in performFiltering.
                    if (results == null)
                        results = new ArrayList<SearchResult>();
                    results.clear();
                    // If the values are null, the list stays cleared and no notification is sent.
                    List<SearchResult> tmpList = (List<SearchResult>) fResults.values;
                    if (tmpList != null) {
                        results.addAll(tmpList);
                        notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults Result = new FilterResults();
                    // if constraint is empty return the original names
                    if (constraint.length() == 0) {
                        Result.values = oldResults;
                        Result.count = oldResults.size();
                        return Result;
                    }

                    List<SearchResult> tmpData = new ArrayList<SearchResult>();
                    // If the key ends up empty, for example for input "!!", contains("") is true
                    // and every snapshot row matches.
                    String filterString = getStandardKey(constraint.toString().toLowerCase(Locale.getDefault()));
                    SearchResult item;
                    for (int i = 0; i < oldResults.size(); i++) {
                        item = oldResults.get(i);

                        // Titles are lowercased and stripped of accents but keep their
                        // punctuation, and are then tested for containing the key.
                        String compare = getNormalizerString(item.title.toLowerCase(Locale.getDefault()));
                        if (compare.contains(filterString)) {
                            tmpData.add(item);
                        }
                    }
                    Result.values = tmpData;
                    Result.count = tmpData.size();
                    return Result;
                }
            };
            return mFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Uses the ViewHolder pattern: a recycled convertView reuses its cached child views
            // instead of calling findViewById again.
            SearchResult i = results.get(position);

            if (i != null) {
                ItemViewHolder itemViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.map_search_list_item, parent, false);
                    itemViewHolder = new ItemViewHolder();

                    itemViewHolder.title = (TextView) convertView
                            .findViewById(R.id.text);
                    itemViewHolder.line1 = convertView.findViewById(R.id.line1);

                    convertView.setTag(itemViewHolder);
                } else {
                    itemViewHolder = (ItemViewHolder) convertView.getTag();
                }

                // `helevita_regular` is inherited from BaseDialog and is set on every bind,
                // because recycled rows may come from earlier binds.
                itemViewHolder.title.setTypeface(helevita_regular);
                itemViewHolder.title.setText(i.title);

                // The separator line is hidden only on the last row, so no line sits below the
                // final entry.
                itemViewHolder.line1
                        .setVisibility(position == (results.size() - 1) ? View.GONE : View.VISIBLE);

            }
            return convertView;
        }
    }

    /**
     * Fetches people matching the keyword from the users web service off the main thread and shows
     * them in the list.
     */
    private class SearchData extends AsyncTask<Void, Void, ArrayList<SearchResult>> {

        private String mKeyword;
        private JSONArray jUserArr;
        private JSONObject jsonObj;
        private ArrayList<SearchResult> tempSearchUserList;

        public SearchData(String mKeyword) {
            this.mKeyword = mKeyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The list is created on the UI thread before the background work starts, so
            // doInBackground always has a non-null list to fill and return.
            tempSearchUserList = new ArrayList<>();

            showProgressDialog(true);
        }

        @Override
        protected ArrayList<SearchResult> doInBackground(Void... params) {

            // The URL is made from two string resources joined by "/", followed by "q=" and the
            // URL-encoded keyword.
            String url = mContext.getString(R.string.users_url) + "/" + mContext.getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);

            try {
                WebResponse response = BaseWebService.getInstance().get(url);

                // Only HTTP 200 is parsed; any other status leaves the list empty, which later
                // shows the no-data label.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK: {
                        jsonObj = new JSONObject(response.content);
                        // Each element of the "users" array must have "id" and "fullname". A
                        // missing key throws and stops the loop, and rows added before the failure
                        // are kept.
                        if (null != jsonObj && jsonObj.has("users")) {                /*If data is present*/
                            jUserArr = new JSONArray(jsonObj.getString("users"));

                            for (int i = 0; i < jUserArr.length(); i++) {
                                String id = jUserArr.getJSONObject(i).getString("id");
                                String fullName = jUserArr.getJSONObject(i).getString("fullname");
                                tempSearchUserList.add(new SearchResult(id, fullName));

                            }
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                // Network and JSON errors are only logged, and whatever was collected so far is
                // still returned.
                Logger.e(TAG, "Exception", e);
            }

            return tempSearchUserList;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResult> searchResults) {
            super.onPostExecute(searchResults);

            // The progress indicator shown in onPreExecute is hidden before the outcome is
            // displayed.
            showProgressDialog(false);
            // Person results replace `results` but are not copied into `oldResults`, so the text
            // filter never runs over them.
            if (searchResults != null && searchResults.size() > 0) {
                results.clear();
                results.addAll(searchResults);
                adapter.notifyDataSetChanged();
                listview.setVisibility(View.VISIBLE);
                no_data.setVisibility(View.GONE);
            } else {
                listview.setVisibility(View.GONE);
                no_data.setVisibility(View.VISIBLE);
            }
        }
    }
}
