package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.fragments.carte.ListMarkerDialog;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class HMapFragment extends HMapBaseFragment implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {

    private TextView no_data_tv;
    private ListView listView;
    private PullToRefreshListView lsDiscussion;
    private EditText comment_ediitext;
    private ProgressBar progressBar;

    private HashMap<String, Publications> mediaMapList = new HashMap<>();

    private double latitude;
    private boolean isLoading = false;
    private PublicationDB db;

    private String TAG = HMapFragment.class.getName();

    private String ne_Lat;
    private String sw_Lat;
    private String ne_Lng;
    private String sw_Lng;

    private float zoomLevel = 18;

    private ArrayList<Object> listDiscussion = new ArrayList<Object>();

    private LiveDiscussionAdapter adapter;

    private HashMap<Integer, Shape> shapes = new HashMap<>();
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    private boolean parceling;

    private void showMapType() {
        MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int id) {
                setupMapType(id);
            }
        }, 109, parceling, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
        typeDialog.show();
    }

    private List<Publications> multipleMarker(String lat, String longi) {
        Log.d("multiple marker", "begin");
        List<Publications> markerSamePosList = new ArrayList();
        double raidus = 0.01;//km
        double longDegrees = 111.32; // each longitude degree has 111.32 km (at the equator) , varies as you get closer to the poles
        double kmInLongitudeDegree = longDegrees * (Math.cos(latitude / 180.0 * Math.PI)); // 111.32 x Cosine (Latitude)
        double deltLatDegree = raidus / 111.1;
        double deltLongDegree = raidus / kmInLongitudeDegree;
        double minLati = Double.valueOf(lat) - deltLatDegree;
        double maxLati = Double.valueOf(lat) + deltLatDegree;
        double minLongi = Double.valueOf(longi) - deltLongDegree;
        double maxLongi = Double.valueOf(longi) + deltLongDegree;
        int j = 0;
        for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {
            if (Double.valueOf(entry.getValue().getLati()) <= maxLati &&
                    Double.valueOf(entry.getValue().getLati()) >= minLati &&
                    Double.valueOf(entry.getValue().getLongi()) <= maxLongi &&
                    Double.valueOf(entry.getValue().getLongi()) >= minLongi
                    ) {
                markerSamePosList.add(j, entry.getValue());
                j++;
            }
        }
        Log.d("multiple marker", "end");
        return markerSamePosList;
    }

    private void showListMarker(List<Publications> markerSamePosList) {
        Log.d("show list marker", "begin");
        ListMarkerDialog listMarkerDialog = new ListMarkerDialog(mActivity, markerSamePosList);
        listMarkerDialog.show();
    }

    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        private String postCommentText;
        private WebResponse response;
        private Discussion discussion;
        private Intent intent;
        private WebResponse response1;

        public SendMessageDoInBackround(String postCommentText) {
            this.postCommentText = postCommentText;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {

                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_post);
                JSONObject data = new JSONObject();

                String identifer = UUID.randomUUID().toString();

                data.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                data.put("create_time", DateUtils.getCurrentFrDateTime());
                data.put("guid", identifer);

                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {

                    case 200:

                        JSONObject jsonObject = new JSONObject(response.content);

                        if (jsonObject.has("message")) {
                            JSONObject jObj = jsonObject.getJSONObject("message");
                            discussion = DataParseUtils.parseLoungeMessage(jObj);
                        }

                        break;

                    case 401:

                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        } else {
                            String url1;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                        }

                        if (response1.code == 503) {

                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);

                                // Retry the post once the session has been renewed
                                getWebserviceDetails();

                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(response1.content);

                        }

                        break;
                    case 503:

                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        public void runPostExecute() {
            if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                comment_ediitext.setText("");
                no_data_tv.setVisibility(View.GONE);
                lsDiscussion.setVisibility(View.VISIBLE);
                listDiscussion.add(discussion);
                if (adapter == null) {
                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                    lsDiscussion.setAdapter(adapter);
                } else {
                    adapter.refill(listDiscussion);
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                });

                String json = loadJsonFile("live_" + loungeID);

                try {
                    JSONObject json_new = new JSONObject(response.content);
                    if (json_new.has("message")) {
                        JSONObject data = json_new.getJSONObject("message");

                        data.put("type", "message");
                        JSONArray array = new JSONArray();
                        array.put(data);

                        // Prepend the new message to the cached live history
                        if (!TextUtils.isEmpty(json)) {
                            JSONArray jsonArray = new JSONArray(json);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                array.put(jsonArray.getJSONObject(i));
                            }
                        }
                        writeJsonfile("live_" + loungeID, array.toString());
                    }
                } catch (Exception e) {

                }
            } else if (response.code == 403) {

                showToast(R.string.chasse_discussion_limit_chat);
                comment_ediitext.setText("");
                comment_ediitext.setHint(R.string.chasses_chat_hint_limit_chat);

                MesLounges huntObject = HuntDB.getInstance().get(loungeID);
                if (huntObject != null) {
                    huntObject.setAllowAddChat(0);
                    HuntDB.getInstance().update(huntObject);
                }
            }
        }

    }

    private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {
        public GetShapeInBackground() {
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded()) getWebserviceDetails();
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                isLoading = false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (isAdded() && !this.isCancelled()) {
                boolean isDrawShape = true;
                Marker marker;
                int shapeId = shapes.get(values[0]).getId();
                if (shapeMarkerList.containsKey("" + shapeId)) {
                    marker = shapeMarkerList.get("" + shapeId);
                    if (marker != null) {
                        marker.remove();
                        shapeMarkerList.remove("" + shapeId);
                        isDrawShape = false;
                    }
                }
                drawShape(shapes.get(values[0]), isDrawShape);
            }
        }

        public void getWebserviceDetails() {
            try {

                if (isAdded()) {
                    ShapeDB db = ShapeDB.getInstance();
                    isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
                    ArrayList<Shape> shapeList;

                    if (isFilterOn) {
                        String groups = null;
                        String hunts = null;
                        String persons = null;
                        boolean moiFilter = false;
                        boolean amisFilter = false;

                        if (isFilterOn) {
                            groups = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
                            hunts = getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
                            persons = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
                            moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
                            amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);
                            if (TextUtils.isEmpty(groups) && !amisFilter && !moiFilter && TextUtils.isEmpty(hunts))
                                return;
                        }

                        shapeList = db.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), moiFilter, amisFilter, groups, hunts, persons);
                    } else {
                        shapeList = db.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), false, false, null, null, null);
                    }

                    if (shapeList != null && shapeList.size() > 0) {
                        float zoom = getZoomLevel(true);
                        for (Shape shape : shapeList) {
                            if (shape != null) {
                                if (!shapeMarkerList.containsKey("" + shape.getId())) {
                                    shape.zoomLevel = zoom;
                                    shapes.put(shape.getId(), shape);
                                    publishProgress(shape.getId());
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Already drawn: redraw only when the zoom level changed
                                    Shape mShape = shapes.get(shape.getId());
                                    if (mShape.zoomLevel != zoom) {
                                        mShape.zoomLevel = zoom;
                                        publishProgress(mShape.getId());
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

    }
}
