/*
 * Shows the publication favorites cached locally under "publication_favorite_tmp" and opens the
 * editor for the one tapped. The from value, which defaults to FROM_MUR, comes from the arguments
 * or saved state and is passed on to EditFavorisFragment and to the cancel alert. onCreateView
 * hides the content area and starts GetAddressFromLocal, which parses the cached JSON array on a
 * background thread. The content area is shown only if at least one favorite was parsed.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFavoriteFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private RelativeLayout rlContent;

    private PublicationFavoriteAdapter adapter;
    private ArrayList<PublicationFavorite> values;
    private int from = NPConstants.FROM_MUR;

    /**
     * Stores the from value under "from", the key that onCreate reads and onSaveInstanceState
     * writes.
     */
    public static SelectFavoriteFragment getInstance(int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        SelectFavoriteFragment frag = new SelectFavoriteFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; both paths fall back to FROM_MUR when the key or
        // the arguments are missing.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("from", from);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.select_favorite_fragment, container, false);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);

        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_address_favoris);
        rlContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);

        lstSetting.setExpanded(false);
        // Stays hidden until a load finds at least one favorite, so an empty cache shows no list
        // area at all.
        rlContent.setVisibility(View.GONE);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        setupViews(rootView, true);
        values = new ArrayList<PublicationFavorite>();
        adapter = new PublicationFavoriteAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);
        tvTitle.setTypeface(helevita_bold);
        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into values with no header offset;
                // values holds the same items in the same order as the adapter's copy.
                PublicationFavorite publicationFavorite = values.get(position);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // The editor is added on top of this fragment and put on the back stack, so
                // pressing back removes it and returns to this list.
                ft.addToBackStack("EditFavorisFragment");
                ft.add(R.id.content_frame, EditFavorisFragment.getInstance(publicationFavorite.id, from), "EditFavorisFragment").commit();
            }
        });
        new GetAddressFromLocal(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The listener ignores isFinish, so this screen does nothing of its own after the
                // alert.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isFinish) {
                    }
                });
                break;
            case R.id.btn_back:
                onBackPress();
                break;
        }
    }

    private class GetAddressFromLocal extends AsyncTask<Void, Void, Void> {


        /**
         * Reset in onPreExecute, filled on the background thread and read in onPostExecute.
         */
        ArrayList<PublicationFavorite> tmp;
        boolean loadFromWeb;

        public GetAddressFromLocal(boolean loadFromWeb) {
            this.loadFromWeb = loadFromWeb;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            tmp = new ArrayList<PublicationFavorite>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String strJsonCache = loadJsonFile("publication_favorite_tmp");
                // A null cache leaves tmp empty, so the content area stays hidden.
                if (strJsonCache != null) {
                    Logger.d(getClass().getName(), "Local-publication: " + strJsonCache);
                    JSONArray array = new JSONArray(strJsonCache);
                    if (array != null && array.length() > 0) {
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject favorite = array.getJSONObject(i);
                            // Entries that the parser returns as null are skipped.
                            PublicationFavorite publicationFavorite = DataParseUtils.parsePublicationFav(favorite);
                            if (publicationFavorite != null) {
                                tmp.add(publicationFavorite);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached when the load ends, nothing is touched, not
            // even the progress dialog.
            if (isAdded()) {
                showProgressDialog(false);
                if (tmp != null && tmp.size() > 0) {
                    // Clearing first makes a reload replace the list rather than append
                    // duplicates.
                    values.clear();
                    values.addAll(tmp);
                    adapter.refill(values);
                    rlContent.setVisibility(View.VISIBLE);
                } else {
                    rlContent.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rows show the same star icon with the favorite's name.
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

        class ViewHolder {
            ImageView ivIcon;
            RelativeLayout rlDelete;
            TextView tvTitle;
        }

        /**
         * Copies newData, so the adapter reads its own list and is unaffected by later clears of
         * the fragment's values.
         */
        public void refill(ArrayList<PublicationFavorite> newData) {
            values = new ArrayList<PublicationFavorite>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = (((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pub_favoris_row, parent, false));
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            PublicationFavorite obs = values.get(position);
            if (obs != null) {
                viewHolder.ivIcon.setImageResource(R.drawable.fav_icon_star);
                viewHolder.tvTitle.setText(obs.name);
            }
            return convertView;
        }

        @Override
        public PublicationFavorite getItem(int position) {
            // Returns null for positions outside values instead of throwing.
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }
    }
}
