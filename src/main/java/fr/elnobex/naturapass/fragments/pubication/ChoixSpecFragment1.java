/*
 * Fragment that shows the first level of an observation category tree and routes the user's
 * choice. onCreateView starts GetTree, which asks the server for the category model matching the
 * publication's coordinates. GetTree resolves that model against the cached "tree" JSON file, or
 * fetches it by model name, or falls back to its "default" branch, and writes the chosen branch to
 * "new_tree". When it finishes it starts GetObservationLocalDoInBackground, which reads "new_tree"
 * back and fills the list through displayData. A tapped row opens a deeper level or a card form,
 * or ends the choice in one of three ways depending on whether publication and publicationFavorite
 * are null.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoixSpecFragment1 extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack, btnCancel;
    private ArrayList<Observation> observations;
    private LinearLayout llContent;
    private ExpandableHeightListView lstYourObservation;
    private YourObservationAdapter observationAdapter;
    private DisplayImageOptions options;

    private Publications publication;
    private PublicationFavorite publicationFavorite;
    /**
     * Stays FROM_MUR when neither the saved state nor the arguments carry a "from" value.
     */
    private int from = NPConstants.FROM_MUR;

    private TextView tvFavoris;

    /**
     * Packs the three values under the keys "from", "favorite" and "post", which onCreate reads
     * back. Either Parcelable may be null, and that null decides which ending the item click
     * takes.
     */
    public static ChoixSpecFragment1 getInstance(Publications publications, PublicationFavorite publicationFavorite, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", publicationFavorite);
        bundle.putParcelable("post", publications);
        ChoixSpecFragment1 fragment = new ChoixSpecFragment1();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read first, so a favourite changed by a row tap is restored as it was
        // saved, not as it was first passed in.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            // With no arguments both objects stay null, which sends a leaf tap to the share
            // screen.
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("post", publication);
        savedInstanceState.putInt("from", from);
        savedInstanceState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.choix_spec_niv1, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        tvFavoris = (TextView) rootView.findViewById(R.id.tv_favoris);
        llContent = (LinearLayout) rootView.findViewById(R.id.content);
        // Stays hidden until displayData gets a non-empty list.
        llContent.setVisibility(View.GONE);

        lstYourObservation = (ExpandableHeightListView) rootView.findViewById(R.id.lst_your_observation);
        lstYourObservation.setExpanded(true);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        lstYourObservation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft;
                // position indexes observations, the same list object the adapter displays, so the
                // tapped row and the looked-up item match.
                Observation obs = observations.get(position);
                // Only checked children count. If any remain, the next level opens in
                // ChoixSpecFragment2; otherwise obs is treated as a leaf.
                ArrayList<Observation> childs = Utils.getCheckedObservation(obs.childs);
                if (childs != null && childs.size() > 0) {
                    ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, ChoixSpecFragment2.getInstance(publication, publicationFavorite, obs, from), "ChoixSpecFragment2").commit();
                } else {
                    // Stored so that the favourite branch below can read the leaf's name back as
                    // its category_tree.
                    PreferenceUtils.saveString("obser_selected_parent", obs.name, mActivity);
                    // A cardId of -1 marks a leaf without a card; any other value opens the card
                    // form for it.
                    if (obs.cardId != -1) {
                        ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, obs, from, false, null), "ChoixSpecCardsFragment")
                                .commit();
                    } else {
                        // The last argument is true only when no publication is being edited. The
                        // resulting JSON is saved under "obser_value" only when it is non-empty.
                        String data = DataParseUtils.getObservationJson(null, obs, 0, publication == null);
                        if (!TextUtils.isEmpty(data)) {
                            Logger.d(this.getClass().getName(), data);
                            PreferenceUtils.saveString("obser_value", data, mActivity);
                        }
                        ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        // No publication and no favourite opens the share screen. A favourite is
                        // rewritten and control returns to EditFavorisFragment. An existing
                        // publication is sent to the server in the background.
                        if (publication == null) {
                            if (publicationFavorite == null) {
                                ft.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
                            } else {
                                publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                                // specific 0 and card_id -1 drop any card data the favourite held,
                                // because this leaf has no card.
                                publicationFavorite.specific = 0;
                                publicationFavorite.card_id = -1;
                                publicationFavorite.category_id = obs.id;
                                PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                                mActivity.returnFragmentByName("EditFavorisFragment");
                            }

                        } else {
                            // The update runs with TYPE_OBSERVATION. In the callback the returned
                            // observation is copied into the local publication whenever
                            // updatedPubs is non-null, even if isfinish is false. The alert
                            // appears only when isfinish is true.
                            new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
                                @Override
                                public void finish(boolean isfinish, Publications updatedPubs) {
                                    if (updatedPubs != null) {
                                        publication.setObservation(updatedPubs.getObservation());
                                    }
                                    if (isfinish) {
                                        showAlertEditPublication(new AlertListener() {
                                            @Override
                                            public void finish(boolean isFinish) {

                                                // Pops entries from the top of the back stack down
                                                // to the index getIndex returns for
                                                // EditListFragment. For example, with 6 entries and
                                                // an index of 2, i runs 5, 4, 3, 2, giving four
                                                // pops. The application-level edit state is then
                                                // cleared.
                                                int mainEditList = getIndex("EditListFragment");
                                                FragmentManager manager = mActivity.getSupportFragmentManager();
                                                int fragmentCount = manager.getBackStackEntryCount();
                                                for (int i = fragmentCount - 1; i >= mainEditList; i--) {
                                                    manager.popBackStack();
                                                }
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);

                                            }
                                        });
                                    }
                                }
                            }, UpdatePublicationDoInBackground.TYPE_OBSERVATION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }
                }
            }
        });

        // A corner radius of half the image size draws the image as a circle. RGB_565 stores no
        // alpha and uses two bytes per pixel. The same placeholder covers loading, an empty URI
        // and a failed load.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter holds this same list object; displayData refills it in place and then
        // notifies the adapter.
        observations = new ArrayList<>();
        observationAdapter = new YourObservationAdapter(mActivity, observations);
        lstYourObservation.setAdapter(observationAdapter);
        setupViews(rootView, true);
        tvFavoris.setTypeface(helevita_bold);
        // Starts the chain: the list is filled only after GetTree and the task it starts have both
        // finished.
        new GetTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Clears any card chosen earlier so it does not carry over into this selection.
        PreferenceUtils.remove("obser_selected_card", mActivity);
        return rootView;
    }

    /**
     * Builds the first-level list from local data, preferring the "new_tree" file that GetTree
     * just wrote.
     */
    private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {

        private ArrayList<Observation> tmp;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        protected ArrayList<Observation> doInBackground(Void... params) {
            String treeData = loadCommonJsonFile("new_tree");

            if (!TextUtils.isEmpty(treeData)) {
                tmp = DataParseUtils.getAllObservation(treeData);
            } else {
                // When "new_tree" is empty, the bundled category_pro resource is parsed and saved,
                // then the "tree" file is read and its "default" branch is used.
                try {
                    treeData = Utils.loadJsonFromResource(mActivity, R.raw.category_pro);
                    if (!TextUtils.isEmpty(treeData)) {
                        DataParseUtils.parserAndSaveObservation(treeData, mActivity);
                        treeData = loadCommonJsonFile("tree");
                        JSONObject json = new JSONObject(treeData);
                        if (json.has("default")) {
                            tmp = DataParseUtils.getAllObservation(json.getJSONArray("default").toString());
                        }
                    }
                } catch (Exception e) {
                    // Any failure here leaves tmp unset, so only the filtering below runs on it.
                    e.printStackTrace();
                }

            }
            // Only checked observations are returned for display.
            return Utils.getCheckedObservation(tmp);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // If the fragment is no longer attached, nothing touches its views.
            if (isAdded()) {
                showProgressDialog(false);
                // An empty or null result skips displayData, so the content stays hidden.
                if (result != null && result.size() > 0) {
                    displayData(result);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shows the content and swaps in a non-empty result; an empty or null one hides the content
     * instead.
     */
    public void displayData(ArrayList<Observation> result) {
        if (result != null && result.size() > 0) {
            llContent.setVisibility(View.VISIBLE);
            observations.clear();
            observations.addAll(result);
            observationAdapter.notifyDataSetChanged();
        } else {
            llContent.setVisibility(View.GONE);
        }
    }

    public class YourObservationAdapter extends ArrayAdapter<Observation> {
        private final Context context;
        private final ArrayList<Observation> values;

        public YourObservationAdapter(Context context, ArrayList<Observation> values) {
            // The layout resource id is -1 because getView inflates each row itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once; recycled views reuse the ViewHolder stored in their tag,
            // which avoids repeated findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Observation obs = values.get(position);
            // The icon is hidden on every row, so only the title is shown.
            viewHolder.ivIcon.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(obs.name);
            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // Shows the cancel-publication alert for the current origin; the listener passed
                // in does nothing on its own.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isFinish) {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Picks the category branch for the current location and writes it to the "new_tree" file for
     * GetObservationLocalDoInBackground to read.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {

        private WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh WebResponse keeps response non-null even if no request is made.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays true until some non-empty branch has been written to "new_tree".
            boolean isLoadDefault = true;
            String url;
            String model = "";
            if (ConnectivityUtils.isConnected(mActivity)) {
                try {
                    // Coordinates come from the publication being edited, or else from the
                    // publication the application currently holds.
                    if (publication != null) {
                        url = "v2/categories/geolocated?lat=" + publication.getLati() + "&lng=" + publication.getLongi();
                    } else {
                        Publications pub = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                        url = "v2/categories/geolocated?lat=" + pub.getLati() + "&lng=" + pub.getLongi();
                    }

                    response = BaseWebService.getInstance(15).get(url);
                    if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                        JSONObject json = new JSONObject(response.content);
                        // Two response shapes are handled. With "model", the name is looked up in
                        // the cached "tree" file, so {"model":"X"} works only if the file already
                        // has a non-empty "X" array. With "tree", the array is written as-is.
                        if (json.has("model")) {
                            model = json.getString("model");
                            String treeData = loadCommonJsonFile("tree");
                            JSONObject jsonTree = new JSONObject(treeData);
                            if (jsonTree.has(model)) {
                                JSONArray arrTree = jsonTree.getJSONArray(model);
                                if (arrTree != null && arrTree.length() > 0) {
                                    writeCommonJsonfile("new_tree", arrTree.toString());
                                    isLoadDefault = false;
                                }
                            }
                        } else if (json.has("tree")) {
                            JSONArray arrTree = json.getJSONArray("tree");
                            if (arrTree != null && arrTree.length() > 0) {
                                writeCommonJsonfile("new_tree", arrTree.toString());
                                isLoadDefault = false;
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Any network or JSON error is logged and leaves isLoadDefault true. model may
                    // already be set, which allows the second request below.
                    Logger.e(this.getClass().getName(), "", ex);
                }
            }

            if (isLoadDefault) {
                boolean isloadfalse = true;
                // The second request is made only when a model name was received but the cache had
                // no usable branch for it.
                if (!TextUtils.isEmpty(model) && ConnectivityUtils.isConnected(mActivity)) {
                    url = "v2/categories/tocachesystem/withoutanimals?receivername=" + model;
                    try {

                        response = BaseWebService.getInstance(15).get(url);
                        if (response.code == 200) {
                            JSONObject json = new JSONObject(response.content);
                            if (json.has("tree")) {
                                Object obj = json.get("tree");
                                // The "tree" value must be an object keyed by model name; any
                                // other shape falls through to the default branch.
                                if (obj instanceof JSONObject) {
                                    JSONObject trees = json.getJSONObject("tree");
                                    if (trees.has(model)) {
                                        JSONArray arrDefaultTree = trees.getJSONArray(model);
                                        if (arrDefaultTree != null && arrDefaultTree.length() > 0) {
                                            writeCommonJsonfile("new_tree", arrDefaultTree.toString());
                                            // Add to tree file
                                            String treeData = loadCommonJsonFile("tree");
                                            JSONObject jsonCache = new JSONObject(treeData);
                                            // Caches the fetched branch in the "tree" file under
                                            // the model name, so a later lookup for the same model
                                            // is served by the first path.
                                            jsonCache.put(model, arrDefaultTree);
                                            writeCommonJsonfile("tree", jsonCache.toString());
                                            isloadfalse = false;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Last resort: copies the cached "default" branch. If it is absent, "new_tree"
                // keeps whatever it held before.
                if (isloadfalse) {
                    String treeData = loadCommonJsonFile("tree");
                    try {
                        JSONObject json = new JSONObject(treeData);
                        if (json.has("default")) {
                            writeCommonJsonfile("new_tree", json.getJSONArray("default").toString());
                        }
                    } catch (Exception ex) {
                        Logger.e(this.getClass().getName(), "", ex);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs after the tree files are settled, so the local loader reads the "new_tree"
            // written above.
            new GetObservationLocalDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the action bar and resets the toolbar colour and title each time the fragment
        // resumes.
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
    }
}
