/*
 * Shows a dialog with wind direction and speed for the given coordinates, fetched from a weather
 * server off the main thread. onCreate binds the views, tints the header and text according to the
 * calling screen passed as from, loads the API key list and starts GetCurentVent on the thread
 * pool executor. The task shows a loading text and requests weather data for lat and lon with a
 * randomly picked key. On a 200 reply it reads wind speed and deg and saves the reply to a cache
 * file; on any other code it reads that cached reply instead. onPostExecute then writes the
 * direction from getDirection and the converted speed into the content view.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONObject;

/*
 *@Description : VentDialog affiche une fenetre qui contient les données du vent
 */
public class VentDialog extends BaseDialog implements View.OnClickListener {

    /**
     * API keys from the weather_keys array, loaded in onCreate before the task that reads them is
     * started.
     */
    String[] keys;
    private Context context;
    private TextView tvContent, tvTitle;
    private RelativeLayout  rlClose,annuler_layout,rl_top;
    private LinearLayout llRoot;
    private double lat, lon;

    /**
     * Calling-screen constant from NPConstants; it selects the header and text colour in onCreate,
     * and unknown values fall back to the map colour.
     */
    private int from;
    public VentDialog(Context context, double lat, double lon, int from) {
        super(context);
        this.lat = lat;
        this.lon = lon;
        this.context = context;
        this.from=from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, or Android rejects the
        // request, so this comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.vent_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);
        tvContent = (TextView) findViewById(R.id.content);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        rl_top= (RelativeLayout) findViewById(R.id.rl_top);
        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);

        keys = context.getResources().getStringArray(R.array.weather_keys);
        // Header and text colour depend on the calling screen
        switch(from) {
            case NPConstants.FROM_GROUP_MAP:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;

            case NPConstants.FROM_CHASSE_MAP:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;

            case NPConstants.FROM_MAP_LIVE:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;

            default :
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext,R.color.map_actionbar));
        }
        overrideFonts(llRoot);
        tvContent.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);
        // Only a toast is shown here; the request still runs, and its failure code later makes
        // onPostExecute show the response content instead of wind data.
        if (!ConnectivityUtils.isConnected(mContext)) {
            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }

        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new GetCurentVent().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
        }
    }

    /**
     * The sectors are 45° wide and centred on the compass points. For example, NE covers
     * [22.5, 67.5) and NW covers [292.5, 337.5). North takes everything else, including 0–22.5,
     * 337.5–360 and out-of-range values.
     */
    public String getDirection(double deg) {

        // Each lower bound belongs to its own sector, so exactly 67.5 returns E and exactly 337.5
        // falls through to N.
        if (deg >= 22.5 && deg < 67.5)
            return mContext.getString(R.string.map_ne);

        else if (deg >= 67.5 && deg < 112.5)
            return mContext.getString(R.string.map_e);

        else if (deg >= 112.5 && deg < 157.5)
            return mContext.getString(R.string.map_se);

        else if (deg >= 157.5 && deg < 202.5)
            return mContext.getString(R.string.map_s);

        else if (deg >= 202.5 && deg < 247.5)
            return mContext.getString(R.string.map_sw);

        else if (deg >= 247.5 && deg < 292.5)
            return mContext.getString(R.string.map_w);

        else if (deg >= 292.5 && deg < 337.5)
            return mContext.getString(R.string.map_nw);

        else
            return mContext.getString(R.string.map_n);
    }

    class GetCurentVent extends AsyncTask<Void, Void, Void> {
        /**
         * Both stay 0 when nothing can be read, so a failed request with no cache displays N with
         * a speed of 0.
         */
        private double speed = 0, deg = 0;
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            tvContent.setText(mContext.getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Pick one of the configured API keys at random
                Random random = new Random();
                // An empty keys array makes nextInt throw; the catch below absorbs it and the
                // default values of 0 remain.
                int index = random.nextInt(keys.length);

                String key = keys[index];
                String url = context.getString(R.string.weather_server) + "data/2.5/weather" + "?lat=" + lat + "&lon=" + lon + "&appid=" + key;

                response = BaseWebService.getInstance().getOtherServer(url);
                if (response.code == 200) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("wind")) {
                        JSONObject wind = jsonObject.getJSONObject("wind");
                        if (wind.has("speed")) {
                            speed = wind.getDouble("speed");
                        }
                        if (wind.has("deg")) {
                            deg = wind.getDouble("deg");
                        }
                        // This code writes the cache only for a 200 reply that contains wind, so
                        // the fallback below reads the last such reply saved here.
                        Utils.writeCommonJsonfile(context, "wind_speed_cache.json", response.content);
                    }

                } else {
                    // Fall back to the last cached response
                    String cacheContent = Utils.loadCommonJsonFile(context, "wind_speed_cache.json");
                    if (!TextUtils.isEmpty(cacheContent)) {
                        JSONObject jsonObject = new JSONObject(cacheContent);
                        if (jsonObject.has("wind")) {
                            JSONObject wind = jsonObject.getJSONObject("wind");
                            if (wind.has("speed")) {
                                speed = wind.getDouble("speed");
                            }
                            if (wind.has("deg")) {
                                deg = wind.getDouble("deg");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // A malformed reply or cache ends up here, keeping whatever speed and deg had been
                // read before the failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (context != null) {
                // A NO_CONNECTION code shows the response content as a toast instead of the wind
                // text, even if values were read from the cache.
                if (response != null && response.code == BaseWebService.NO_CONNECTION) {
                    Toast.makeText(context, response.content, Toast.LENGTH_LONG).show();
                } else {
                    // The speed is multiplied by 3.6 and rounded, so 5.0 becomes 18; deg goes
                    // through getDirection, so 45 shows NE.
                    tvContent.setText(context.getString(R.string.carte_vent_conent, getDirection(deg), String.valueOf(Math.round(speed * 3.6f))));
                }
            }
        }
    }
}
