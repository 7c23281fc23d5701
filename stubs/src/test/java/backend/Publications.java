// Stand-in for the app's API server: publications: the walls, new publications (the sync adapter's upload) and
// their changes, the categories of a place, comments, likes, favourites, signals, blacklist.
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;
import backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Keeps the publications, their comments, likes and signals, plus blocked authors, favourites,
 * category trees and notification switches, in memory, and answers the app's publication routes
 * from them through the routes and cache-sync sections that register() adds to the backend. A
 * publication is shown to a user only by visible(): the user owns it, or its author is not blocked
 * by that user and its share is 3 (all) or 1 with friendship. The walls pass a filter to page(),
 * which sorts newest first and slices by offset and limit. Most changes to the shared lists happen
 * under this instance's lock, and reset() empties every store except friendship.
 */
public class Publications implements Backend.Area {
    private final Backend backend;

    /**
     * A publication: the one store of them (the walls and the map's cache sync read it). groups and hunt are
     * as the groups and hunts areas render them (with "id"); hunt may be null.
     */
    public static class Pub {
        public int id, share = 3, category;
        public User owner;
        public String content = "", legend = "", mediaType, mediaPath, address, color = "";
        public Double latitude, longitude;
        public long time = System.currentTimeMillis();
        /** When it last changed (the cache sync's c_updated). */
        public long updated;
        public JSONObject hunt, observation;
        public final List<JSONObject> groups = new ArrayList<>();
        public final Set<Integer> likes = new LinkedHashSet<>();
        /** The friends tagged in it. */
        public final List<User> tagged = new ArrayList<>();
        public final Map<Integer, String> signals = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Comment {
        public int id;
        public User owner;
        public String content;
        public long time = System.currentTimeMillis();
        public final Set<Integer> likes = new LinkedHashSet<>();
    }

    /** Friendship as the friends area knows it; used for "friends only" sharing (1) and sharing filters. */
    public interface Friendship {
        boolean friends(User a, User b);
    }

    public Friendship friendship;
    public final List<Pub> pubs = new ArrayList<>();
    /** Blocked authors, by the id of the user who blocked them. */
    public final Map<Integer, Set<Integer>> locked = new LinkedHashMap<>();
    /** Publication favourites (sharing presets), by user id, as the app posted them plus "id". */
    public final Map<Integer, List<JSONObject>> favorites = new LinkedHashMap<>();
    /** Category trees by receiver name, and the receiver whose territory holds the places (or null). */
    public final Map<String, JSONArray> trees = new LinkedHashMap<>();
    public String receiver;
    /** Notification switches by user id: "emails:3" or "notifications:3" to 1 (wanted) or 0. */
    public final Map<Integer, Map<String, Integer>> wanted = new LinkedHashMap<>();

    Publications(Backend backend) {
        this.backend = backend;
        friendship = (a, b) -> backend.friends.areFriends(a, b);
    }

    @Override
    public void reset() {
        pubs.clear();
        locked.clear();
        favorites.clear();
        wanted.clear();
        trees.clear();
        receiver = null;
    }

    /** Adds a publication of the user, shared with all members, optionally in a group or hunt. */
    public synchronized Pub add(User owner, String content, JSONObject group, JSONObject hunt) {
        Pub pub = new Pub();
        pub.id = backend.newId();
        pub.owner = owner;
        pub.content = content;
        if (group != null) {
            pub.groups.add(group);
        }
        pub.hunt = hunt;
        pub.updated = backend.maps.stamp();
        pubs.add(pub);
        return pub;
    }

    /** Sends a hunt's new publication live to the hunt's room (lounge tag), as the server does once it is stored. */
    public void sendLive(Pub pub) throws JSONException {
        backend.chat.broadcast("lounge-" + pub.hunt.optString("id"), "npevent-lounge:publication", json(pub, pub.owner));
    }

    /** Stores a favourite of the user (the app's "favorite" object: name, legend, sharing...). */
    public synchronized JSONObject favorite(User user, JSONObject favorite) throws JSONException {
        favorites.computeIfAbsent(user.id, k -> new ArrayList<>()).add(favorite.put("id", backend.newId()));
        return favorite;
    }

    /** Serves the video's picture where the wall asks for it (its path with ".jpeg"): a plain frame. */
    public void thumbnail(Pub pub) throws java.io.IOException {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(160, 90, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        backend.files.put(pub.mediaPath.replaceAll("\\.[^.]*$", ".jpeg"), jpeg.toByteArray());
    }

    static String sql(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * A favourite as the cache row the app stores (the "sqlite" lists of the favourites and the sync), with its
     * category's path in the tree and its card's values labelled by name, as the server keeps them.
     */
    public static String favoriteSql(User user, JSONObject fav) throws JSONException {
        JSONObject sharing = fav.optJSONObject("sharing"), bundled = bundled();
        JSONArray sent = fav.optJSONArray("attachments"), attachments = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            for (int c = 0; c < bundled.optJSONArray("cards").length(); c++) {
                JSONArray labels = bundled.optJSONArray("cards").optJSONObject(c).optJSONArray("labels");
                for (int l = 0; l < labels.length(); l++) {
                    if (labels.optJSONObject(l).optInt("id") == sent.optJSONObject(i).optInt("label")) {
                        attachments.put(new JSONObject().put("label", labels.optJSONObject(l).optString("name"))
                                .put("value", sent.optJSONObject(i).opt("value")));
                    }
                }
            }
        }
        return "INSERT OR REPLACE INTO tb_favorite (c_id, c_user_id, c_name, c_legend, c_sharing, c_color, c_category, c_tree, "
                + "c_card, c_specific, c_attchments, c_updated) VALUES (" + fav.optInt("id") + ", " + user.id + ", "
                + sql(fav.optString("name")) + ", " + sql(fav.optString("legend")) + ", "
                + (sharing == null ? 0 : sharing.optInt("share")) + ", " + fav.optInt("publicationcolor") + ", "
                + fav.optInt("category") + ", " + sql(path(bundled.optJSONObject("tree").optJSONArray("default"),
                fav.optInt("category"))) + ", " + fav.optInt("card") + ", " + fav.optInt("specific") + ", "
                + sql(attachments) + ", " + System.currentTimeMillis() / 1000 + ")";
    }

    /** The category tree and cards bundled with the app. */
    static JSONObject bundled() {
        try {
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                    "src/main/res/raw/category_pro.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names from the tree's root down to the category, joined by "/" as the app shows them, or "". */
    static String path(JSONArray nodes, int id) {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            String below = path(node.optJSONArray("children"), id);
            if (node.optInt("id") == id || !below.isEmpty()) {
                return node.optString("name") + (below.isEmpty() ? "" : "/" + below);
            }
        }
        return "";
    }

    /** The user's favourites as cache rows, for the "favorites" list of the cache sync. */
    public synchronized JSONArray favoritesSql(User user) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject fav : favorites.getOrDefault(user.id, new ArrayList<>())) {
            rows.put(favoriteSql(user, fav));
        }
        return rows;
    }

    /** Adds a comment of the user to the publication. */
    public synchronized Comment comment(Pub pub, User owner, String content) {
        Comment comment = new Comment();
        comment.id = backend.newId();
        comment.owner = owner;
        comment.content = content;
        pub.comments.add(comment);
        return comment;
    }

    /**
     * A page of the publications keep passes, newest first, without the caller's blocked authors;
     * "limit" and "offset" come from the query. For a group's wall, e.g.
     * {@code page(call, pub -> pub.group != null && pub.group.optString("id").equals(call.group(1)))}.
     */
    public synchronized Reply page(Call call, Predicate<Pub> keep) throws JSONException {
        List<Pub> list = new ArrayList<>();
        for (Pub pub : pubs) {
            if (keep.test(pub) && (pub.owner == call.user || !lockedBy(call.user).contains(pub.owner.id))) {
                list.add(pub);
            }
        }
        list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
        JSONArray array = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            array.put(json(list.get(i), call.user));
        }
        return new Reply(200, new JSONObject().put("publications", array));
    }

    boolean visible(Pub pub, User user) {
        return pub.owner == user || (!lockedBy(user).contains(pub.owner.id)
                && (pub.share == 3 || pub.share == 1 && friendship.friends(user, pub.owner)));
    }

    Set<Integer> lockedBy(User user) {
        return locked.computeIfAbsent(user.id, k -> new LinkedHashSet<>());
    }

    public synchronized Pub find(int id) {
        for (Pub pub : pubs) {
            if (pub.id == id) {
                return pub;
            }
        }
        return null;
    }

    synchronized Comment findComment(int id) {
        for (Pub pub : pubs) {
            for (Comment comment : pub.comments) {
                if (comment.id == id) {
                    return comment;
                }
            }
        }
        return null;
    }

    synchronized Pub pubOf(Comment comment) {
        for (Pub pub : pubs) {
            if (pub.comments.contains(comment)) {
                return pub;
            }
        }
        return null;
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRENCH).format(new Date(time));
    }

    static JSONObject owner(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("firstname", user.firstname).put("lastname", user.lastname)
                .put("photo", user.photo).put("usertag", user.usertag);
    }

    static JSONObject json(Comment comment, User viewer) throws JSONException {
        return new JSONObject().put("id", comment.id).put("content", comment.content)
                .put("created", date(comment.time)).put("likes", comment.likes.size())
                .put("isUserLike", comment.likes.contains(viewer.id)).put("owner", owner(comment.owner));
    }

    /** The publication as the app's parser reads it, with its five latest comments. */
    public JSONObject json(Pub pub, User viewer) throws JSONException {
        JSONArray comments = new JSONArray(), tagged = new JSONArray();
        for (User user : pub.tagged) {
            tagged.put(new JSONObject().put("id", user.id).put("fullname", user.firstname + " " + user.lastname));
        }
        for (int i = Math.max(0, pub.comments.size() - 5); i < pub.comments.size(); i++) {
            comments.put(json(pub.comments.get(i), viewer));
        }
        JSONObject json = new JSONObject().put("id", pub.id).put("content", pub.content)
                .put("created", date(pub.time)).put("likes", pub.likes.size()).put("legend", pub.legend)
                .put("isUserLike", pub.likes.contains(viewer.id)).put("owner", owner(pub.owner))
                .put("sharing", new JSONObject().put("share", pub.share))
                .put("reported", pub.signals.containsKey(viewer.id)).put("shareusers", tagged)
                .put("comments", new JSONObject().put("total", pub.comments.size()).put("data", comments))
                .put("groups", new JSONArray(pub.groups))
                .put("hunts", new JSONArray(pub.hunt == null ? Arrays.asList() : Arrays.asList(pub.hunt)));
        if (pub.mediaPath != null) {
            json.put("media", new JSONObject().put("type", pub.mediaType).put("path", pub.mediaPath));
        }
        if (!pub.color.isEmpty()) {
            json.put("color", new JSONObject().put("id", Integer.parseInt(pub.color)));
        }
        if (pub.observation != null) {
            json.put("observations", new JSONArray().put(new JSONObject().put("category_id", pub.category)
                    .put("attachments", pub.observation.optJSONArray("attachments"))));
        }
        if (pub.latitude != null) {
            json.put("geolocation", new JSONObject().put("latitude", pub.latitude).put("longitude", pub.longitude)
                    .put("address", pub.address));
        }
        return json;
    }

    /** The groups (as the groups area names them) among ids such as "[5]", "5,9" or "[5],[9]". */
    List<JSONObject> groupsOf(String ids) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        synchronized (backend.groups) {
            for (Groups.Group g : backend.groups.groups.values()) {
                if (("," + ids.replaceAll("[\\[\\] ]", "") + ",").contains("," + g.id + ",")) {
                    list.add(new JSONObject().put("id", g.id).put("name", g.name));
                }
            }
        }
        return list;
    }

    /** The hunt (as the hunts area names it) among ids such as "[5]" or "5", or null. */
    JSONObject huntOf(String ids) throws JSONException {
        synchronized (backend.hunts) {
            for (Hunts.Hunt h : backend.hunts.hunts.values()) {
                if (("," + ids.replaceAll("[\\[\\] ]", "") + ",").contains("," + h.id + ",")) {
                    return new JSONObject().put("id", h.id).put("name", h.name);
                }
            }
        }
        return null;
    }

    /** The users among ids such as "[5]" or "5,9". */
    private List<User> usersOf(String ids) {
        List<User> list = new ArrayList<>();
        for (User user : backend.users.values()) {
            if (("," + ids.replaceAll("[\\[\\] ]", "") + ",").contains("," + user.id + ",")) {
                list.add(user);
            }
        }
        return list;
    }

    private Reply missing() {
        return new Reply(404, "Publication introuvable");
    }

    @Override
    public void register() {
        // The colours a publication may take, sent in full to a device that has none.
        // The user's favourites, all of them whatever the device holds.
        backend.maps.sections.put("favorite", (user, request, sqlite) -> sqlite.put("favorites", favoritesSql(user)));
        backend.maps.sections.put("color", (user, request, sqlite) -> {
            String[] colors = {"Rouge", "E53935", "Bleu", "1E88E5", "Blanc", "FFFFFF"};
            for (int i = 0; request.getJSONObject("color").optInt("reload") == 1 && i < colors.length; i += 2) {
                sqlite.append("colors", "INSERT OR REPLACE INTO tb_color (c_id, c_name, c_color) VALUES ("
                        + (i / 2 + 1) + ", " + sql(colors[i]) + ", " + sql(colors[i + 1]) + ")");
            }
        });
        // The main wall: with the filter off, every publication the user may see (search, categories, dates).
        backend.route("GET", "v2/publication/filteroff", true, call ->
                page(call, pub -> visible(pub, call.user) && kept(pub, call)));
        // With the "who" filter: the chosen people, groups, hunts and sharing (0 mine, 6 friends', 5 both).
        backend.route("GET", "v2/publications", true, call -> {
            List<String> users = values(call, "users[]"), groups = values(call, "groups[]"),
                    hunts = values(call, "hunts[]");
            String sharing = call.query.getOrDefault("sharing", "");
            return page(call, pub -> visible(pub, call.user) && kept(pub, call)
                    && (users.contains(String.valueOf(pub.owner.id))
                    || pub.groups.stream().anyMatch(g -> groups.contains(g.optString("id")))
                    || pub.hunt != null && hunts.contains(pub.hunt.optString("id"))
                    || pub.owner == call.user && (sharing.equals("0") || sharing.equals("5"))
                    || pub.owner != call.user && friendship.friends(call.user, pub.owner)
                    && (sharing.equals("6") || sharing.equals("5"))));
        });
        // A group's and a hunt's walls (the hunt's also its live wall): the publications shared in them,
        // seen by their members whatever their sharing.
        backend.route("GET", "v2/(groups|hunts)/(\\d+)/publications", true, call -> {
            boolean member = backend.maps.circles.in(call.user, call.group(1).replaceAll("s$", ""),
                    Integer.parseInt(call.group(2)));
            return page(call, pub -> {
                List<JSONObject> in = call.group(1).equals("groups") ? pub.groups
                        : pub.hunt == null ? new ArrayList<>() : Arrays.asList(pub.hunt);
                return (visible(pub, call.user) || member && !lockedBy(call.user).contains(pub.owner.id))
                        && in.stream().anyMatch(o -> o.optString("id").equals(call.group(2)));
            });
        });
        // A user's own wall, as others see it.
        backend.route("GET", "v2/publications/(\\d+)/user", true, call ->
                page(call, pub -> visible(pub, call.user) && String.valueOf(pub.owner.id).equals(call.group(1))));
        backend.route("GET", "v2/publications/(\\d+)", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            if (pub == null || !visible(pub, call.user)) {
                return missing();
            }
            return new Reply(200, new JSONObject().put("publication", json(pub, call.user)));
        });
        backend.route("DELETE", "publications/(\\d+)", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            if (pub == null) {
                return missing();
            }
            if (pub.owner != call.user) {
                return new Reply(403, "Vous ne pouvez supprimer que vos publications");
            }
            synchronized (this) {
                pubs.remove(pub);
            }
            return new Reply(200, new JSONObject());
        });
        // The owner's changes: text, legend, place, sharing, observation, colour.
        backend.route("PUT", "v2/publications/(\\d+)/(content|legend|geolocation|sharing|observations|color)", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            if (pub == null || pub.owner != call.user) {
                return missing();
            }
            JSONObject body = call.json();
            // The hunt is looked up before this area's lock (the hunts area locks itself, then this one).
            JSONObject hunt = call.group(2).equals("sharing")
                    ? huntOf(body.getJSONObject("sharing").get("hunts").toString()) : null;
            synchronized (this) {
                if (call.group(2).equals("geolocation")) {
                    pub.latitude = body.getDouble("latitude");
                    pub.longitude = body.getDouble("longitude");
                    pub.address = body.optString("address");
                } else if (call.group(2).equals("legend")) {
                    pub.legend = body.getString("legend");
                } else if (call.group(2).equals("sharing")) {
                    JSONObject sharing = body.getJSONObject("sharing");
                    pub.share = sharing.getInt("share");
                    pub.groups.clear();
                    pub.groups.addAll(groupsOf(sharing.get("groups").toString()));
                    pub.hunt = hunt;
                    pub.tagged.clear();
                    pub.tagged.addAll(usersOf(sharing.get("users").toString()));
                } else if (call.group(2).equals("observations")) {
                    pub.observation = body.getJSONObject("observation");
                    pub.category = pub.observation.getInt("category");
                } else if (call.group(2).equals("color")) {
                    pub.color = body.optString("publicationcolor");
                } else {
                    pub.content = body.getString("content");
                }
                pub.updated = backend.maps.stamp();
            }
            return new Reply(200, new JSONObject().put("publication", json(pub, call.user)));
        });
        backend.route("POST", "v2/publications/(\\d+)/likes", true, call -> like(call, true));
        backend.route("DELETE", "publications/(\\d+)/likes", true, call -> like(call, false));
        // Who liked.
        backend.route("GET", "v2/publications/(\\d+)/likes", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            if (pub == null) {
                return missing();
            }
            JSONArray likes = new JSONArray();
            for (User user : backend.users.values()) {
                if (pub.likes.contains(user.id)) {
                    likes.put(owner(user).put("fullname", user.firstname + " " + user.lastname)
                            .put("relation", new JSONObject().put("friendship", friendship.friends(call.user, user))));
                }
            }
            return new Reply(200, new JSONObject().put("likes", likes));
        });
        backend.route("POST", "publications/(\\d+)/signal", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            if (pub == null) {
                return missing();
            }
            synchronized (this) {
                pub.signals.put(call.user.id, call.json().getJSONObject("publication").optString("explanation"));
            }
            return new Reply(200, new JSONObject());
        });
        // Comments: the "limit" latest, after the "loaded" newest ones the app already has.
        backend.route("GET", "publications/(\\d+)/comments", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            if (pub == null) {
                return missing();
            }
            int end = pub.comments.size() - Integer.parseInt(call.query.getOrDefault("loaded", "0"));
            int start = Math.max(0, end - Integer.parseInt(call.query.getOrDefault("limit", "5")));
            JSONArray comments = new JSONArray();
            for (int i = start; i < end; i++) {
                comments.put(json(pub.comments.get(i), call.user));
            }
            return new Reply(200, new JSONObject().put("comments", comments));
        });
        backend.route("POST", "v2/publications/(\\d+)/comments", true, call -> {
            Pub pub = find(Integer.parseInt(call.group(1)));
            String content = call.json().getJSONObject("comment").optString("content").trim();
            if (pub == null) {
                return missing();
            }
            if (content.isEmpty()) {
                return new Reply(400, "Commentaire vide");
            }
            if (pub.owner != call.user) {
                backend.notifications.add(pub.owner, call.user, "publication.commented", String.valueOf(pub.id),
                        call.user.firstname + " " + call.user.lastname + " a commenté votre publication");
            }
            return new Reply(200, new JSONObject().put("comment", json(comment(pub, call.user, content), call.user)));
        });
        backend.route("POST", "v2/publications/(\\d+)/comments/likes", true, call -> likeComment(call, true));
        backend.route("DELETE", "publications/(\\d+)/comments/likes", true, call -> likeComment(call, false));
        backend.route("PUT", "v2/publications/(\\d+)/comment", true, call -> {
            Comment comment = findComment(Integer.parseInt(call.group(1)));
            if (comment == null || comment.owner != call.user) {
                return new Reply(403, "Commentaire introuvable");
            }
            comment.content = call.json().getJSONObject("comment").getString("content");
            return new Reply(200, new JSONObject());
        });
        backend.route("DELETE", "publications/(\\d+)/comment", true, call -> {
            Comment comment = findComment(Integer.parseInt(call.group(1)));
            if (comment == null || comment.owner != call.user) {
                return new Reply(403, "Commentaire introuvable");
            }
            synchronized (this) {
                pubOf(comment).comments.remove(comment);
            }
            return new Reply(200, new JSONObject());
        });
        // Wall settings: the notification switches, the default sharing, friends shown on one's wall.
        backend.route("GET", "v2/user/profile/email/parameters", true, call -> switches(call, "emails"));
        backend.route("GET", "v2/user/profile/notification/parameters", true, call -> switches(call, "notifications"));
        backend.route("PUT", "v1/users/(\\d+)/(emails|notifications)/([01])/wanted", true, call -> {
            synchronized (this) {
                wanted.computeIfAbsent(call.user.id, k -> new LinkedHashMap<>())
                        .put(call.group(2) + ":" + call.group(1), Integer.parseInt(call.group(3)));
            }
            return new Reply(200, new JSONObject().put("success", true));
        });
        backend.route("PUT", "users/parameters", true, call -> {
            parametersOf(call.user).put("share", call.json().getJSONObject("parameters")
                    .getJSONObject("publication_sharing").getInt("share"));
            return new Reply(200, new JSONObject());
        });
        backend.route("PUT", "v2/user/parameters/friends", true, call -> {
            parametersOf(call.user).put("friend", call.json().getInt("friend"));
            return new Reply(200, new JSONObject());
        });
        // A new publication, sent by the sync adapter: JSON (text) or a multipart form (photo, video) whose
        // empty fields the app writes as "null".
        backend.route("POST", "v2/publications/observations/sharings", true, call -> {
            Map<String, Object> form = call.body.length > 1 && call.body[0] == '-' ? Groups.multipart(call.body) : null;
            JSONObject json = form == null ? call.json() : new JSONObject(), p = json.optJSONObject("publication"),
                    geo = p == null ? null : p.getJSONObject("geolocation"), obs = json.optJSONObject("observation");
            java.util.function.Function<String, String> field = key -> {
                Object value = form.get("publication[" + key.replace(".", "][") + "]");
                return value == null || value.equals("null") ? "" : value.toString();
            };
            Pub pub = add(call.user, form == null ? p.getString("content") : field.apply("content"), null, null);
            pub.share = Integer.parseInt(form == null ? p.getJSONObject("sharing").getString("share") : field.apply("sharing.share"));
            pub.legend = form == null ? p.optString("legend") : field.apply("legend");
            String lat = form == null ? geo.optString("latitude") : field.apply("geolocation.latitude");
            if (!lat.isEmpty()) {
                pub.latitude = Double.parseDouble(lat);
                pub.longitude = Double.parseDouble(form == null ? geo.getString("longitude") : field.apply("geolocation.longitude"));
                pub.address = form == null ? geo.optString("address") : field.apply("geolocation.address");
            }
            if (form != null && form.containsKey("observation[category]")) {
                obs = new JSONObject().put("category", form.get("observation[category]"));
                for (int i = 0; form.containsKey("observation[attachments][" + i + "][label]"); i++) {
                    obs.append("attachments", new JSONObject().put("label", form.get("observation[attachments][" + i + "][label]"))
                            .put("value", form.get("observation[attachments][" + i + "][value]")));
                }
            }
            pub.observation = obs;
            pub.category = obs == null ? 0 : obs.getInt("category");
            pub.color = form == null ? p.optString("publicationcolor") : field.apply("publicationcolor");
            pub.groups.addAll(groupsOf(form == null ? p.optString("groups") : field.apply("groups")));
            pub.hunt = huntOf(form == null ? p.optString("hunts") : field.apply("hunts"));
            pub.tagged.addAll(usersOf(form == null ? p.optString("users") : ""));
            if (form != null && form.get("publication[media][file]") instanceof byte[]) {
                boolean video = new String(call.body, StandardCharsets.ISO_8859_1).contains(".mp4\"");
                pub.mediaType = video ? "101" : "100";
                pub.mediaPath = "/uploads/" + pub.id + (video ? ".mp4" : ".jpg");
                backend.files.put(pub.mediaPath, (byte[]) form.get("publication[media][file]"));
                if (video) {
                    thumbnail(pub);
                }
            }
            pub.updated = backend.maps.stamp();
            return new Reply(200, new JSONObject().put("publication", json(pub, call.user)));
        });
        // What the server knows of a place: the user's favourites to start from, and the receiver whose category
        // tree applies there, if any (else the app's bundled tree serves).
        backend.route("GET", "v2/categories/geolocated", true, call -> {
            JSONArray favs = new JSONArray();
            for (JSONObject fav : favorites.getOrDefault(call.user.id, new ArrayList<>())) {
                favs.put(new JSONObject().put("id", fav.getInt("id")).put("name", fav.getString("name")));
            }
            JSONObject answer = new JSONObject().put("favorites", favs);
            return new Reply(200, receiver == null ? answer : answer.put("model", receiver));
        });
        backend.route("GET", "v2/categories/tocachesystem/withoutanimals", true, call -> new Reply(200,
                new JSONObject().put("tree", new JSONObject().put(call.query.get("receivername"), trees.get(call.query.get("receivername"))))));
        // Favourites: saved at the end of a publication, removed from the settings.
        backend.route("POST", "v2/publications/favorites", true, call -> {
            JSONObject fav = favorite(call.user, call.json().getJSONObject("favorite"));
            return new Reply(200, new JSONObject().put("sqlite", new JSONArray().put(favoriteSql(call.user, fav))));
        });
        backend.route("DELETE", "v2/publications/(\\d+)/favorite", true, call -> {
            synchronized (this) {
                List<JSONObject> mine = favorites.getOrDefault(call.user.id, new ArrayList<>());
                for (JSONObject fav : mine) {
                    if (fav.getInt("id") == Integer.parseInt(call.group(1))) {
                        mine.remove(fav);
                        return new Reply(200, new JSONObject());
                    }
                }
            }
            return new Reply(404, "Favori introuvable");
        });
        // The blacklist.
        backend.route("POST", "v2/users/(\\d+)/lock", true, call -> {
            synchronized (this) {
                lockedBy(call.user).add(Integer.parseInt(call.group(1)));
            }
            return new Reply(200, new JSONObject());
        });
        backend.route("DELETE", "v2/users/(\\d+)/lock", true, call -> {
            synchronized (this) {
                lockedBy(call.user).remove(Integer.parseInt(call.group(1)));
            }
            return new Reply(200, new JSONObject());
        });
        backend.route("GET", "v2/user/lock", true, call -> {
            JSONArray list = new JSONArray();
            for (User user : backend.users.values()) {
                if (lockedBy(call.user).contains(user.id)) {
                    list.put(new JSONObject().put("id", user.id).put("fullname", user.firstname + " " + user.lastname)
                            .put("usertag", user.usertag).put("photo", user.photo));
                }
            }
            return new Reply(200, new JSONObject().put("locked", list));
        });
    }

    /** The switches of a kind ("emails", "notifications"), labels as in the app's bundled lists. */
    private Reply switches(Call call, String kind) throws Exception {
        JSONObject groups = switchGroups(call.user, kind);
        JSONArray list = new JSONArray();
        for (java.util.Iterator<String> it = groups.keys(); it.hasNext(); ) {
            JSONArray group = groups.getJSONArray(it.next());
            for (int i = 0; i < group.length(); i++) {
                list.put(group.getJSONObject(i));
            }
        }
        return new Reply(200, new JSONObject().put(kind, list));
    }

    /** The user's switches of a kind by group, each wanted as the user set it, else as the bundled list says. */
    synchronized JSONObject switchGroups(User user, String kind) throws Exception {
        String file = "src/main/res/raw/" + (kind.equals("emails") ? "setting_emails" : "setting_smartphone") + ".json";
        JSONObject groups = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)),
                StandardCharsets.UTF_8)).getJSONObject(kind);
        Map<String, Integer> mine = wanted.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
        for (java.util.Iterator<String> it = groups.keys(); it.hasNext(); ) {
            JSONArray group = groups.getJSONArray(it.next());
            for (int i = 0; i < group.length(); i++) {
                JSONObject item = group.getJSONObject(i);
                item.put("wanted", mine.getOrDefault(kind + ":" + item.getInt("id"), item.getInt("wanted")));
            }
        }
        return groups;
    }

    /** Wall settings: "share" (default sharing of a publication), "friend" (friends shown), in the profile. */
    JSONObject parametersOf(User user) {
        return backend.profile.info(user);
    }

    private static List<String> values(Call call, String name) {
        String value = call.query.get(name);
        return value == null ? new ArrayList<>() : Arrays.asList(value.split(","));
    }

    /** The filters common to both walls: words ("filter"), categories and a period in seconds. */
    private static boolean kept(Pub pub, Call call) {
        String words = call.query.get("filter");
        List<String> categories = values(call, "categories[]");
        long start = Long.parseLong(call.query.getOrDefault("startTime", "0")) * 1000;
        long end = Long.parseLong(call.query.getOrDefault("endTime", "0")) * 1000;
        return (words == null || pub.content.toLowerCase().contains(words.toLowerCase()))
                && (categories.isEmpty() || categories.contains(String.valueOf(pub.category)))
                && pub.time >= start && (end == 0 || pub.time <= end);
    }

    private Reply like(Call call, boolean like) throws JSONException {
        Pub pub = find(Integer.parseInt(call.group(1)));
        if (pub == null) {
            return missing();
        }
        synchronized (this) {
            if (like) {
                pub.likes.add(call.user.id);
            } else {
                pub.likes.remove(call.user.id);
            }
        }
        return new Reply(200, new JSONObject().put("likes", pub.likes.size()));
    }

    private Reply likeComment(Call call, boolean like) throws JSONException {
        Comment comment = findComment(Integer.parseInt(call.group(1)));
        if (comment == null) {
            return new Reply(404, "Commentaire introuvable");
        }
        synchronized (this) {
            if (like) {
                comment.likes.add(call.user.id);
            } else {
                comment.likes.remove(call.user.id);
            }
        }
        return new Reply(200, new JSONObject().put("likes", comment.likes.size()));
    }
}
