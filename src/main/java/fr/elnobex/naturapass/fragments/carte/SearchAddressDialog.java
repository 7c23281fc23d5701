/*
 * Address search dialog: each text change cancels the lookup in flight and, once the trimmed text
 * has at least MIN_LETTERS characters, starts a new autocomplete request in the background. The
 * request's result then replaces the suggestion list. Choosing a suggestion, pressing the
 * keyboard's search action or tapping validate all go through search, which passes the trimmed
 * text to the listener and closes the dialog. The placesTask field holds the latest lookup, so
 * every dismissal, including the close and cancel buttons, cancels it.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Address search for the map screens: suggestions from the places autocomplete as the user types;
 * the chosen suggestion (or the typed text) goes to the listener, which locates it. The calling
 * screen's "from" code chooses the colour, as in MapTypeDialog.
 */
public class SearchAddressDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Trimmed length needed before a lookup starts: "ab" clears the list, while "abc" queries.
     */
    private static final int MIN_LETTERS = 3;
    /**
     * Caller's screen code; only used to pick the header colour.
     */
    private final int from;
    private final SearchAddressListener listener;
    private EditText etSearch;
    private ArrayAdapter<String> adapter;
    /**
     * Latest lookup only; each newer keystroke cancels it before replacing it.
     */
    private PlacesTask placesTask;

    public SearchAddressDialog(Context context, int from, SearchAddressListener listener) {
        super(context);
        this.from = from;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede setContentView, since window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_address_dialog);
        LinearLayout llRoot = (LinearLayout) findViewById(R.id.root);
        RelativeLayout rlTop = (RelativeLayout) findViewById(R.id.rl_top);
        ListView lvPlaces = (ListView) findViewById(R.id.lv_places);
        etSearch = (EditText) findViewById(R.id.search_editext);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.annuler_layout).setOnClickListener(this);
        findViewById(R.id.validate_layout).setOnClickListener(this);

        int color;
        // Paired codes share a colour: group and group map, hunt and hunt map, live map and live
        // wall; any other code gets the map colour.
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                color = R.color.group_actionbar;
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                color = R.color.chasse_actionbar;
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                color = R.color.map_live_actionbar;
                break;
            default:
                color = R.color.map_actionbar;
                break;
        }
        rlTop.setBackgroundColor(ContextCompat.getColor(mContext, color));

        // Backed by a growable list, because the adapter is cleared and refilled on every result.
        adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lvPlaces.setAdapter(adapter);
        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion text is sent as typed in the list, then trimmed in search.
                search(adapter.getItem(position));
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling first stops an older, slower response from overwriting the list for
                // newer text; onPostExecute drops results of cancelled tasks.
                if (placesTask != null) {
                    placesTask.cancel(true);
                }
                String text = s.toString().trim();
                if (text.length() >= MIN_LETTERS) {
                    placesTask = new PlacesTask();
                    placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
                } else {
                    // Below the minimum the list empties at once, and the pending task has already
                    // been cancelled above.
                    adapter.clear();
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false lets the other
                // actions behave as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(etSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });

        overrideFonts(llRoot);
        ((TextView) findViewById(R.id.title_dialog)).setTypeface(helevita_bold);
        setSizeforDialog(95, 1);
    }

    private void search(String address) {
        // Blank or null input is ignored and the dialog stays open, so nothing reaches the
        // listener.
        if (address == null || address.trim().length() == 0) {
            return;
        }
        // With no listener, a valid search just closes the dialog.
        if (listener != null) {
            listener.onSearchAddress(address.trim());
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.validate_layout:
                search(etSearch.getText().toString());
                break;
            case R.id.close:
            case R.id.annuler_layout:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        if (placesTask != null) {
            placesTask.cancel(true);
        }
        super.dismiss();
    }

    /**
     * GET {places_server}autocomplete/json?input=...; answers {"predictions":[{"description",...}]}.
     */
    private class PlacesTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {

        @Override
        protected List<HashMap<String, String>> doInBackground(String... input) {
            try {
                // Input is URL-encoded, so "rue de la paix" is sent as "rue+de+la+paix", and
                // suggestions are asked for in French.
                String url = mContext.getString(R.string.places_server) + "autocomplete/json?input="
                        + URLEncoder.encode(input[0], "UTF-8") + "&language=fr";
                WebResponse response = BaseWebService.getInstance().getOtherServer(url);
                // Any non-200 answer or exception ends in null, which leaves the current list as
                // it is.
                if (response.code == 200) {
                    return new PlaceJSONParser().parse(new JSONObject(response.content));
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> places) {
            // A null result keeps the current suggestions, and a cancelled task's result is
            // dropped.
            if (places == null || isCancelled()) {
                return;
            }
            // Replaced wholesale, with one row per prediction's description.
            adapter.clear();
            for (HashMap<String, String> place : places) {
                adapter.add(place.get("description"));
            }
        }
    }

    /**
     * Receives the trimmed address the user chose or typed.
     */
    public interface SearchAddressListener {
        void onSearchAddress(String address);
    }
}
