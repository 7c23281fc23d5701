// Stand-in for the app's API server and the outside map services it reaches: the cache sync
// (publications' markers, shapes, distributors, groups, hunts and agenda, sent as the SQL
// statements the app runs; publications, groups and hunts are read from their areas' stores),
// the address search, weather, wind, altitude and map tiles.
package backend;

import backend.Backend.Reply;
import backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class Maps implements Backend.Area {
    /** Whether a user is in a circle of another: kind "friend" (id: the other user), "group" or "hunt". */
    public interface Circles {
        boolean in(User user, String kind, int id);
    }

    /** A part of the sync answer: reads its request key and puts its statements in "sqlite". */
    public interface Section {
        void answer(User user, JSONObject request, JSONObject sqlite) throws Exception;
    }

    private final Backend backend;
    public final List<JSONObject> shapes = new ArrayList<>();
    public final List<JSONObject> distributors = new ArrayList<>();
    /** The address search's places: description, lat, lng. */
    public final List<JSONObject> places = new ArrayList<>();
    /** Sync sections by request key; other areas may add theirs (group, hunt, address...). */
    public final Map<String, Section> sections = new LinkedHashMap<>();
    public Circles circles;
    /** While set, the weather server answers 503. */
    public volatile boolean weatherDown;
    private final AtomicLong lastStamp = new AtomicLong();

    Maps(Backend backend) {
        this.backend = backend;
    }

    @Override
    public synchronized void reset() {
        shapes.clear();
        distributors.clear();
        places.clear();
        try {
            place("Paris, France", 48.8566, 2.3522);
            place("Pau, France", 43.2951, -0.3708);
            place("Périgueux, France", 45.1846, 0.7214);
            place("Pauillac, France", 45.1993, -0.7487);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        circles = (user, kind, id) -> {
            if (kind.equals("group")) {
                synchronized (backend.groups) {
                    Groups.Group g = backend.groups.groups.get(id);
                    return g != null && g.access(user) >= Groups.MEMBER;
                }
            }
            if (kind.equals("hunt")) {
                synchronized (backend.hunts) {
                    Hunts.Member m = backend.hunts.hunts.containsKey(id) ? backend.hunts.hunts.get(id).member(user) : null;
                    return m != null && m.access >= Hunts.MEMBER;
                }
            }
            return backend.users.values().stream().anyMatch(u -> u.id == id && backend.friends.areFriends(user, u));
        };
        weatherDown = false;
    }

    /** A distinct update time in seconds, as the app compares them. */
    long stamp() {
        return lastStamp.updateAndGet(last -> Math.max(System.currentTimeMillis() / 1000, last + 1));
    }

    /**
     * Set-up: a geolocated publication stored by the publications area, its text the legend; type is
     * the app's media type ("100" photo, "101" video, else text). Answers its row (see touch).
     */
    public JSONObject pin(User owner, String type, double lat, double lon, String legend, int share)
            throws Exception {
        Publications.Pub pub = backend.publications.add(owner, legend, null, null);
        synchronized (backend.publications) {
            pub.mediaType = type.isEmpty() ? null : type;
            pub.legend = legend;
            pub.latitude = lat;
            pub.longitude = lon;
            pub.share = share;
        }
        return row(pub);
    }

    /**
     * Marks a changed row so the next sync sends it again; a publication's row (from pin) first gives
     * its sharing, groups, hunt, category and creation time back to the publication.
     */
    public JSONObject touch(JSONObject row) throws Exception {
        Publications.Pub pub = row.has("c_text") ? backend.publications.find(row.getInt("c_id")) : null;
        if (pub == null) {
            return row.put("c_updated", stamp());
        }
        List<JSONObject> groups = backend.publications.groupsOf(row.getString("c_groups"));
        JSONObject hunt = backend.publications.huntOf(row.getString("c_hunts"));
        synchronized (backend.publications) {
            pub.share = row.getInt("c_sharing");
            pub.category = row.getInt("c_category_id");
            pub.time = row.getLong("c_created") * 1000;
            pub.groups.clear();
            pub.groups.addAll(groups);
            pub.hunt = hunt;
            pub.updated = stamp();
        }
        return row(pub);
    }

    /** A publication's row of tb_carte, without the per-user columns. */
    private JSONObject row(Publications.Pub pub) throws Exception {
        synchronized (backend.publications) {
            String name = pub.owner.firstname + " " + pub.owner.lastname;
            return new JSONObject().put("c_id", pub.id).put("c_owner_id", pub.owner.id)
                    .put("c_type", pub.mediaType == null ? "" : pub.mediaType).put("c_lat", pub.latitude)
                    .put("c_lon", pub.longitude).put("c_legend", pub.legend).put("c_marker_picto", "")
                    .put("c_sharing", pub.share).put("c_groups", ids(pub.groups))
                    .put("c_hunts", ids(pub.hunt == null ? new ArrayList<>() : Arrays.asList(pub.hunt)))
                    .put("c_category_id", pub.category).put("c_owner_name", name).put("c_text", pub.content)
                    .put("c_created", pub.time / 1000).put("c_shareusers", "")
                    .put("c_search", pub.legend + " " + pub.content + " " + name).put("c_updated", pub.updated);
        }
    }

    /** Groups or hunts ({"id"...}) as a row names them: "[5],[9]". */
    private static String ids(List<JSONObject> list) {
        StringBuilder ids = new StringBuilder();
        for (JSONObject o : list) {
            ids.append(ids.length() > 0 ? "," : "").append("[").append(o.optInt("id")).append("]");
        }
        return ids.toString();
    }

    /** A shape; data holds its geometry as the app reads it (paths, center and radius, or bounds) and options.color. */
    public synchronized JSONObject shape(User owner, String type, String title, JSONObject data, int share)
            throws Exception {
        double[] box = {90, 180, -90, -180};
        JSONArray points = data.has("center") ? new JSONArray().put(data.get("center"))
                : data.optJSONArray(data.has("paths") ? "paths" : "bounds");
        double radius = data.optDouble("radius", 0) / 111320.0;
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            double lat = p.getDouble("lat"), lng = p.getDouble("lng");
            double dLng = radius / Math.cos(Math.toRadians(lat));
            box = new double[]{Math.min(box[0], lat - radius), Math.min(box[1], lng - dLng),
                    Math.max(box[2], lat + radius), Math.max(box[3], lng + dLng)};
        }
        JSONObject row = new JSONObject().put("c_id", backend.newId()).put("c_owner_id", owner.id)
                .put("c_type", type).put("c_title", title).put("c_description", "").put("c_sharing", share)
                .put("c_groups", "").put("c_hunts", "").put("c_data", data.toString())
                .put("c_sw_lat", box[0]).put("c_sw_lng", box[1]).put("c_ne_lat", box[2]).put("c_ne_lng", box[3])
                .put("c_lat_center", (box[0] + box[2]) / 2).put("c_lng_center", (box[1] + box[3]) / 2);
        shapes.add(row);
        return touch(row);
    }

    /** A shop; brands is a list of {name, partner (1 or 0), logo}. */
    public synchronized JSONObject distributor(String name, String address, String cp, String city, double lat,
            double lon, JSONArray brands) throws Exception {
        JSONObject row = new JSONObject().put("c_id", backend.newId()).put("c_name", name).put("c_address", address)
                .put("c_tel", "").put("c_email", "").put("c_lat", lat).put("c_lon", lon)
                .put("c_brands", brands.toString()).put("c_logo", "").put("c_cp", cp).put("c_city", city);
        distributors.add(row);
        return touch(row);
    }

    /** Set-up: a group its owner manages (access 0 private, 1 semi-private, 2 public), stored by the groups area. */
    public JSONObject group(User owner, String name, int access) throws Exception {
        return row(backend.groups.addGroup(owner, name, access));
    }

    /** Set-up: a public hunt meeting at the place, from days after today (start and end, in days; negative for past). */
    public JSONObject hunt(User owner, String name, double lat, double lon, String address,
            int startDays, int endDays) throws Exception {
        Hunts.Hunt h = backend.hunts.add(owner, name, 2, startDays, endDays);
        synchronized (backend.hunts) {
            h.lat = lat;
            h.lon = lon;
            h.address = address;
        }
        return row(h);
    }

    /** A group's row of tb_group as its members' caches get it, with "owner" (the user id). */
    private JSONObject row(Groups.Group g) throws Exception {
        synchronized (backend.groups) {
            return new JSONObject().put("c_id", g.id).put("owner", g.owner.id).put("c_name", g.name)
                    .put("c_description", g.description).put("c_access", g.access)
                    .put("c_nb_member", g.count(Groups.MEMBER) + g.count(Groups.ADMIN)).put("c_allow_add", g.allowAdd)
                    .put("c_allow_show", g.allowShow).put("c_allow_chat_add", g.allowAddChat)
                    .put("c_allow_chat_show", g.allowShowChat).put("c_updated", g.updated);
        }
    }

    /** A hunt's row of tb_hunt as its members' caches get it, with "owner" (the user id). */
    private JSONObject row(Hunts.Hunt h) throws Exception {
        synchronized (backend.hunts) {
            int participants = 0;
            for (Hunts.Member m : h.members.values()) {
                participants += m.access >= Hunts.MEMBER && m.participation == 1 ? 1 : 0;
            }
            return new JSONObject().put("c_id", h.id).put("owner", h.owner.id).put("c_name", h.name)
                    .put("c_description", h.description).put("c_access", h.access).put("c_nb_participant", participants)
                    .put("c_start_date", h.begin.getTime() / 1000).put("c_end_date", h.end.getTime() / 1000)
                    .put("c_meeting_address", h.address).put("c_meeting_lat", h.lat).put("c_meeting_lon", h.lon)
                    .put("c_allow_add", h.allowAdd).put("c_allow_show", h.allowShow)
                    .put("c_allow_chat_add", h.allowAddChat).put("c_allow_chat_show", h.allowShowChat)
                    .put("c_updated", h.updated);
        }
    }

    /** The rows of the stores: the geolocated publications, the groups or the hunts. */
    private List<JSONObject> pins() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (backend.publications) {
            for (Publications.Pub pub : backend.publications.pubs) {
                if (pub.latitude != null) {
                    rows.add(row(pub));
                }
            }
        }
        return rows;
    }

    private List<JSONObject> groups() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (backend.groups) {
            for (Groups.Group g : backend.groups.groups.values()) {
                rows.add(row(g));
            }
        }
        return rows;
    }

    private List<JSONObject> hunts() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (backend.hunts) {
            for (Hunts.Hunt h : backend.hunts.hunts.values()) {
                rows.add(row(h));
            }
        }
        return rows;
    }

    public synchronized void place(String description, double lat, double lng) throws Exception {
        places.add(new JSONObject().put("description", description).put("lat", lat).put("lng", lng));
    }

    @Override
    public void register() {
        sections.put("publication", (user, request, sqlite) -> {
            JSONArray sent = rows("tb_carte", user, request.getJSONObject("publication"), pins(), row -> own(user, row));
            sqlite.put("publications", sent).put("count_publications", count(sent));
        });
        sections.put("shape", (user, request, sqlite) -> {
            JSONArray sent = rows("tb_shape", user, request.getJSONObject("shape"), shapes, row -> own(user, row));
            sqlite.put("shapes", sent).put("count_shapes", count(sent));
        });
        sections.put("distributor", (user, request, sqlite) ->
                sqlite.put("distributors", rows("tb_distributor", user, request.getJSONObject("distributor"),
                        distributors, row -> row)));
        sections.put("group", (user, request, sqlite) -> sqlite.put("groups",
                rows("tb_group", user, request.getJSONObject("group"), groups(), row -> member(user, row, "group"))));
        sections.put("hunt", (user, request, sqlite) -> sqlite.put("hunts",
                rows("tb_hunt", user, request.getJSONObject("hunt"), hunts(), row -> member(user, row, "hunt"))));
        // The user's agenda: the hunts taken part in.
        sections.put("agenda", (user, request, sqlite) -> sqlite.put("agendas",
                rows("tb_agenda", user, new JSONObject(), hunts(), row -> {
                    JSONObject copy = member(user, row, "hunt");
                    return copy == null ? null : copy.put("c_subscribers", "").put("c_photo", "");
                })));
        // The cache sync: the asked sections' statements (the app's schema is current: no upgrade).
        backend.route("PUT", "v2/user/sqliteex2?", true, call -> {
            JSONObject request = call.json();
            JSONObject answer = new JSONObject();
            JSONObject sqlite = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, Section> section : sections.entrySet()) {
                    if (request.has(section.getKey())) {
                        section.getValue().answer(call.user, request, sqlite);
                    }
                }
            }
            backend.profile.sqlite(call.user, request, sqlite);
            return new Reply(200, answer.put("sqlite", sqlite));
        });
        // Address search suggestions: the places whose description holds the typed text.
        backend.routeOther("GET", "maps/api/place/autocomplete/json", call -> {
            String input = call.query.get("input").toLowerCase(Locale.FRENCH);
            JSONArray predictions = new JSONArray();
            synchronized (this) {
                for (JSONObject place : places) {
                    String description = place.getString("description");
                    if (description.toLowerCase(Locale.FRENCH).contains(input)) {
                        String id = "place" + places.indexOf(place);
                        predictions.put(new JSONObject().put("description", description).put("id", id)
                                .put("reference", id).put("place_id", id));
                    }
                }
            }
            return new Reply(200, new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS")
                    .put("predictions", predictions));
        });
        backend.routeOther("GET", "weather/data/2.5/forecast", call -> weatherDown ? new Reply(503, "")
                : new Reply(200, forecast(Double.parseDouble(call.query.get("lat")), Double.parseDouble(call.query.get("lon")))));
        backend.routeOther("GET", "weather/data/2.5/weather", call -> weatherDown ? new Reply(503, "")
                : new Reply(200, wind(Double.parseDouble(call.query.get("lat")), Double.parseDouble(call.query.get("lon")))));
        // Altitude of each "lat,lng" of locations (separated by |).
        backend.routeOther("GET", "maps/api/elevation/json", call -> {
            JSONArray results = new JSONArray();
            for (String location : call.query.get("locations").split("\\|")) {
                String[] at = location.split(",");
                double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
                results.put(new JSONObject().put("elevation", elevation(lat, lng)).put("resolution", 10)
                        .put("location", new JSONObject().put("lat", lat).put("lng", lng)));
            }
            return new Reply(200, new JSONObject().put("status", "OK").put("results", results));
        });
        // A map tile: a parcel grid for the cadastral layer, a plain ground colour for the base map.
        backend.routeOther("GET", "tiles/[^/]+/geoportail/wmts", call -> {
            boolean parcels = call.query.get("LAYER").startsWith("CADASTRAL");
            int x = Integer.parseInt(call.query.get("TILECOL")), y = Integer.parseInt(call.query.get("TILEROW"));
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(parcels ? Color.WHITE : new Color(120 + (x * 7 + y * 3) % 60, 170, 100));
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.DARK_GRAY);
            for (int i = 0; parcels && i < 256; i += 64) {
                g.drawLine(i, 0, i, 255);
                g.drawLine(0, i, 255, i);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, call.query.get("FORMAT").endsWith("png") ? "png" : "jpeg", png);
            return new Reply(200, png.toByteArray(), call.query.get("FORMAT"));
        });
    }

    /** The forecast every 3 hours for 5 days from today (UTC), computed from the position and the date. */
    public static JSONObject forecast(double lat, double lon) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(c.getTimeZone());
        String[][] skies = {{"01", "ciel dégagé"}, {"02", "peu nuageux"}, {"04", "couvert"}, {"10", "pluie légère"}};
        JSONArray list = new JSONArray();
        for (int i = 0; i < 40; i++, c.add(Calendar.HOUR_OF_DAY, 3)) {
            int hour = c.get(Calendar.HOUR_OF_DAY), day = c.get(Calendar.DAY_OF_YEAR);
            double daily = Math.sin(2 * Math.PI * (hour - 9) / 24);
            String[] sky = skies[(int) Math.abs(Math.round(lat * 7 + lon * 3 + day * 5 + hour / 6)) % 4];
            list.put(new JSONObject().put("dt", c.getTimeInMillis() / 1000).put("dt_txt", format.format(c.getTime()))
                    .put("main", new JSONObject().put("temp", Math.round((288.15 - 0.6 * (Math.abs(lat) - 45)
                            + 6 * daily + 2 * Math.sin(lon + day)) * 100) / 100.0).put("humidity", Math.round(70 - 20 * daily)))
                    .put("weather", new JSONArray().put(new JSONObject().put("description", sky[1])
                            .put("icon", sky[0] + (hour >= 6 && hour < 21 ? "d" : "n")))));
        }
        return new JSONObject().put("cod", "200").put("cnt", list.length()).put("list", list);
    }

    /** The current wind (m/s, degrees) at the position, changing with the hour. */
    public static JSONObject wind(double lat, double lon) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int hour = c.get(Calendar.DAY_OF_YEAR) * 24 + c.get(Calendar.HOUR_OF_DAY);
        return new JSONObject().put("coord", new JSONObject().put("lat", lat).put("lon", lon)).put("wind",
                new JSONObject().put("speed", Math.round(20 + 80 * Math.abs(Math.sin(lat * lon + hour))) / 10.0)
                        .put("deg", Math.round(Math.abs(lat * 100 + lon * 10 + hour * 15)) % 360));
    }

    public static double elevation(double lat, double lng) {
        return Math.round((200 + 150 * Math.sin(lat * 3) * Math.cos(lng * 5)) * 100) / 100.0;
    }

    /**
     * The statements bringing the user's copy of a table up to date: the rows changed since the
     * asked "updated" or missing from its "ids" (at most "limit"), and deletions of the ids it may
     * no longer see or that are no longer stored.
     */
    private JSONArray rows(String table, User user, JSONObject ask, List<JSONObject> all, Copy copyFor)
            throws Exception {
        long since = ask.optLong("updated", 0);
        List<String> has = Arrays.asList(ask.optString("ids").split(","));
        List<JSONObject> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> Long.compare(a.optLong("c_updated"), b.optLong("c_updated")));
        JSONArray statements = new JSONArray();
        List<String> gone = new ArrayList<>(has);
        for (JSONObject row : sorted) {
            String id = row.getString("c_id");
            gone.remove(id);
            JSONObject copy = copyFor.of(row);
            if (copy == null && has.contains(id)) {
                statements.put("DELETE FROM " + table + " WHERE c_id=" + id + " AND c_user_id=" + user.id);
            } else if (copy != null && statements.length() < ask.optInt("limit", Integer.MAX_VALUE)
                    && (row.getLong("c_updated") > since || ask.has("ids") && !has.contains(id))) {
                StringBuilder names = new StringBuilder(), values = new StringBuilder();
                for (Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = copy.get(key);
                    names.append(names.length() > 0 ? "," : "").append(key);
                    values.append(values.length() > 0 ? "," : "").append(value instanceof Number ? value
                            : "'" + String.valueOf(value).replace("'", "''") + "'");
                }
                statements.put("INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (" + values + ")");
            }
        }
        for (String id : gone) {
            if (!id.isEmpty()) {
                statements.put("DELETE FROM " + table + " WHERE c_id=" + id + " AND c_user_id=" + user.id);
            }
        }
        return statements;
    }

    /** A row as the user's copy holds it, or null if the user may not see it. */
    interface Copy {
        JSONObject of(JSONObject row) throws Exception;
    }

    /** A group's or hunt's row for one of its members (c_user_id, c_admin), or null. */
    private JSONObject member(User user, JSONObject row, String kind) throws Exception {
        boolean admin = row.getInt("owner") == user.id;
        if (!admin && !circles.in(user, kind, row.getInt("c_id"))) {
            return null;
        }
        JSONObject copy = new JSONObject(row.toString()).put("c_user_id", user.id).put("c_admin", admin ? 1 : 0);
        copy.remove("owner");
        return copy;
    }

    /** The row as the user's copy holds it (with c_user_id, c_friend, c_member), or null if hidden. */
    private JSONObject own(User user, JSONObject row) throws Exception {
        int owner = row.getInt("c_owner_id"), share = row.getInt("c_sharing");
        boolean friend = owner == user.id || share >= 1 && circles.in(user, "friend", owner);
        boolean member = share == 3;
        boolean circle = false;
        for (String kind : new String[]{"group", "hunt"}) {
            for (String id : row.getString("c_" + kind + "s").replaceAll("[\\[\\]]", "").split(",")) {
                circle |= !id.isEmpty() && circles.in(user, kind, Integer.parseInt(id));
            }
        }
        if (!friend && !member && !circle) {
            return null;
        }
        return new JSONObject(row.toString()).put("c_user_id", user.id).put("c_friend", friend ? 1 : 0)
                .put("c_member", member ? 1 : 0);
    }

    private static int count(JSONArray statements) throws Exception {
        int n = 0;
        for (int i = 0; i < statements.length(); i++) {
            n += statements.getString(i).startsWith("INSERT") ? 1 : 0;
        }
        return n;
    }
}
