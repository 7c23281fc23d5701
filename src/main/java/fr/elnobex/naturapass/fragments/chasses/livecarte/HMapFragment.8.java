package fr.elnobex.naturapass.fragments.chasses.livecarte;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the hunt's live feed, where publications and messages are mixed in one pull-to-refresh
 * list.
 */
public class HMapFragment extends HMapBaseFragment implements View.OnClickListener,
        SensorEventListener, OnMapReadyCallback {

    /**
     * This is the list the adapter reads. It is changed in place and then handed back through
     * refill.
     */
    private ArrayList<Object> listDiscussion = new ArrayList<>();
    private PullToRefreshListView lsDiscussion;
    private ListView listView;
    private LiveDiscussionAdapter adapter;
    private TextView no_data_tv;
    private DisplayImageOptions options_avatar;

    /**
     * Renders the two item types with two layouts. Each layout's holder is stored in the row's
     * tag.
     */
    public class LiveDiscussionAdapter extends ArrayAdapter<Object> {
        private ArrayList<Object> items;
        private LayoutInflater vi;

        public LiveDiscussionAdapter(Context context, ArrayList<Object> items) {
            super(context, 0, items);
            this.items = items;
            this.vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * getCount and getView read from items, so the new list is used from the next layout pass.
         * Both callers pass listDiscussion itself.
         */
        public void refill(ArrayList<Object> newList) {
            this.items = newList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The previous item is read only to decide between the section header and the divider.
            Object ei = items.get(position);
            Object ce = null;
            if(position > 0)
                ce = items.get(position - 1);

            if (ei == null) {
                return convertView;
            } else if (ei instanceof Publications) {
                final Publications publications = (Publications) ei;
                PublicationViewHolder holder = null;
                // The adapter declares no separate view types, so a recycled view may carry either
                // layout. A view tagged with the other holder type is inflated again rather than
                // cast.
                if (convertView == null || convertView.getTag() instanceof DiscussionViewHolder) {
                    convertView = vi.inflate(R.layout.live_publication_item, null);
                    holder = new PublicationViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                    holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
                    holder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);
                    holder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
                    holder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);
                    holder.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
                    holder.line = convertView.findViewById(R.id.line);
                    holder.header = (TextView) convertView.findViewById(R.id.txt_title);
                    holder.ll_root = (RelativeLayout)convertView.findViewById(R.id.publication_item);
                    holder.post_layout = (RelativeLayout)convertView.findViewById(R.id.post_layout);
                    holder.post_image = (ImageView)convertView.findViewById(R.id.post_image);
                    holder.title_photo = (TextView)convertView.findViewById(R.id.title_photo);

                    holder.username_tv.setTypeface(helevita_bold);
                    holder.desc_tv.setTypeface(helevita_regular);
                    holder.time.setTypeface(helevita_regular);
                    holder.tv_obs.setTypeface(helevita_regular);
                    holder.header.setTypeface(helevita_regular);
                    holder.title_photo.setTypeface(helevita_regular);
                    convertView.setTag(holder);
                } else {
                    holder = (PublicationViewHolder) convertView.getTag();
                }

                holder.ll_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail is added on top of content_frame and pushed on the back
                        // stack, so Back returns to this list.
                        PostDetaiFragment frag = PostDetaiFragment.getInstance(publications, null, loungeObject, 109, false);
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                    }
                });

                // The holder may come from a recycled row, so both are reset before the header and
                // divider are decided.
                holder.ll_title.setVisibility(View.GONE);
                holder.line.setVisibility(View.GONE);

                // The section header is shown only where the item type changes
                if(ce != null) {
                    // Two publications in a row are split by a divider line. The first publication
                    // after a message, or at position 0, gets the header instead.
                    if (ce instanceof Publications) {
                        holder.ll_title.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_title.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);
                    }
                }else{
                    holder.ll_title.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                }

                String imagePath = publications.getOwnerProfilePicture();
                if (!TextUtils.isEmpty(imagePath)) {
                    imagePath = BaseWebService.getBaseImageUrl() + imagePath;
                    holder.image.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imagePath, holder.image, options_avatar);
                }else{
                    holder.image.setVisibility(View.GONE);
                }

                String firstName = publications.getOwnerFirstName();
                String lastName = publications.getOwnerLastName();
                // Joining examples: first name only gives "A", first and last give "A B", and last
                // name only gives " B" with a leading space.
                String fullName = "";
                if (!TextUtils.isEmpty(firstName)) {
                    fullName = firstName;
                }

                if (!TextUtils.isEmpty(lastName)) {
                    fullName = fullName + " " + lastName;
                }
                if (!TextUtils.isEmpty(fullName)) {
                    holder.username_tv.setText(fullName);
                } else {
                    holder.username_tv.setText("");
                }

                if (publications.getContent() != null) {
                    String content = publications.getContent();
                    // Html.fromHtml treats raw newlines as whitespace, so they become <br/> before
                    // parsing. Only real newline characters are converted here; unescapeJava runs
                    // afterwards.
                    content = content.replaceAll("\n", "<br/>");
                    holder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(content)));
                }

                if(publications.getMediaPath() != null && publications.getMediaPath().length() > 0) {
                    // A media type of "100" shows the photo icon and label. Any other value,
                    // including an unexpected one, shows the video icon and label.
                    if (publications.getMediaType().equals("100")) {
                        holder.post_image.setImageResource(R.drawable.icon_photo);
                        holder.title_photo.setText(mActivity.getString(R.string.live_txt_photo));
                    }
                    else {
                        holder.post_image.setImageResource(R.drawable.icon_video);
                        holder.title_photo.setText(mActivity.getString(R.string.live_txt_video));
                    }

                    holder.post_layout.setVisibility(View.VISIBLE);
                }else{
                    holder.post_layout.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(publications.getCreated())) {
                    // The server timestamp includes a zone offset and is shown as day-month-year
                    // hour:minute.
                    long createdDate = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", publications.getCreated());
                    String time = DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", createdDate);
                    holder.time.setText(time);
                }

                if (publications.getObservation() != null && publications.getObservation().size() > 0) {
                    holder.ll_obs.setVisibility(View.VISIBLE);
                    holder.ll_obs_content.setVisibility(View.VISIBLE);

                    // Only the first observation of a publication is displayed.
                    Observation observation = (Observation) publications.getObservation().get(0);

                    String obsText = "";
                    // The tree entries are joined with " / ". For example, three entries a, b, c
                    // give "a / b / c", and no entries give "" and hide the block.
                    int treesSize = observation.trees.size();
                    for (int i = 0; i < treesSize; i++) {
                        if (i == treesSize - 1) {
                            obsText += observation.trees.get(i);
                        } else {
                            obsText += observation.trees.get(i) + " / ";
                        }
                    }

                    if (!TextUtils.isEmpty(obsText)) {
                        holder.tv_obs.setText(obsText);
                        if (observation.attachments.size() > 0) {
                            // Rows from the recycled view are removed before the attachments are
                            // added again, so they do not pile up.
                            holder.ll_obs_content.removeAllViews();
                            holder.ll_obs_attachments.setVisibility(View.VISIBLE);
                            for (Map.Entry<String, String> entry : observation.attachments.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                TextView tv = new TextView(mActivity);
                                // Each attachment is rendered as one line from the obs_live_hunt
                                // string, with key and value filled in and the result parsed as
                                // HTML.
                                Spanned sp = Html.fromHtml(mActivity.getString(R.string.obs_live_hunt, key, value));
                                tv.setText(sp);
                                holder.ll_obs_content.addView(tv);
                            }
                        } else {
                            holder.ll_obs_attachments.setVisibility(View.GONE);
                        }
                    } else {
                        holder.ll_obs.setVisibility(View.GONE);
                        holder.ll_obs_content.setVisibility(View.GONE);
                    }
                } else {
                    holder.ll_obs.setVisibility(View.GONE);
                    holder.ll_obs_content.setVisibility(View.GONE);
                }

            } else if (ei instanceof Discussion) {
                Discussion discussion = (Discussion) ei;
                DiscussionViewHolder holder = null;
                if (convertView == null || convertView.getTag() instanceof PublicationViewHolder) {
                    convertView = vi.inflate(R.layout.live_discussion_item, null);
                    holder = new DiscussionViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.dis_image);
                    holder.username_tv = (TextView) convertView.findViewById(R.id.dis_username_tv);
                    holder.desc_tv = (TextView) convertView.findViewById(R.id.dis_desc_tv);
                    holder.time = (TextView) convertView.findViewById(R.id.dis_time);
                    holder.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
                    holder.line = convertView.findViewById(R.id.line);
                    holder.header = (TextView) convertView.findViewById(R.id.txt_title);

                    holder.username_tv.setTypeface(helevita_bold);
                    holder.desc_tv.setTypeface(helevita_regular);
                    holder.time.setTypeface(helevita_regular);
                    holder.header.setTypeface(helevita_regular);
                    convertView.setTag(holder);
                } else {
                    holder = (DiscussionViewHolder) convertView.getTag();

                }

                holder.ll_title.setVisibility(View.GONE);
                holder.line.setVisibility(View.GONE);
                if(ce != null) {
                    // Same rule as for publications: a message after a message gets a divider, and
                    // a message after anything else gets the header.
                    if (ce instanceof Discussion) {
                        holder.ll_title.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_title.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);
                    }
                }else{
                    holder.ll_title.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                }

                String imagePath = discussion.getOwnerProfilePicture();
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + imagePath, holder.image, options_avatar);

                // The literal string "null" is treated as a missing name, as well as an empty one.
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null")) {
                    holder.username_tv.setText(discussion.getOwnerFullName());
                }
                holder.desc_tv.setText(StringEscapeUtils.unescapeJava(discussion.getContent()));

                if (!TextUtils.isEmpty(discussion.getCreated())) {
                    long createdDate = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", discussion.getCreated());
                    String time = DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", createdDate);
                    holder.time.setText(time);
                }
            }

            return convertView;
        }

        class PublicationViewHolder {
            ImageView image;
            TextView username_tv;
            TextView desc_tv;
            TextView time;
            TextView header;

            LinearLayout ll_obs;
            TextView tv_obs;
            LinearLayout ll_obs_attachments;
            LinearLayout ll_obs_content;
            LinearLayout ll_title;
            View line;

            RelativeLayout ll_root;
            RelativeLayout post_layout;
            ImageView post_image;
            TextView title_photo;
        }

        class DiscussionViewHolder {
            ImageView image;
            TextView username_tv;
            TextView desc_tv;
            TextView time;
            TextView header;
            LinearLayout ll_title;
            View line;
        }
    }

    /**
     * isShowLoading shows the progress dialog. reloadList fetches offset 0 and replaces the list;
     * otherwise the next page is prepended.
     */
    class GetLiveDiscussion extends AsyncTask<Void, Void, ArrayList<Object>> {
        private WebResponse response;
        private boolean isShowLoading = false;
        private boolean reloadList = false;

        public GetLiveDiscussion(boolean isShowLoading, boolean reloadList) {
            this.isShowLoading = isShowLoading;
            this.reloadList = reloadList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh response is set here so that onPostExecute can read its code even if
            // doInBackground never replaces it, as happens offline or when the request throws.
            response = new WebResponse();
            if (isShowLoading) {
                showProgressDialog(true);
            }
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            // Pages hold at most 20 items. A reload always asks for offset 0.
            String url = "v2/hunts/" + loungeID + "/publication/discussion?limit=20&offset=";
            if (reloadList) {
                url += "0";
            } else {
                // The offset is the number of items held now, both publications and messages.
                // Objects skipped during parsing are not counted, so the offset can be smaller
                // than the number of objects the server has sent.
                url += listDiscussion.size();
            }

            ArrayList<Object> tmp = new ArrayList<>();
            boolean connected = ConnectivityUtils.isConnected(mActivity);
            try {
                if (connected) {
                    response = BaseWebService.getInstance().get(url);
                    if (response.code == 200) {
                        JSONArray array = new JSONArray(response.content);
                        int size = array.length();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Objects with no type, or with a type other than publication or
                                // message, are skipped.
                                if (object.has("type")) {
                                    String type = object.getString("type");
                                    if (type.equalsIgnoreCase("publication")) {
                                        Publications item = DataParseUtils.parsePublication(object);
                                        tmp.add(item);
                                    } else if (type.equalsIgnoreCase("message")) {
                                        Discussion item = DataParseUtils.parseLoungeMessage(object);
                                        tmp.add(item);
                                    }
                                }
                            }
                        }

                        // Only the first page is cached for offline display
                        if (reloadList)
                            writeJsonfile("live_" + loungeID, response.content);
                    }
                }
            } catch (Exception e) {
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            lsDiscussion.onRefreshComplete();
                if (result != null) {
                    if (result.size() > 0) {
                        no_data_tv.setVisibility(View.GONE);
                        lsDiscussion.setVisibility(View.VISIBLE);
                        if (reloadList)
                            listDiscussion.clear();
                        // The page is reversed and then put in front of what is held, so each
                        // further page goes above the items already shown. After a reload the list
                        // is just the reversed first page.
                        Collections.reverse(result);
                        listDiscussion.addAll(0, result);
                        if (adapter == null) {
                            adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                            lsDiscussion.setAdapter(adapter);
                        } else {
                            adapter.refill(listDiscussion);
                        }


                        // This is posted so the selection runs after the list has taken in the new
                        // data.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reload jumps to the last item, the end of the reversed first
                                // page. Loading more jumps to position 0, where the older page was
                                // inserted.
                                if(reloadList)
                                    listView.setSelection(adapter.getCount() - 1);
                                else {
                                    listView.setSelection(0);
                                }
                            }
                        });
                    }else{
                        // An empty result clears the list only on a reload that really got 200.
                        // When offline, or when the request fails, whatever is already displayed
                        // is kept.
                        if (reloadList && response.code == 200) {
                            listDiscussion.clear();
                            try {
                                if (adapter == null) {
                                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                                    lsDiscussion.setAdapter(adapter);
                                } else {
                                    adapter.refill(listDiscussion);
                                }
                                no_data_tv.setVisibility(View.VISIBLE);
                                lsDiscussion.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (reloadList && response.code == 200) {
                        listDiscussion.clear();
                        try {
                            if (adapter == null) {
                                adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                                lsDiscussion.setAdapter(adapter);
                            } else {
                                adapter.refill(listDiscussion);
                            }
                            no_data_tv.setVisibility(View.VISIBLE);
                            lsDiscussion.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        }
    }

    /**
     * Fills the list from the cached first page, then starts a silent reload from the server when
     * online.
     */
    class GetLiveDiscussionInLocal extends AsyncTask<Void, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            // The cache holds the raw first page written by GetLiveDiscussion on a reload.
            String json = loadJsonFile("live_" + loungeID);
            ArrayList<Object> tmp = new ArrayList<>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray array = new JSONArray(json);
                    int size = array.length();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject object = array.getJSONObject(i);
                            if (object.has("type")) {
                                String type = object.getString("type");
                                if (type.equalsIgnoreCase("publication")) {
                                    Publications item = DataParseUtils.parsePublication(object);
                                    tmp.add(item);
                                } else if (type.equalsIgnoreCase("message")) {
                                    Discussion item = DataParseUtils.parseLoungeMessage(object);
                                    tmp.add(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            if (result != null) {
                if (result.size() > 0) {
                    no_data_tv.setVisibility(View.GONE);
                    lsDiscussion.setVisibility(View.VISIBLE);
                    listDiscussion.clear();
                    Collections.reverse(result);
                    listDiscussion.addAll(result);
                    // The cache replaces the whole list, so a new adapter is bound each time.
                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                    lsDiscussion.setAdapter(adapter);
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            }

            // Refresh the cached list from the server when online
            if (ConnectivityUtils.isConnected(mActivity))
                new GetLiveDiscussion(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else{
                // The empty message appears only when offline and nothing came from the cache.
                if(listDiscussion.size() == 0) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    lsDiscussion.setVisibility(View.GONE);
                }
            }
        }
    }
}
