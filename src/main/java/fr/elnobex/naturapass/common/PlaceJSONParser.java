package fr.elnobex.naturapass.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads an address autocomplete answer ({"predictions": [{"description", "id", "reference"}]}) into
 * one map per place, with the keys "description", "_id" and "reference".
 */
public class PlaceJSONParser {

    public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
        List<HashMap<String, String>> places = new ArrayList<>();
        JSONArray predictions = jObject.getJSONArray("predictions");
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            HashMap<String, String> place = new HashMap<>();
            place.put("description", prediction.optString("description"));
            place.put("_id", prediction.optString("id"));
            place.put("reference", prediction.optString("reference"));
            places.add(place);
        }
        return places;
    }
}
