/*
 * Shows a three-day weather forecast for a map point in a dialog. onCreate binds the views, tints
 * the header and loading text by the from code, and starts GetCurentMeteo on the thread pool. Its
 * background step requests a forecast for lat and lon with a key picked at random from a resource
 * array, parses each forecast entry into a Weather, and saves the raw JSON to a cache file; on a
 * reply other than HTTP_OK it parses that cache file instead. onPostExecute sorts the entries,
 * groups them by day in listData and fills the first three day columns through addView, which
 * inflates one row per entry.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeteoDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Maps a day key (Weather.date, the entry's time with hour and minute cleared) to that day's
     * entries; LinkedHashMap keeps keys in first-insertion order, which after the sort in
     * onPostExecute is ascending date.
     */
    private Map<Long, ArrayList> listData = new LinkedHashMap<Long, ArrayList>();
    private double lat, lon;
    private Context context;
    private DisplayImageOptions options;
    /**
     * Filled in onCreate before the task starts, and read by doInBackground, so the task must not
     * be started earlier.
     */
    String[] keys;
    private RelativeLayout annuler_layout, rlClose;
    private LinearLayout ll_day1, ll_day2, ll_day3, ll_main_day1, ll_main_day2, ll_main_day3;
    private LinearLayout llRoot;
    private RelativeLayout ll_top;
    private TextView tvDay1, tvDay2, tvDay3, tvTitle;
    private TextView tvLoading;
    /**
     * Screen code that picks the colour scheme in both onCreate and addView.
     */
    private int from;

    public MeteoDialog(Context context, double lat, double lon, int from) {
        super(context);
        this.lat = lat;
        this.lon = lon;
        this.context = context;
        this.from = from;
        // Icon loader options: memory and disk caching, exact scaling, and RGB_565, which stores 2
        // bytes per pixel instead of the 4 of ARGB_8888.
        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, so it runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meteo_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        ll_top = (RelativeLayout) findViewById(R.id.ll_top);
        ll_day1 = (LinearLayout) findViewById(R.id.ll_day1);
        ll_day2 = (LinearLayout) findViewById(R.id.ll_day2);
        ll_day3 = (LinearLayout) findViewById(R.id.ll_day3);
        ll_main_day1 = (LinearLayout) findViewById(R.id.ll_main_day1);
        ll_main_day2 = (LinearLayout) findViewById(R.id.ll_main_day2);
        ll_main_day3 = (LinearLayout) findViewById(R.id.ll_main_day3);
        tvDay1 = (TextView) findViewById(R.id.date_day1);
        tvDay2 = (TextView) findViewById(R.id.date_day2);
        tvDay3 = (TextView) findViewById(R.id.date_day3);
        tvLoading = (TextView) findViewById(R.id.loading);

        // The day columns stay hidden and the loading text shown until onPostExecute has at least
        // one day to draw.
        ll_main_day1.setVisibility(View.GONE);
        ll_main_day2.setVisibility(View.GONE);
        ll_main_day3.setVisibility(View.GONE);
        tvLoading.setVisibility(View.VISIBLE);

        rlClose.setOnClickListener(this);


        annuler_layout.setOnClickListener(this);
        keys = context.getResources().getStringArray(R.array.weather_keys);

        // Same code-to-colour mapping as in addView: FROM_GROUP_MAP, FROM_CHASSE_MAP and FROM_MAP_LIVE pick their own colour,
        // anything else the default. Keep both switches in step.
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            default:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
        }

        overrideFonts(llRoot);
        tvTitle.setTypeface(helevita_bold);
        tvLoading.setTypeface(helevita_bold);
        // Only warns; the task still runs, and its background step falls back to the cache file
        // whenever the reply code isn't HTTP_OK.
        if (!ConnectivityUtils.isConnected(mContext)) {
            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new GetCurentMeteo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
            default:
                break;

        }
    }

    /**
     * Builds list off the UI thread, then groups and draws it on the UI thread; response and list
     * are created in onPreExecute so they exist even if doInBackground fails before assigning
     * them.
     */
    class GetCurentMeteo extends AsyncTask<Void, Void, Void> {
        private ArrayList<Weather> list;
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            list = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Random random = new Random();
                // Spreads requests across the entries of R.array.weather_keys; an empty array
                // makes nextInt throw, which the catch below absorbs, leaving list empty.
                int index = random.nextInt(keys.length);
                String key = keys[index];
                // lat and lon are appended with Double's default string form, so 45.5 is sent as
                // "45.5".
                String url = context.getString(R.string.weather_server) + "data/2.5/forecast?lat=" + lat + "&lon=" + lon + "&appid=" + key + "&lang=fr";
                Logger.d("url request", url);
                response = BaseWebService.getInstance().getOtherServer(url);

                // Only an HTTP_OK reply is parsed and cached; any other code, including a failed
                // connection, takes the cache branch below.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // parse the response, then write it to the cache file
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("list")) {
                        JSONArray array = jsonObject.getJSONArray("list");
                        if (array.length() > 0) {
                            // Each array element becomes one Weather; fields missing from the JSON
                            // keep Java defaults, null for strings and 0.0 for numbers.
                            for (int i = 0; i < array.length(); i++) {
                                Weather weather = new Weather();
                                JSONObject jsWeather = array.getJSONObject(i);

                                if (jsWeather.has("weather")) {
                                    JSONArray wArray = jsWeather.getJSONArray("weather");
                                    if (wArray.length() > 0) {
                                        // Only the first element of the weather array supplies
                                        // icon and description.
                                        JSONObject w = wArray.getJSONObject(0);
                                        if (w.has("icon")) {
                                            weather.icon = w.getString("icon");
                                        }
                                        if (w.has("description")) {
                                            weather.description = w.getString("description");
                                        }
                                    }
                                }

                                if (jsWeather.has("main")) {
                                    JSONObject main = jsWeather.getJSONObject("main");
                                    if (main.has("temp")) {
                                        weather.temp = main.getDouble("temp");
                                    }
                                    if (main.has("humidity")) {
                                        weather.humidity = main.getDouble("humidity");
                                    }
                                }

                                if (jsWeather.has("dt_txt")) {
                                    String date = jsWeather.getString("dt_txt");
                                    if (!TextUtils.isEmpty(date)) {
                                        // The parsed instant is read back in the device's default
                                        // calendar; its hour and minute form the row label.
                                        Long time = DateUtils.dateTimeStringToLong("yyyy-MM-dd HH:mm:ss", date);
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeInMillis(time);
                                        int minute = c.get(Calendar.MINUTE);
                                        // Minutes under ten get a leading zero, so 9:05 becomes
                                        // "9h05" and 15:30 becomes "15h30".
                                        weather.time = c.get(Calendar.HOUR_OF_DAY) + "h" + ((minute < 10) ? ("0" + minute) : minute);

                                        // Clearing hour and minute turns the timestamp into a day
                                        // key shared by entries of the same date; seconds and
                                        // milliseconds stay as parsed.
                                        c.set(Calendar.HOUR_OF_DAY, 0);
                                        c.set(Calendar.MINUTE, 0);
                                        weather.date = c.getTimeInMillis();
                                    }
                                }

                                list.add(weather);

                            }
                        }
                        // Reached only after every entry has parsed, so an exception mid-loop
                        // never overwrites the previous cache.
                        Utils.writeCommonJsonfile(context, "weather_cache_file.json", response.content);
                    }
                } else {
                    // load cache data
                    String cacheContent = Utils.loadCommonJsonFile(context, "weather_cache_file.json");
                    // The cache is parsed exactly like a live reply; an empty or missing cache
                    // leaves list empty.
                    if (!TextUtils.isEmpty(cacheContent)) {

                        JSONObject jsonObject = new JSONObject(cacheContent);
                        if (jsonObject.has("list")) {
                            JSONArray array = jsonObject.getJSONArray("list");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    Weather weather = new Weather();
                                    JSONObject jsWeather = array.getJSONObject(i);

                                    if (jsWeather.has("weather")) {
                                        JSONArray wArray = jsWeather.getJSONArray("weather");
                                        if (wArray.length() > 0) {
                                            JSONObject w = wArray.getJSONObject(0);
                                            if (w.has("icon")) {
                                                weather.icon = w.getString("icon");
                                            }
                                            if (w.has("description")) {
                                                weather.description = w.getString("description");
                                            }
                                        }
                                    }

                                    if (jsWeather.has("main")) {
                                        JSONObject main = jsWeather.getJSONObject("main");
                                        if (main.has("temp")) {
                                            weather.temp = main.getDouble("temp");
                                        }
                                        if (main.has("humidity")) {
                                            weather.humidity = main.getDouble("humidity");
                                        }
                                    }

                                    if (jsWeather.has("dt_txt")) {
                                        String date = jsWeather.getString("dt_txt");
                                        if (!TextUtils.isEmpty(date)) {
                                            Long time = DateUtils.dateTimeStringToLong("yyyy-MM-dd HH:mm:ss", date);
                                            Calendar c = Calendar.getInstance();
                                            c.setTimeInMillis(time);
                                            int minute = c.get(Calendar.MINUTE);
                                            weather.time = c.get(Calendar.HOUR_OF_DAY) + "h" + ((minute < 10) ? ("0" + minute) : minute);

                                            c.set(Calendar.HOUR_OF_DAY, 0);
                                            c.set(Calendar.MINUTE, 0);
                                            weather.date = c.getTimeInMillis();
                                        }
                                    }

                                    list.add(weather);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure ends parsing early; entries added before it stay in list and are
                // still shown.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (context == null) {
                return;
            }
            // With NO_CONNECTION the service's message is toasted and nothing is drawn, so the
            // loading text stays on screen.
            if (response != null && response.code == BaseWebService.NO_CONNECTION) {
                Toast.makeText(context, response.content, Toast.LENGTH_LONG).show();
                return;
            }

            // Weather compares only by date and Collections.sort is stable, so days come out
            // ascending while entries within a day keep their reply order.
            Collections.sort(list);
            for (Weather weather : list) {

                // Appends to the day's list or starts a new one; put on an existing key leaves
                // that key's position in the LinkedHashMap unchanged.
                if (listData.containsKey(weather.date)) {
                    ArrayList<Weather> list = listData.get(weather.date);
                    list.add(weather);
                    listData.put(weather.date, list);
                } else {
                    ArrayList<Weather> list = new ArrayList<>();
                    list.add(weather);
                    listData.put(weather.date, list);
                }
            }

            // display results
            int i = 0;
            // i is the column index: 0, 1 and 2 go to the three day columns in date order, and
            // later days are never drawn.
            for (Map.Entry me : listData.entrySet()) {
                ArrayList<Weather> listWeather = (ArrayList<Weather>) me.getValue();
                long key = (long) me.getKey();
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(key);
                String date = DateUtils.formatToFrenchDate(c.getTime());
                if (i == 0) {
                    tvDay1.setText(date);
                } else if (i == 1) {
                    tvDay2.setText(date);
                } else if (i == 2) {
                    tvDay3.setText(date);
                }
                // Every grouped list holds at least one entry, so i advances once per day, and the
                // break after the third column ends the loop.
                if (listWeather != null && listWeather.size() > 0) {
                    for (Weather weather : listWeather) {
                        if (i == 0) {
                            addView(ll_day1, weather);
                        } else if (i == 1) {
                            addView(ll_day2, weather);
                        } else if (i == 2) {
                            addView(ll_day3, weather);
                        }
                    }
                    if (i == 2) {
                        break;
                    }
                    i++;
                }
            }
            // Columns are revealed only when some day was grouped; with no data the loading text
            // remains.
            if (listData.size() > 0) {
                ll_main_day1.setVisibility(View.VISIBLE);
                ll_main_day2.setVisibility(View.VISIBLE);
                ll_main_day3.setVisibility(View.VISIBLE);
                tvLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates one weather_item row for an entry and appends it to the given day column, tinting
     * the time label to match the header.
     */
    public void addView(LinearLayout root, Weather weather) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.weather_item, null);
        TextView time = (TextView)view.findViewById(R.id.time);
        TextView weather_content = (TextView)view.findViewById(R.id.weather_content);
        ImageView weather_icon = (ImageView) view.findViewById(R.id.weather_icon);
        TextView temp_number = (TextView)view.findViewById(R.id.temp_number);
        TextView temp_content = (TextView)view.findViewById(R.id.temp_content);

        // Same code-to-colour choice as the switch in onCreate.
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:
                time.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                time.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                time.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            default:
                time.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
        }

        time.setText(weather.time);
        weather_content.setText(weather.description);
        // The icon URL is the server base plus "img/w/", the icon code and ".png"; a missing icon
        // puts "null" into the path.
        imageLoader.displayImage(context.getString(R.string.weather_server) + "img/w/" + weather.icon + ".png", weather_icon, options);
        // Temperature arrives in kelvin; subtracting 273.15 and rounding gives whole Celsius, so
        // 288.4 becomes 15.25 and shows "15".
        temp_number.setText(String.valueOf(Math.round((weather.temp - 273.15))));
        // Humidity is rounded to a whole percent, so 81.6 shows "82%".
        temp_content.setText(String.valueOf(Math.round((weather.humidity))) + "%");

        root.addView(view);
    }

    /**
     * One forecast slot: date is the day key set in doInBackground and time the "HHhMM" label.
     */
    class Weather implements Comparable<Weather>{

        long date;
        String time;
        String description;
        String icon;
        double temp;
        double humidity;

        @Override
        public int compareTo(Weather another) {
            // Compares explicitly rather than subtracting, since a long difference cast to int
            // could overflow and flip the sign.
            return this.date > another.date ? 1 : (this.date < another.date ? -1 : 0);
        }
    }
}
