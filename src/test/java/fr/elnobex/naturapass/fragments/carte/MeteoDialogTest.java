/*
 * Checks the map's weather and wind dialogs against the fake weather server that MapDriver.start
 * brings up. setUp signs in and opens the map. Each test then clicks a toolbar action and takes
 * the dialog it shows. The helpers wait for the asynchronous answer before reading the text.
 * Expected values come from the same server data through Maps.forecast and Maps.wind. The last
 * test switches the server off and on to check that the last good answer is kept and shown again.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.Backend;
import backend.Maps;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The weather and wind at the map's centre, from the weather server. */
@RunWith(RobolectricTestRunner.class)
public class MeteoDialogTest {
    /**
     * The fake server; tests read its request log and flip its weatherDown switch.
     */
    private Backend backend;
    private MapFragment screen;

    @Before
    public void setUp() throws Exception {
        // The server must be running before signIn, since sign-in goes through it.
        backend = MapDriver.start();
        screen = openMap(signIn(backend, "paul@example.org", "secret1"));
    }

    private Dialog open(int action) {
        screen.getView().findViewById(action).performClick();
        // Robolectric hands back the most recently shown dialog, so this must come straight after
        // the click that opens it.
        return ShadowDialog.getLatestDialog();
    }

    private List<String> firstHour(Dialog meteo) {
        // The forecast arrives asynchronously, and the first day's block only turns visible once
        // it has been filled.
        waitUntil("the forecast", () -> meteo.findViewById(R.id.ll_main_day1).getVisibility() == View.VISIBLE);
        // The first child of the first day is its first three-hourly slot.
        return visibleTexts(((LinearLayout) meteo.findViewById(R.id.ll_day1)).getChildAt(0));
    }

    private String wind(Dialog vent) {
        TextView content = vent.findViewById(R.id.content);
        // The content shows the loading string until an answer, or the fallback, replaces it.
        waitUntil("the wind", () -> !content.getText().toString().equals(screen.getString(R.string.loading)));
        return content.getText().toString();
    }

    @Test
    public void theForecastOfTheMapCentreShowsThreeDaysEveryThreeHours() throws Exception {
        Dialog meteo = open(R.id.action_meteo);
        List<String> first = firstHour(meteo);

        JSONObject hour = Maps.forecast(LAT, LON).getJSONArray("list").getJSONObject(0);
        // The temperature comes in kelvin and is shown rounded in °C, so 288.4 K gives 15.25 and
        // shows as 15; the first slot is labelled 0h00.
        assertEquals(Arrays.asList("0h00", hour.getJSONArray("weather").getJSONObject(0).getString("description"),
                String.valueOf(Math.round(hour.getJSONObject("main").getDouble("temp") - 273.15)),
                hour.getJSONObject("main").getInt("humidity") + "%"), first);
        // The three day headers start with today and step one day at a time.
        Calendar day = Calendar.getInstance();
        for (int[] ids : new int[][]{{R.id.date_day1, R.id.ll_day1}, {R.id.date_day2, R.id.ll_day2}, {R.id.date_day3, R.id.ll_day3}}) {
            assertEquals(DateUtils.formatToFrenchDate(day.getTime()), ((TextView) meteo.findViewById(ids[0])).getText().toString());
            // Eight slots per day, one every three hours across 24 hours.
            assertEquals(8, ((LinearLayout) meteo.findViewById(ids[1])).getChildCount());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The forecast request carries the map centre's coordinates and a key starting with the
        // local prefix.
        assertTrue(backend.log.stream().anyMatch(call ->
                call.startsWith("GET /weather/data/2.5/forecast?lat=" + LAT + "&lon=" + LON + "&appid=local-weather-key-")));
    }

    @Test
    public void theWindOfTheMapCentreGivesItsDirectionAndSpeed() throws Exception {
        VentDialog vent = (VentDialog) open(R.id.action_vent);
        JSONObject wind = Maps.wind(LAT, LON).getJSONObject("wind");
        // Speed comes in m/s and is shown in km/h, so 5 m/s shows as 18.
        assertEquals(screen.getString(R.string.carte_vent_conent, vent.getDirection(wind.getDouble("deg")),
                String.valueOf(Math.round(wind.getDouble("speed") * 3.6f))), wind(vent));
        assertEquals(screen.getString(R.string.map_e), vent.getDirection(90));
        // 350° is close enough to 360° to count as north.
        assertEquals(screen.getString(R.string.map_n), vent.getDirection(350));
    }

    @Test
    public void whileTheWeatherServerFailsTheLastAnswerIsShown() throws Exception {
        backend.maps.weatherDown = true;
        // When nothing has been fetched yet and the server fails, the wind shows north at 0 km/h.
        assertEquals(screen.getString(R.string.carte_vent_conent, screen.getString(R.string.map_n), "0"),
                wind(open(R.id.action_vent)));
        Dialog meteo = open(R.id.action_meteo);
        waitUntil("the failed forecast", () -> backend.log.stream().anyMatch(call -> call.contains("forecast")));
        // The forecast dialog keeps its loading indicator when the request fails.
        assertEquals(View.VISIBLE, meteo.findViewById(R.id.loading).getVisibility());

        backend.maps.weatherDown = false;
        // One successful round of answers, which the dialogs must remember.
        String shown = wind(open(R.id.action_vent));
        List<String> forecast = firstHour(open(R.id.action_meteo));
        backend.maps.weatherDown = true;
        // With the server down again, both dialogs show exactly what the last success showed.
        assertEquals(shown, wind(open(R.id.action_vent)));
        assertEquals(forecast, firstHour(open(R.id.action_meteo)));
    }
}
