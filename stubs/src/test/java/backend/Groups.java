// Stand-in for the app's API server: groups, their members, invitations, settings and messages (sent live through Chat).
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;
import backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

public class Groups implements Backend.Area {
    /** Access of a user to a group, as the app reads it. */
    public static final int INVITED = 0, ASKED = 1, MEMBER = 2, ADMIN = 3;

    public static class Member {
        public final User user;
        public int access, mailable = 1, mobile = 1;

        Member(User user, int access) {
            this.user = user;
            this.access = access;
        }
    }

    public static class Message {
        public int id;
        public User owner;
        public String content, created;
    }

    public static class Group {
        public int id, access, allowAdd = 1, allowShow = 1, allowAddChat = 1, allowShowChat = 1;
        public String name, description, photo = "";
        public User owner;
        /** When the group or its members last changed (the cache sync's c_updated). */
        public long updated;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public final Set<Integer> banned = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();

        public int access(User user) {
            Member m = members.get(user.id);
            return m == null ? -1 : m.access;
        }

        int count(int access) {
            int n = 0;
            for (Member m : members.values()) {
                n += m.access == access ? 1 : 0;
            }
            return n;
        }
    }

    private final Backend backend;
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** E-mails sent as invitations: "to|body". */
    public final List<String> mails = new ArrayList<>();
    /** The last position each user shared (user id to its "geolocation" object). */
    public final Map<Integer, JSONObject> positions = new LinkedHashMap<>();
    /** The group's hunts, as DataParseUtils.parseHuntAgenda reads them: the Hunts area's (a test may set it meanwhile). */
    public BiFunction<Group, User, JSONArray> hunts;
    /** Whether two users are friends: the Friends area's friendships (a test may set it meanwhile). */
    public BiPredicate<User, User> friends;

    Groups(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void reset() {
        groups.clear();
        mails.clear();
        positions.clear();
        friends = backend.friends::areFriends;
        hunts = (g, u) -> {
            try {
                return backend.hunts.ofGroup(g.id, u);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Stores a group owned (and administered) by the user. */
    public synchronized Group addGroup(User owner, String name, int access) {
        Group g = new Group();
        g.id = backend.newId();
        g.name = name;
        g.description = "Groupe " + name;
        g.access = access;
        g.owner = owner;
        g.members.put(owner.id, new Member(owner, ADMIN));
        g.updated = backend.maps.stamp();
        groups.put(g.id, g);
        return g;
    }

    /** Adds a message to the group's discussion, written now. */
    public synchronized Message say(Group g, User owner, String content) {
        Message m = new Message();
        m.id = backend.newId();
        m.owner = owner;
        m.content = content;
        m.created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRENCH).format(new Date());
        g.messages.add(m);
        try {
            backend.chat.broadcast("group-" + g.id, "npevent-group:message", json(m, g));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** The user's groups that have messages, each as its last message with the group (the discussions' group section). */
    public synchronized JSONArray conversations(User viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (Group g : groups.values()) {
            if (g.access(viewer) >= MEMBER && !g.messages.isEmpty()) {
                list.put(json(g.messages.get(g.messages.size() - 1), g).put("group", json(g, viewer)));
            }
        }
        return list;
    }

    /** Changes who may publish and chat, and tells every connected screen (each keeps its group's). */
    public void allow(Group g, int add, int show, int addChat, int showChat) throws Exception {
        synchronized (this) {
            g.allowAdd = add;
            g.allowShow = show;
            g.allowAddChat = addChat;
            g.allowShowChat = showChat;
            g.updated = backend.maps.stamp();
        }
        backend.chat.broadcast(null, "npevent-group:change-allow", new JSONObject().put("id", g.id)
                .put("allow_add", add).put("allow_show", show).put("allow_add_chat", addChat).put("allow_show_chat", showChat));
    }

    public synchronized void join(Group g, User user, int access) {
        g.members.put(user.id, new Member(user, access));
        g.updated = backend.maps.stamp();
    }

    @Override
    public void register() {
        backend.route("GET", "groups/owning", true, call -> list(call, true));
        backend.route("GET", "groups", true, call -> list(call, false));
        backend.route("GET", "groups/(\\d+)", true, call -> {
            Group g = group(call, 1);
            return g == null ? notFound() : ok("group", json(g, call.user));
        });
        backend.route("GET", "v2/groups/(\\d+)", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) < MEMBER) {
                return refused(g);
            }
            return ok("group", json(g, call.user).put("hunts", hunts.apply(g, call.user)));
        });
        backend.route("POST", "v2/groupnews", true, this::create);
        backend.route("POST", "v2/user/geolocation", true, this::share);
        backend.route("PUT", "groups/(\\d+)", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) != ADMIN) {
                return refused(g);
            }
            JSONObject in = call.json().getJSONObject("group");
            synchronized (this) {
                g.name = in.optString("name", g.name);
                g.description = in.optString("description", g.description);
                g.access = in.optInt("access", g.access);
                g.allowAdd = in.optInt("allow_add", g.allowAdd);
                g.allowShow = in.optInt("allow_show", g.allowShow);
                g.allowAddChat = in.optInt("allow_add_chat", g.allowAddChat);
                g.allowShowChat = in.optInt("allow_show_chat", g.allowShowChat);
                g.updated = backend.maps.stamp();
            }
            return ok("group", json(g, call.user));
        });
        backend.route("POST", "groups/(\\d+)/photos", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) != ADMIN) {
                return refused(g);
            }
            String path = savePhoto(g, multipart(call.body));
            return ok("group", new JSONObject().put("photo", new JSONObject().put("path", path)));
        });
        backend.route("DELETE", "groups/(\\d+)", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) != ADMIN) {
                return refused(g);
            }
            synchronized (this) {
                groups.remove(g.id);
            }
            return success();
        });
        backend.route("PUT", "v2/groups/(\\d+)/allowaddshow(chat)?", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) != ADMIN) {
                return refused(g);
            }
            JSONObject in = call.json();
            if (call.group(2) == null) {
                allow(g, in.getInt("allow_add"), in.getInt("allow_show"), g.allowAddChat, g.allowShowChat);
            } else {
                allow(g, g.allowAdd, g.allowShow, in.getInt("allow_add_chat"), in.getInt("allow_show_chat"));
            }
            return success();
        });
        // Joins: the user asks to join (or joins a public group), or a member invites the user.
        backend.route("POST", "groups/(\\d+)/join/(\\d+)", true, call -> {
            Group g = group(call, 2);
            User user = userById(Integer.parseInt(call.group(1)));
            if (g == null || user == null) {
                return notFound();
            }
            synchronized (this) {
                if (g.banned.contains(user.id)) {
                    return new Reply(403, "Cet utilisateur est banni du groupe.");
                }
                if (user != call.user) {
                    return invite(g, call.user, user) ? success() : new Reply(403, "Vous n'êtes pas membre du groupe.");
                }
                if (g.access(user) >= MEMBER || g.access == 0 && g.access(user) != INVITED) {
                    return new Reply(403, "Vous ne pouvez pas rejoindre ce groupe.");
                }
                join(g, user, g.access == 2 || g.access(user) == INVITED ? MEMBER : ASKED);
            }
            return success();
        });
        backend.route("POST", "groups/(\\d+)/join/multiples", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) < MEMBER) {
                return refused(g);
            }
            JSONArray ids = call.json().getJSONObject("group").getJSONArray("subscribers");
            for (int i = 0; i < ids.length(); i++) {
                User user = userById(ids.getInt(i));
                if (user != null) {
                    invite(g, call.user, user);
                }
            }
            return success();
        });
        backend.route("POST", "groups/(\\d+)/invite/(\\d+)/groups", true, call -> {
            Group g = group(call, 1), from = group(call, 2);
            if (g == null || from == null || g.access(call.user) < MEMBER || from.access(call.user) < MEMBER) {
                return refused(g);
            }
            for (Member m : new ArrayList<>(from.members.values())) {
                if (m.access >= MEMBER) {
                    invite(g, call.user, m.user);
                }
            }
            return success();
        });
        // Accepts an invitation (the user) or a request to join (an admin).
        backend.route("PUT", "groups/(\\d+)/users/(\\d+)/join", true, call -> {
            Group g = group(call, 1);
            User user = userById(Integer.parseInt(call.group(2)));
            if (g == null || user == null) {
                return notFound();
            }
            int wanted = user == call.user ? INVITED : ASKED;
            synchronized (this) {
                if (g.access(user) != wanted || user != call.user && g.access(call.user) != ADMIN) {
                    return new Reply(403, "Aucune demande à valider.");
                }
                g.members.get(user.id).access = MEMBER;
            }
            return success();
        });
        // Leaving or refusing, under both paths that the app calls.
        backend.route("DELETE", "(?:v1/)?groups/(\\d+)/joins/(\\d+)", true, call -> leave(call, 2, 1));
        backend.route("DELETE", "groups/(\\d+)/users/(\\d+)/join", true, call -> leave(call, 1, 2));
        backend.route("GET", "v2/group/invitation", true, call -> {
            JSONArray validations = new JSONArray(), access = new JSONArray();
            synchronized (this) {
                for (Group g : groups.values()) {
                    int mine = g.access(call.user);
                    if (mine == INVITED || mine == ASKED) {
                        access.put(json(g, call.user));
                    }
                    for (Member m : g.members.values()) {
                        if (mine == ADMIN && m.access == ASKED) {
                            validations.put(new JSONObject().put("user", user(m.user).put("photo", m.user.photo))
                                    .put("group", json(g, call.user)));
                        }
                    }
                }
            }
            return new Reply(200, new JSONObject().put("validations", validations).put("access", access));
        });
        backend.route("GET", "groups/(\\d+)/(subscribers|banned)", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) < MEMBER) {
                return refused(g);
            }
            JSONArray list = new JSONArray();
            synchronized (this) {
                if (call.group(2).equals("banned")) {
                    for (int id : g.banned) {
                        list.put(subscriber(userById(id), -1, call.user));
                    }
                } else {
                    for (Member m : g.members.values()) {
                        list.put(subscriber(m.user, m.access, call.user));
                    }
                }
            }
            return ok("subscribers", list);
        });
        backend.route("GET", "groups/(\\d+)/subscribers/friend", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) < MEMBER) {
                return refused(g);
            }
            JSONArray subscribers = new JSONArray(), myfriends = new JSONArray();
            synchronized (this) {
                for (Member m : g.members.values()) {
                    subscribers.put(subscriber(m.user, m.access, call.user));
                }
                for (User u : new ArrayList<>(backend.users.values())) {
                    if (u != call.user && friends.test(call.user, u)) {
                        myfriends.put(user(u).put("firstname", u.firstname).put("lastname", u.lastname)
                                .put("photo", u.photo));
                    }
                }
            }
            return new Reply(200, new JSONObject().put("subscribers", subscribers).put("myfriends", myfriends));
        });
        backend.route("PUT", "groups/(\\d+)/subscribers/(\\d+)/(admin|ban)", true, call -> {
            Group g = group(call, 1);
            int id = Integer.parseInt(call.group(2));
            if (g == null || g.access(call.user) != ADMIN || id == g.owner.id) {
                return refused(g);
            }
            String key = call.group(3);
            boolean on = call.json().getInt(key) == 1;
            synchronized (this) {
                Member m = g.members.get(id);
                if (key.equals("admin")) {
                    if (m == null || m.access < MEMBER) {
                        return notFound();
                    }
                    m.access = on ? ADMIN : MEMBER;
                } else if (on) {
                    g.members.remove(id);
                    g.banned.add(id);
                } else if (g.banned.remove(id)) {
                    join(g, userById(id), MEMBER);
                }
            }
            return success();
        });
        backend.route("PUT", "groups/(\\d+)/subscribers/(\\d+)/mailable", true, call -> {
            Member m = member(call);
            if (m == null) {
                return notFound();
            }
            m.mailable = Integer.parseInt(call.group(2));
            return success();
        });
        backend.route("PUT", "v1/users/group\\.publication\\.new/notifications/(\\d)/wanteds/(\\d+)/object", true,
                call -> {
                    Group g = group(call, 2);
                    Member m = g == null ? null : g.members.get(call.user.id);
                    if (m == null) {
                        return notFound();
                    }
                    m.mobile = Integer.parseInt(call.group(1));
                    return success();
                });
        backend.route("GET", "v2/groups/(\\d+)/parameters/user", true, call -> {
            Member m = member(call);
            if (m == null) {
                return notFound();
            }
            JSONArray email = new JSONArray();
            String[] labels = {"Jamais", "À chaque nouveauté", "Une fois par jour"};
            for (int val : new int[]{1, 2, 0}) {
                email.put(new JSONObject().put("val", val).put("label", labels[val]).put("active", m.mailable == val));
            }
            JSONArray mobile = new JSONArray().put(new JSONObject().put("wanted", m.mobile));
            return new Reply(200, new JSONObject().put("email", email).put("mobile", mobile));
        });
        backend.route("POST", "groups/(\\d+)/invite/mail", true, call -> {
            Group g = group(call, 1);
            if (g == null || g.access(call.user) < MEMBER) {
                return refused(g);
            }
            JSONObject email = call.json().getJSONObject("email");
            synchronized (this) {
                for (String to : email.getString("to").split(";")) {
                    mails.add(to.trim() + "|" + email.optString("body"));
                }
            }
            return success();
        });
        backend.route("GET", "v2/groups/(\\d+)/messages/offset", true, call -> {
            Group g = group(call, 1);
            if (g == null || !canRead(g, call.user)) {
                return refused(g);
            }
            int limit = number(call, "limit", 20), offset = number(call, "offset", 0);
            JSONArray list = new JSONArray();
            synchronized (this) {
                for (int i = g.messages.size() - 1 - offset; i >= 0 && list.length() < limit; i--) {
                    list.put(json(g.messages.get(i), g));
                }
            }
            return ok("messages", list);
        });
        backend.route("POST", "v2/groups/(\\d+)/messages?", true, call -> {
            Group g = group(call, 1);
            if (g == null || !canRead(g, call.user)) {
                return refused(g);
            }
            if (g.access(call.user) != ADMIN && g.allowAddChat == 0) {
                return new Reply(403, "Seuls les administrateurs peuvent écrire.");
            }
            return ok("message", json(say(g, call.user, call.json().getString("content")), g));
        });
        backend.route("DELETE", "v2/groups/(\\d+)/message", true, call -> {
            int id = Integer.parseInt(call.group(1));
            synchronized (this) {
                for (Group g : groups.values()) {
                    for (Message m : g.messages) {
                        if (m.id == id) {
                            if (m.owner != call.user) {
                                return new Reply(403, "Ce message n'est pas le vôtre.");
                            }
                            g.messages.remove(m);
                            return success();
                        }
                    }
                }
            }
            return notFound();
        });
    }

    private Reply share(Call call) throws Exception {
        JSONObject position = call.json().getJSONObject("geolocation");
        synchronized (this) {
            positions.put(call.user.id, position);
        }
        return success();
    }

    private Reply list(Call call, boolean mine) throws Exception {
        String filter = call.query.getOrDefault("filter", "").toLowerCase(Locale.FRENCH);
        int limit = number(call, "limit", 20), offset = number(call, "offset", 0);
        List<Group> found = new ArrayList<>();
        synchronized (this) {
            for (Group g : groups.values()) {
                int access = g.access(call.user);
                if (mine ? access >= MEMBER : (g.access > 0 || access >= 0) && g.name.toLowerCase(Locale.FRENCH).contains(filter)) {
                    found.add(g);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            list.put(json(found.get(i), call.user));
        }
        return ok("groups", list);
    }

    private Reply create(Call call) throws Exception {
        Map<String, Object> form = multipart(call.body);
        if (String.valueOf(form.getOrDefault("group[name]", "")).trim().isEmpty()) {
            return new Reply(400, "Le nom du groupe est obligatoire.");
        }
        Group g = addGroup(call.user, (String) form.get("group[name]"), Integer.parseInt((String) form.get("group[access]")));
        synchronized (this) {
            g.description = String.valueOf(form.get("group[description]"));
            g.allowAdd = Integer.parseInt((String) form.get("group[allow_add]"));
            g.allowShow = Integer.parseInt((String) form.get("group[allow_show]"));
            g.allowAddChat = Integer.parseInt((String) form.get("group[allow_add_chat]"));
            g.allowShowChat = Integer.parseInt((String) form.get("group[allow_show_chat]"));
        }
        if (form.containsKey("group[photo][file]")) {
            savePhoto(g, form);
        }
        return ok("group", json(g, call.user));
    }

    private boolean invite(Group g, User by, User user) throws Exception {
        if (g.access(by) < MEMBER) {
            return false;
        }
        if (g.access(user) < 0 && !g.banned.contains(user.id)) {
            join(g, user, INVITED);
            backend.notifications.add(user, by, "group.join.invited", String.valueOf(g.id),
                    by.firstname + " " + by.lastname + " vous invite à rejoindre le groupe " + g.name);
        }
        return true;
    }

    private boolean canRead(Group g, User user) {
        int access = g.access(user);
        return access == ADMIN || access == MEMBER && g.allowShowChat == 1;
    }

    /** Stores the uploaded picture (the form's first file) and returns its path. */
    private String savePhoto(Group g, Map<String, Object> form) {
        for (Object value : form.values()) {
            if (value instanceof byte[]) {
                String path = "/uploads/groups/resize/" + g.id + "-" + backend.newId() + ".jpg";
                backend.files.put(path, (byte[]) value);
                backend.files.put(path.replace("resize/", "thumb/"), (byte[]) value);
                g.photo = path;
                return path;
            }
        }
        return g.photo;
    }

    private JSONObject json(Group g, User viewer) throws Exception {
        JSONObject limitation = new JSONObject().put("allow_add", g.allowAdd).put("allow_show", g.allowShow)
                .put("allow_add_chat", g.allowAddChat).put("allow_show_chat", g.allowShowChat);
        JSONObject o = new JSONObject().put("id", g.id).put("name", g.name).put("grouptag", "group-" + g.id)
                .put("description", g.description).put("access", g.access)
                .put("photo", g.photo.isEmpty() ? "" : "http://127.0.0.1:" + Backend.PORT + g.photo)
                .put("nbSubscribers", g.count(MEMBER) + g.count(ADMIN)).put("nbAdmins", g.count(ADMIN))
                .put("nbPending", g.count(ASKED))
                .put("owner", new JSONObject().put("id", g.owner.id).put("firstname", g.owner.firstname)
                        .put("lastname", g.owner.lastname).put("usertag", g.owner.usertag)
                        .put("profilepicture", g.owner.photo))
                .put("limitation", limitation);
        for (Iterator<String> keys = limitation.keys(); keys.hasNext(); ) {
            String key = keys.next();
            o.put(key, limitation.get(key));
        }
        Member m = g.members.get(viewer.id);
        if (m != null) {
            o.put("connected", new JSONObject().put("access", m.access).put("mailable", m.mailable)
                    .put("user", new JSONObject().put("id", viewer.id).put("firstname", viewer.firstname)
                            .put("lastname", viewer.lastname).put("usertag", viewer.usertag)));
        }
        return o;
    }

    private JSONObject json(Message m, Group g) throws Exception {
        return new JSONObject().put("id", m.id).put("content", m.content).put("created", m.created)
                .put("owner", user(m.owner).put("profilepicture", m.owner.photo).put("isAdmin", g.access(m.owner) == ADMIN));
    }

    private JSONObject user(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("fullname", u.firstname + " " + u.lastname).put("usertag", u.usertag);
    }

    private JSONObject subscriber(User u, int access, User viewer) throws Exception {
        JSONObject o = new JSONObject().put("user", user(u).put("profilepicture", u.photo)).put("access", access);
        return friends.test(viewer, u) ? o.put("isFriend", true) : o;
    }

    /** Leaves the group, refuses an invitation or a request, or removes a member (an admin). */
    private Reply leave(Call call, int groupIndex, int userIndex) throws Exception {
        Group g = group(call, groupIndex);
        User user = userById(Integer.parseInt(call.group(userIndex)));
        if (g == null || user == null || g.access(user) < 0) {
            return notFound();
        }
        if (user != call.user && g.access(call.user) != ADMIN) {
            return new Reply(403, "Réservé aux administrateurs.");
        }
        synchronized (this) {
            g.members.remove(user.id);
        }
        return success();
    }

    private synchronized Group group(Call call, int index) {
        return groups.get(Integer.parseInt(call.group(index)));
    }

    private synchronized Member member(Call call) {
        Group g = group(call, 1);
        return g == null ? null : g.members.get(call.user.id);
    }

    private User userById(int id) {
        synchronized (backend) {
            for (User u : backend.users.values()) {
                if (u.id == id) {
                    return u;
                }
            }
        }
        return null;
    }

    private static int number(Call call, String key, int otherwise) {
        String value = call.query.get(key);
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    private static Reply ok(String key, Object value) throws Exception {
        return new Reply(200, new JSONObject().put(key, value));
    }

    private static Reply success() throws Exception {
        return ok("success", true);
    }

    private static Reply notFound() {
        return new Reply(404, "Groupe introuvable.");
    }

    private static Reply refused(Group g) {
        return g == null ? notFound() : new Reply(403, "Accès refusé à ce groupe.");
    }

    /** A multipart form: text fields as strings, files as bytes. */
    static Map<String, Object> multipart(byte[] body) {
        Map<String, Object> form = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int eol = text.indexOf("\r\n");
        if (eol < 0) {
            return form;
        }
        String boundary = text.substring(0, eol);
        for (String part : text.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (start < 0 || name < 0) {
                continue;
            }
            String head = part.substring(0, start);
            String key = head.substring(name + 6, head.indexOf('"', name + 6));
            String value = part.substring(start + 4, part.length() - 2);
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            form.put(key, head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return form;
    }
}
