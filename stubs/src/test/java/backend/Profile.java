// Stand-in for the app's API server: the profile and its parameters: weapons, dogs, papers, hunt places and types, notification settings.
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;
import backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Profile implements Backend.Area {
    /** The server's reference lists; an entry's id is its position from 1. */
    public static final String[] BRANDS = {"Beretta", "Browning", "Benelli"};
    public static final String[] CALIBRES = {"12", "20", "7x64"};
    public static final String[] BREEDS = {"Épagneul breton", "Labrador", "Teckel"};
    public static final String[] DOG_TYPES = {"Arrêt", "Rapporteur", "Courant"};
    public static final String[] CITIES = {"Bordeaux", "Chambord", "Pau", "Paris", "Périgueux"};
    public static final String[] COUNTRIES = {"Allemagne", "Belgique", "Espagne", "France", "Pologne"};
    public static final String[] HUNT_TYPES = {"Battue", "Approche", "Affût", "Chasse à courre"};
    private final Backend backend;
    /** Per user id: the profile fields beyond the account, and the items by kind ("weapon", "dog", "paper"). */
    public final Map<Integer, JSONObject> infos = new HashMap<>();
    public final Map<String, Map<Integer, JSONObject>> items = new HashMap<>();
    /** Per user id and kind ("cities", "countries", "practised", "liked", "emails", "notifications", "addresses"). */
    public final Map<String, Map<Integer, Object>> choices = new HashMap<>();

    Profile(Backend backend) {
        this.backend = backend;
    }

    @Override
    public synchronized void reset() {
        infos.clear();
        items.clear();
        choices.clear();
    }

    /** The user's items of a kind, by id. */
    public synchronized Map<Integer, JSONObject> items(String kind, User user) {
        return items.computeIfAbsent(kind + user.id, k -> new LinkedHashMap<>());
    }

    /** The user's chosen entries of a kind (id to value). */
    public synchronized Map<Integer, Object> choices(String kind, User user) {
        return choices.computeIfAbsent(kind + user.id, k -> new LinkedHashMap<>());
    }

    public synchronized JSONObject info(User user) {
        return infos.computeIfAbsent(user.id, k -> new JSONObject());
    }

    @Override
    public void register() {
        // The profile: the account with its other fields; their change; the photo; the password.
        backend.route("GET", "v2/user/connected", true, call -> new Reply(200, new JSONObject().put("user", user(call.user))));
        backend.route("PUT", "users", true, call -> {
            JSONObject sent = call.json().getJSONObject("user");
            if (sent.optString("firstname").isEmpty() || sent.optString("lastname").isEmpty()) {
                return new Reply(400, "Le prénom et le nom sont obligatoires");
            }
            synchronized (this) {
                call.user.firstname = sent.getString("firstname");
                call.user.lastname = sent.getString("lastname");
                for (String key : new String[]{"courtesy", "birthday", "phonenumber", "businessname", "addresscomplete", "status"}) {
                    if (sent.has(key)) {
                        info(call.user).put(key, sent.get(key));
                    }
                }
            }
            return new Reply(200, new JSONObject().put("user", user(call.user)));
        });
        backend.route("POST", "v2/user/profile/photo", true, call -> {
            String photo = form(call, "users").get("user[photo]");
            if (photo == null) {
                return new Reply(400, "Aucune photo reçue");
            }
            call.user.photo = photo;
            return new Reply(200, new JSONObject().put("user", user(call.user)));
        });
        backend.route("POST", "v2/users/changepasswords", true, call -> {
            JSONObject sent = call.json().getJSONObject("user");
            JSONObject fresh = sent.getJSONObject("new");
            if (!call.user.password.equals(sent.optString("current_password"))) {
                return new Reply(400, "Le mot de passe actuel est incorrect");
            }
            if (!fresh.getString("first").equals(fresh.optString("second"))) {
                return new Reply(400, "Les mots de passe ne correspondent pas");
            }
            call.user.password = fresh.getString("first");
            return new Reply(200, new JSONObject().put("success", true));
        });

        // Weapons, dogs and papers: list, add (a multipart form), edit, add a document, delete.
        for (final String kind : new String[]{"weapon", "dog", "paper"}) {
            backend.route("GET", "v2/user/profile/" + kind + "s", true, call -> {
                JSONArray list = new JSONArray();
                for (JSONObject item : items(kind, call.user).values()) {
                    list.put(item);
                }
                return new Reply(200, new JSONObject().put(kind + "s", list));
            });
            backend.route("POST", "v2/users/profiles/" + kind + "s", true, call -> {
                Map<String, String> form = form(call, kind + "s");
                if (form.getOrDefault(kind + "[name]", "").trim().isEmpty()) {
                    return new Reply(400, "Le nom est obligatoire");
                }
                JSONObject item = new JSONObject().put("id", backend.newId()).put("medias", new JSONArray());
                if (kind.equals("paper")) {
                    item.put("type", 0).put("deletable", 1);
                }
                fill(kind, item, form);
                items(kind, call.user).put(item.getInt("id"), item);
                return new Reply(200, new JSONObject().put(kind, item));
            });
            backend.route("POST", "v2/users/(\\d+)/profiles/(" + kind + "s|addpic" + kind + "s)/media", true, call -> {
                JSONObject item = items(kind, call.user).get(Integer.valueOf(call.group(1)));
                if (item == null) {
                    return new Reply(404, "Introuvable");
                }
                JSONObject media = fill(kind, item, form(call, kind + "s"));
                JSONObject reply = new JSONObject(item.toString());
                if (call.group(2).startsWith("addpic")) {
                    reply.put("medias", new JSONObject().put("lastpic", media));
                }
                return new Reply(200, new JSONObject().put(kind, reply));
            });
            backend.route("DELETE", "v2/users/(\\d+)/profile/" + kind, true, call -> {
                Map<Integer, JSONObject> mine = items(kind, call.user);
                JSONObject item = mine.get(Integer.valueOf(call.group(1)));
                if (item == null || item.optInt("deletable", 1) == 0) {
                    return new Reply(item == null ? 404 : 403, item == null ? "Introuvable" : "Ce papier ne peut pas être supprimé");
                }
                mine.remove(item.getInt("id"));
                return new Reply(200, new JSONObject().put("success", true));
            });
            backend.route("DELETE", "v2/users/(\\d+)/profile/" + kind + "/media", true, call -> {
                for (JSONObject item : items(kind, call.user).values()) {
                    JSONArray medias = item.getJSONArray("medias");
                    for (int i = 0; i < medias.length(); i++) {
                        if (medias.getJSONObject(i).getString("id").equals(call.group(1))) {
                            medias.remove(i);
                            return new Reply(200, new JSONObject().put("success", true));
                        }
                    }
                }
                return new Reply(404, "Introuvable");
            });
        }

        // Hunt places: the cities and countries of the reference lists, with those the user added.
        for (final String kind : new String[]{"cities", "countries"}) {
            final String[] names = kind.equals("cities") ? CITIES : COUNTRIES;
            backend.route("GET", "v2/user/profile/" + (kind.equals("cities") ? "city" : "country"), true, call -> {
                String filter = call.query.getOrDefault("filter", "").toLowerCase();
                int offset = Integer.parseInt(call.query.get("offset")), limit = Integer.parseInt(call.query.get("limit"));
                JSONArray list = new JSONArray();
                for (int i = 0, found = 0; i < names.length && list.length() < limit; i++) {
                    if (names[i].toLowerCase().startsWith(filter) && found++ >= offset) {
                        list.put(entry(i + 1, names[i]).put("added", choices(kind, call.user).containsKey(i + 1) ? 1 : 0));
                    }
                }
                return new Reply(200, new JSONObject().put(kind, list));
            });
            backend.route("POST", "v2/users/(\\d+)/profiles/huntlocations/" + kind, true, call -> {
                int id = Integer.parseInt(call.group(1));
                if (id < 1 || id > names.length) {
                    return new Reply(404, "Introuvable");
                }
                choices(kind, call.user).put(id, names[id - 1]);
                return new Reply(200, new JSONObject().put("success", true));
            });
        }
        backend.route("GET", "v2/user/profile/huntlocation/city", true, call -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, Object> city : choices("cities", call.user).entrySet()) {
                list.put(entry(city.getKey(), (String) city.getValue()));
            }
            return new Reply(200, new JSONObject().put("cities", list));
        });
        backend.route("DELETE", "v2/users/(\\d+)/profile/huntlocation/city", true, call ->
                choices("cities", call.user).remove(Integer.valueOf(call.group(1))) == null
                        ? new Reply(404, "Introuvable") : new Reply(200, new JSONObject().put("success", true)));
        // Hunt types practised or liked.
        backend.route("GET", "v2/user/profile/hunttypes/(practised|liked)", true, call -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < HUNT_TYPES.length; i++) {
                list.put(entry(i + 1, HUNT_TYPES[i]).put("added", choices(call.group(1), call.user).containsKey(i + 1) ? 1 : 0));
            }
            return new Reply(200, new JSONObject().put("hunttypes", list));
        });
        backend.route("POST", "v2/users/(\\d+)/profiles/hunttypes/(practised|liked)", true, call -> huntType(call, true));
        backend.route("DELETE", "v2/users/(\\d+)/profiles/hunttypes/(practised|liked)", true, call -> huntType(call, false));

        // Notification settings by group, and the switch of one setting.
        // Notification settings by group: the switches the wall settings keep (Publications), then switched there.
        backend.route("GET", "v2/user/profile/(email|notification)/parametersbygroup", true, call -> {
            String kind = call.group(1) + "s";
            JSONObject groups = backend.publications.switchGroups(call.user, kind);
            return new Reply(200, new JSONObject().put(kind, groups));
        });

        // Favourite addresses: add, delete; the device gets them through the cache sync.
        backend.route("POST", "v2/user/addresses", true, call -> {
            JSONObject address = call.json().getJSONObject("address");
            if (address.optString("title").trim().isEmpty()) {
                return new Reply(400, "Le nom est obligatoire");
            }
            address.put("id", backend.newId());
            choices("addresses", call.user).put(address.getInt("id"), address);
            return new Reply(200, new JSONObject().put("address", address));
        });
        backend.route("DELETE", "v2/user/addresses/(\\d+)", true, call ->
                choices("addresses", call.user).remove(Integer.valueOf(call.group(1))) == null
                        ? new Reply(404, "Introuvable") : new Reply(200, new JSONObject().put("success", true)));
    }

    /**
     * The cache sync's profile sections, as SQL statements: the reference lists asked with reload,
     * and the user's favourite addresses when the device has none.
     */
    public void sqlite(User user, JSONObject request, JSONObject sqlite) throws Exception {
        String[] keys = {"breed", "type", "brand", "calibre"};
        String[] tables = {"tb_dog_breed", "tb_dog_type", "tb_weapon_brand", "tb_weapon_calibre"};
        String[][] lists = {BREEDS, DOG_TYPES, BRANDS, CALIBRES};
        for (int k = 0; k < keys.length; k++) {
            if (request.has(keys[k]) && request.getJSONObject(keys[k]).optInt("reload") == 1) {
                JSONArray sql = new JSONArray();
                for (int i = 0; i < lists[k].length; i++) {
                    sql.put("INSERT OR REPLACE INTO " + tables[k] + " (c_id, c_name) VALUES (" + (i + 1) + ", " + quote(lists[k][i]) + ")");
                }
                sqlite.put(keys[k] + "s", sql);
            }
        }
        if (request.has("address") && request.getJSONObject("address").optInt("reload") == 1) {
            JSONArray sql = new JSONArray();
            for (Object value : choices("addresses", user).values()) {
                JSONObject a = (JSONObject) value;
                sql.put("INSERT OR REPLACE INTO tb_favorite_address (c_id, c_user_id, c_title, c_favorite, c_lat, c_lon) VALUES ("
                        + a.getInt("id") + ", " + user.id + ", " + quote(a.getString("title")) + ", '" + a.optInt("favorite", 1)
                        + "', " + a.getDouble("latitude") + ", " + a.getDouble("longitude") + ")");
            }
            sqlite.put("addresss", sql);
        }
    }

    private Reply huntType(Call call, boolean add) {
        int id = Integer.parseInt(call.group(1));
        if (id < 1 || id > HUNT_TYPES.length) {
            return new Reply(404, "Introuvable");
        }
        if (add) {
            choices(call.group(2), call.user).put(id, true);
        } else {
            choices(call.group(2), call.user).remove(id);
        }
        return new Reply(200, "{\"success\":true}");
    }

    /** The account as the app reads it, with the profile fields. */
    private synchronized JSONObject user(User user) throws Exception {
        JSONObject json = user.toJson();
        JSONObject info = info(user);
        for (java.util.Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, info.get(key));
        }
        return json;
    }

    /**
     * Sets the sent fields of a weapon, dog or paper (kind[field] in the form); a sent photo becomes
     * its photo, a sent document ([medias][..][file]) is added to its medias and returned.
     */
    private synchronized JSONObject fill(String kind, JSONObject item, Map<String, String> form) throws Exception {
        JSONObject media = null;
        for (Map.Entry<String, String> field : form.entrySet()) {
            String key = field.getKey().substring(kind.length() + 1, field.getKey().indexOf(']'));
            String value = field.getValue();
            if (key.equals("brand") || key.equals("calibre") || key.equals("breed") || key.equals("type") && kind.equals("dog")) {
                String[] list = key.equals("brand") ? BRANDS : key.equals("calibre") ? CALIBRES : key.equals("breed") ? BREEDS : DOG_TYPES;
                item.put(key, entry(Integer.parseInt(value), list[Integer.parseInt(value) - 1]));
            } else if (key.equals("photo")) {
                item.put("photo", new JSONObject().put("path", value));
            } else if (key.equals("medias")) {
                media = new JSONObject().put("id", String.valueOf(backend.newId())).put("path", value)
                        .put("type", value.endsWith(".pdf") ? 102 : value.endsWith(".mp4") ? 101 : 100);
                if (kind.equals("paper")) {
                    item.put("medias", new JSONArray());
                }
                item.getJSONArray("medias").put(media);
            } else if (key.equals("type") || key.equals("sex")) {
                item.put(key, Integer.parseInt(value));
            } else {
                item.put(key, value);
            }
        }
        return media;
    }

    private static JSONObject entry(int id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * A multipart form (BaseWebService.postFile): text fields as they are; each file is stored
     * under /uploads/{dir}/, named after the sent name with the extension of its content, and its
     * path is the field's value.
     */
    Map<String, String> form(Call call, String dir) {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int eol = body.indexOf("\r\n");
        if (eol < 0) {
            return form;
        }
        for (String part : body.split(java.util.regex.Pattern.quote(body.substring(0, eol)))) {
            int start = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (start < 0 || nameAt < 0) {
                continue;
            }
            String head = part.substring(0, start);
            String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
            String content = part.substring(start + 4, part.length() - 2);
            int fileAt = head.indexOf("filename=\"");
            if (fileAt < 0) {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                String file = head.substring(fileAt + 10, head.indexOf('"', fileAt + 10));
                String stem = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
                String ext = content.startsWith("%PDF") ? ".pdf" : content.startsWith("ftyp", 4) ? ".mp4" : ".jpeg";
                String path = "/uploads/" + dir + "/" + backend.newId() + "/" + stem + ext;
                synchronized (backend) {
                    backend.files.put(path, content.getBytes(StandardCharsets.ISO_8859_1));
                }
                form.put(name, path);
            }
        }
        return form;
    }
}
