// Stand-in for the app's API server: hunts (lounges), their members, participation, invitations, settings and messages.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class Hunts implements Backend.Area {
    /** Subscriber access: invited, asked to join, member, administrator. */
    public static final int INVITED = 0, PENDING = 1, MEMBER = 2, ADMIN = 3;

    /** A hunt: access 0 private, 1 semi-private, 2 public; allow_* 1 every member, 0 the administrators. */
    public static class Hunt {
        public int id, access = 2, allowAdd = 1, allowShow = 1, allowAddChat = 1, allowShowChat = 1;
        public User owner;
        public String name, description = "", address = "", photo = "";
        public double lat, lon;
        public Date begin, end;
        /** When the hunt or its members last changed (the cache sync's c_updated). */
        public long updated;
        /** Subscribers by user id, and the fictitious participants (not members of the app). */
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public final List<Member> notMembers = new ArrayList<>();
        public final List<Integer> banned = new ArrayList<>();
        /** The groups whose agenda shows the hunt. */
        public final List<Integer> groups = new ArrayList<>();
        /** The groups whose publications were imported into the hunt, with the chosen categories (none: all). */
        public final Map<Integer, List<Integer>> imports = new LinkedHashMap<>();
        public final List<JSONObject> messages = new ArrayList<>();
        /** Invitations sent by e-mail, as "address: message". */
        public final List<String> mails = new ArrayList<>();

        public Member member(User user) {
            return user == null ? null : members.get(user.id);
        }

        public boolean isAdmin(User user) {
            Member m = member(user);
            return m != null && m.access == ADMIN;
        }
    }

    /** A subscriber (user set) or a fictitious participant (fullname set); participation 1 yes, 2 maybe, 0 no. */
    public static class Member {
        public int id, access, participation = 2;
        public User user;
        public String fullname, publicComment = "", privateComment = "";
        /** E-mail frequency (1 each news, 2 daily, 3 never) and smartphone notifications (1 yes, 0 no). */
        public int mailable = 1, wanted = 1;
        public boolean quiet, geolocation;
    }

    private final Backend backend;
    public final Map<Integer, Hunt> hunts = new LinkedHashMap<>();
    /** Whether two users are friends: the Friends area's friendships (a test may set it meanwhile). */
    public BiPredicate<User, User> friends;
    /** The members of a group: the Groups area's (a test may set it meanwhile). */
    public Function<Integer, List<User>> groupMembers;

    Hunts(Backend backend) {
        this.backend = backend;
    }

    @Override
    public synchronized void reset() {
        hunts.clear();
        friends = backend.friends::areFriends;
        groupMembers = id -> {
            List<User> members = new ArrayList<>();
            Groups.Group g = backend.groups.groups.get(id);
            for (Groups.Member m : g == null ? new ArrayList<Groups.Member>() : g.members.values()) {
                if (m.access >= Groups.MEMBER) {
                    members.add(m.user);
                }
            }
            return members;
        };
    }

    /** The hunts shown in a group's agenda, as DataParseUtils.parseHuntAgenda reads them. */
    public synchronized JSONArray ofGroup(int groupId, User viewer) throws Exception {
        JSONArray found = new JSONArray();
        for (Hunt h : hunts.values()) {
            if (h.groups.contains(groupId)) {
                found.put(json(h, viewer));
            }
        }
        return found;
    }

    /** Stores a hunt of the owner (its administrator) from now + beginDays to now + endDays. */
    public synchronized Hunt add(User owner, String name, int access, int beginDays, int endDays) {
        Hunt hunt = new Hunt();
        hunt.id = backend.newId();
        hunt.owner = owner;
        hunt.name = name;
        hunt.access = access;
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis() / 60000 * 60000;
        hunt.begin = new Date(now + beginDays * day);
        hunt.end = new Date(now + endDays * day);
        join(hunt, owner, ADMIN).participation = 1;
        hunts.put(hunt.id, hunt);
        return hunt;
    }

    /** The user's hunts that have messages, each as its last message with the hunt (the discussions' hunt section). */
    public synchronized JSONArray conversations(User viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (Hunt h : hunts.values()) {
            Member m = h.member(viewer);
            if (m != null && m.access >= MEMBER && !h.messages.isEmpty()) {
                list.put(new JSONObject(h.messages.get(h.messages.size() - 1).toString()).put("hunt", json(h, viewer)));
            }
        }
        return list;
    }

    public synchronized Member join(Hunt hunt, User user, int access) {
        Member m = hunt.members.get(user.id);
        if (m == null) {
            m = new Member();
            m.user = user;
            m.id = user.id;
            hunt.members.put(user.id, m);
        }
        m.access = access;
        hunt.updated = backend.maps.stamp();
        return m;
    }

    private void route(String method, String regex, Backend.Handler handler) {
        backend.route(method, regex, true, call -> {
            synchronized (Hunts.this) {
                return handler.handle(call);
            }
        });
    }

    @Override
    public void register() {
        // Lists: the current hunts of the user, the ended ones, all hunts he may see (with a name filter).
        route("GET", "lounges/owning", call -> list(call, mine(call.user, true)));
        route("GET", "lounges/old/owning", call -> list(call, mine(call.user, false)));
        route("GET", "lounges", call -> {
            List<Hunt> found = new ArrayList<>();
            String filter = call.query.containsKey("filter") ? call.query.get("filter").toLowerCase() : "";
            for (Hunt h : hunts.values()) {
                if ((h.access > 0 || h.member(call.user) != null) && h.name.toLowerCase().contains(filter)) {
                    found.add(h);
                }
            }
            return list(call, found);
        });
        route("GET", "lounges/(\\d+)", call -> {
            Hunt h = hunt(call);
            return h == null ? notFound() : ok("lounge", json(h, call.user));
        });
        // Creation (multipart form, dates "dd-MM-yyyy HH:mm" in French time), edition, photo, deletion.
        route("POST", "v2/huntnews", call -> {
            Map<String, Object> form = form(call.body);
            Hunt h = add(call.user, text(form, "name"), Integer.parseInt(text(form, "access")), 0, 0);
            h.description = text(form, "description");
            h.begin = parse(text(form, "meetingDate"));
            h.end = parse(text(form, "endDate"));
            h.address = text(form, "meetingAddress][address");
            h.lat = Double.parseDouble(text(form, "meetingAddress][latitude"));
            h.lon = Double.parseDouble(text(form, "meetingAddress][longitude"));
            h.allowAdd = Integer.parseInt(text(form, "allow_add"));
            h.allowShow = Integer.parseInt(text(form, "allow_show"));
            h.allowAddChat = Integer.parseInt(text(form, "allow_add_chat"));
            h.allowShowChat = Integer.parseInt(text(form, "allow_show_chat"));
            photo(h, form.get("lounge[photo][file]"));
            return ok("hunt", json(h, call.user));
        });
        route("PUT", "lounges/(\\d+)", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONObject l = call.json().getJSONObject("lounge");
            if (l.optString("name").trim().isEmpty()) {
                return new Reply(400, "Le nom de la chasse est obligatoire");
            }
            h.name = l.getString("name");
            h.description = l.optString("description");
            h.access = l.getInt("access");
            h.begin = parse(l.getString("meetingDate"));
            h.end = parse(l.getString("endDate"));
            JSONObject a = l.getJSONObject("meetingAddress");
            h.address = a.optString("address");
            h.lat = a.optDouble("latitude", 0);
            h.lon = a.optDouble("longitude", 0);
            allow(h, l.getInt("allow_add"), l.getInt("allow_show"), l.getInt("allow_add_chat"), l.getInt("allow_show_chat"));
            return ok("lounge", json(h, call.user));
        });
        route("POST", "lounges/(\\d+)/photos", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            photo(h, form(call.body).get("lounge[photo]"));
            return ok("lounge", json(h, call.user));
        });
        route("DELETE", "lounges/(\\d+)", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            hunts.remove(h.id);
            return ok("success", true);
        });
        route("POST", "v2/hunts/(\\d+)/groups", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONArray ids = call.json().getJSONArray("groups");
            for (int i = 0; i < ids.length(); i++) {
                if (!h.groups.contains(ids.getInt(i))) {
                    h.groups.add(ids.getInt(i));
                }
            }
            return ok("success", true);
        });
        route("POST", "v2/hunts/(\\d+)/publications/bygroups", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONObject body = call.json();
            List<Integer> categories = new ArrayList<>();
            for (int i = 0; body.has("categories") && i < body.getJSONArray("categories").length(); i++) {
                categories.add(body.getJSONArray("categories").getInt(i));
            }
            for (int i = 0; i < body.getJSONArray("groups").length(); i++) {
                h.imports.put(body.getJSONArray("groups").getInt(i), categories);
            }
            return ok("success", true);
        });
        // Joining: the user asks (public: member, semi-private: pending) or an administrator invites him.
        route("POST", "lounges/(\\d+)/join/(\\d+)", call -> {
            Hunt h = hunts.get(Integer.parseInt(call.group(2)));
            User user = user(call.group(1));
            if (h == null || user == null || h.banned.contains(user.id)) {
                return refused();
            }
            if (user.id != call.user.id) {
                if (!h.isAdmin(call.user)) {
                    return refused();
                }
                invite(h, call.user, user);
            } else if (h.member(user) == null) {
                if (h.access == 0) {
                    return refused();
                }
                join(h, user, h.access == 1 ? PENDING : MEMBER);
            }
            return ok("access", h.member(user).access);
        });
        // Leaving, or an administrator removing a member or refusing a request.
        route("DELETE", "(?:v1/)?lounges/(\\d+)/join(?:s|news)?/(\\d+)", call -> leave(call, call.group(2), call.group(1)));
        route("DELETE", "lounges/(\\d+)/users/(\\d+)/join", call -> leave(call, call.group(1), call.group(2)));
        // Validation of an invitation (by the invited user) or of a request (by an administrator).
        route("PUT", "(?:v1/)?lounges/(\\d+)/users/(\\d+)/join(?:new)?", call -> {
            Hunt h = hunt(call);
            User user = user(call.group(2));
            Member m = h == null ? null : h.member(user);
            if (m == null || m.access > PENDING || (user.id != call.user.id && !h.isAdmin(call.user))) {
                return refused();
            }
            m.access = MEMBER;
            return ok("success", true);
        });
        // Invitations and requests of the user, the requests to a hunt, invitations by id or e-mail.
        route("GET", "v1/lounges/pending", call -> {
            List<Hunt> found = new ArrayList<>();
            for (Hunt h : hunts.values()) {
                if (h.member(call.user) != null && h.member(call.user).access <= PENDING) {
                    found.add(h);
                }
            }
            return list(call, found);
        });
        route("GET", "lounges/(\\d+)/ask", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONArray asking = new JSONArray();
            for (Member m : h.members.values()) {
                if (m.access == PENDING) {
                    asking.put(json(m));
                }
            }
            return ok("subscribers", asking);
        });
        route("POST", "lounges/(\\d+)/join/multiples", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONArray ids = call.json().getJSONObject("lounge").getJSONArray("subscribers");
            for (int i = 0; i < ids.length(); i++) {
                invite(h, call.user, user(ids.getString(i)));
            }
            return ok("success", true);
        });
        route("POST", "lounges/(\\d+)/invite/(\\d+)/groups", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            for (User u : groupMembers.apply(Integer.parseInt(call.group(2)))) {
                invite(h, call.user, u);
            }
            return ok("success", true);
        });
        route("POST", "lounges/(\\d+)/invite/mail", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONObject body = call.json();
            for (String to : body.getString("to").split("[,; ]+")) {
                h.mails.add(to + ": " + body.getString("body"));
                invite(h, call.user, backend.users.get(to.toLowerCase()));
            }
            return ok("success", true);
        });
        // Members: subscribers and fictitious participants; participation and public comment.
        route("GET", "v2/hunts/(\\d+)/subscribers", call -> {
            Hunt h = hunt(call);
            if (h == null || h.member(call.user) == null) {
                return refused();
            }
            JSONArray subscribers = new JSONArray(), others = new JSONArray();
            for (Member m : h.members.values()) {
                subscribers.put(json(m));
            }
            for (Member m : h.notMembers) {
                others.put(json(m));
            }
            return new Reply(200, new JSONObject().put("subscribers", subscribers).put("non_members", others));
        });
        route("GET", "lounges/(\\d+)/subscribers/friend", call -> {
            Hunt h = hunt(call);
            if (h == null) {
                return notFound();
            }
            JSONArray subscribers = new JSONArray();
            for (Member m : h.members.values()) {
                if (m.access >= MEMBER) {
                    subscribers.put(json(m));
                }
            }
            JSONArray friendsOfUser = new JSONArray();
            for (User u : backend.users.values()) {
                if (friends.test(call.user, u)) {
                    friendsOfUser.put(userJson(u));
                }
            }
            return new Reply(200, new JSONObject().put("subscribers", subscribers).put("myfriends", friendsOfUser));
        });
        route("PUT", "v2/hunts/(\\d+)/(subscribers|notmembers)/(\\d+)/participationcomment", call -> {
            Hunt h = hunt(call);
            Member m = h == null ? null : find(h, call.group(2), Integer.parseInt(call.group(3)));
            if (m == null || (m.user != call.user && !h.isAdmin(call.user))) {
                return refused();
            }
            JSONObject body = call.json();
            m.participation = body.getInt("participation");
            m.publicComment = body.optString("content");
            return ok("success", true);
        });
        // Administrators and banned members: {"admin": 1|0}, {"ban": 1|0}; a banned member leaves the hunt.
        route("GET", "v2/hunts/(\\d+)/banned", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONArray banned = new JSONArray();
            for (int id : h.banned) {
                Member m = new Member();
                m.user = user(String.valueOf(id));
                banned.put(json(m));
            }
            return ok("subscribers", banned);
        });
        route("PUT", "v2/hunts/(\\d+)/subscribers/(\\d+)/(admin|ban)", call -> {
            Hunt h = hunt(call);
            User user = user(call.group(2));
            if (h == null || user == null || !h.isAdmin(call.user) || user.id == h.owner.id) {
                return refused();
            }
            boolean on = call.json().getInt(call.group(3)) == 1;
            if (call.group(3).equals("admin")) {
                if (h.member(user) == null) {
                    return refused();
                }
                h.member(user).access = on ? ADMIN : MEMBER;
            } else if (on) {
                h.members.remove(user.id);
                h.banned.add(user.id);
            } else {
                h.banned.remove((Integer) user.id);
                join(h, user, MEMBER);
            }
            return ok("success", true);
        });
        // Notification settings of the user for the hunt.
        route("GET", "v2/lounges/(\\d+)/parameters/user", call -> {
            Hunt h = hunt(call);
            Member m = h == null ? null : h.member(call.user);
            if (m == null) {
                return refused();
            }
            JSONArray email = new JSONArray();
            String[] labels = {"À chaque nouveauté", "Une fois par jour", "Jamais"};
            for (int i = 0; i < labels.length; i++) {
                email.put(new JSONObject().put("val", i + 1).put("label", labels[i]).put("active", m.mailable == i + 1));
            }
            return new Reply(200, new JSONObject().put("email", email)
                    .put("mobile", new JSONArray().put(new JSONObject().put("wanted", m.wanted))));
        });
        route("PUT", "lounges/(\\d+)/subscribers/(\\d+)/mailable", call -> {
            Hunt h = hunt(call);
            Member m = h == null ? null : h.member(call.user);
            if (m == null) {
                return refused();
            }
            m.mailable = Integer.parseInt(call.group(2));
            return ok("success", true);
        });
        route("PUT", "v1/users/lounge\\.[a-z.]+/notifications/(\\d)/wanteds/(\\d+)/object", call -> {
            Hunt h = hunts.get(Integer.parseInt(call.group(2)));
            Member m = h == null ? null : h.member(call.user);
            if (m == null) {
                return refused();
            }
            m.wanted = Integer.parseInt(call.group(1));
            return ok("success", true);
        });
        // The hunt discussion: read by members when allowed (allow_show_chat), written likewise (allow_add_chat).
        route("GET", "lounges/(\\d+)/messages/offset", call -> {
            Hunt h = hunt(call);
            if (h == null || !mayChat(h, call.user, h.allowShowChat)) {
                return refused();
            }
            int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
            JSONArray page = new JSONArray();
            for (int i = h.messages.size() - 1 - offset; i >= 0 && i >= h.messages.size() - offset - limit; i--) {
                page.put(h.messages.get(i));
            }
            return ok("messages", page);
        });
        // The live hunt's feed (the live map's panel): its messages and publications, newest first, each with its type.
        route("GET", "v2/hunts/(\\d+)/publication/discussion", call -> {
            Hunt h = hunt(call);
            if (h == null || !mayChat(h, call.user, 1)) {
                return refused();
            }
            List<JSONObject> feed = new ArrayList<>();
            for (JSONObject m : h.messages) {
                feed.add(new JSONObject(m.toString()).put("type", "message"));
            }
            synchronized (backend.publications) {
                for (Publications.Pub p : backend.publications.pubs) {
                    if (p.hunt != null && p.hunt.optString("id").equals(call.group(1))) {
                        feed.add(backend.publications.json(p, call.user).put("type", "publication"));
                    }
                }
            }
            feed.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
            int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
            return new Reply(200, new JSONArray(feed.subList(Math.min(offset, feed.size()), Math.min(offset + limit, feed.size()))));
        });
        route("POST", "lounges/(\\d+)/messages?", call -> {
            Hunt h = hunt(call);
            if (h == null || !mayChat(h, call.user, h.allowAddChat)) {
                return refused();
            }
            return ok("message", message(h, call.user, call.json().getString("content")));
        });
        route("DELETE", "v1/lounges/(\\d+)/message", call -> {
            for (Hunt h : hunts.values()) {
                for (JSONObject m : h.messages) {
                    if (m.getInt("id") == Integer.parseInt(call.group(1))) {
                        if (!m.getJSONObject("owner").getString("id").equals(String.valueOf(call.user.id))
                                && !h.isAdmin(call.user)) {
                            return refused();
                        }
                        h.messages.remove(m);
                        return ok("success", true);
                    }
                }
            }
            return notFound();
        });
        route("POST", "lounges/(\\d+)/notmembers", call -> {
            Hunt h = hunt(call);
            if (h == null || !h.isAdmin(call.user)) {
                return refused();
            }
            JSONObject body = call.json();
            Member m = new Member();
            m.id = backend.newId();
            m.access = -1;
            m.fullname = (body.optString("firstname") + " " + body.optString("lastname")).trim();
            m.participation = body.optInt("participation", 2);
            m.publicComment = body.optString("publicComment");
            h.notMembers.add(m);
            return ok("id", m.id);
        });
        route("DELETE", "lounges/(\\d+)/notmembers/(\\d+)", call -> {
            Hunt h = hunt(call);
            Member m = h == null ? null : find(h, "notmembers", Integer.parseInt(call.group(2)));
            if (m == null || !h.isAdmin(call.user)) {
                return refused();
            }
            h.notMembers.remove(m);
            return ok("success", true);
        });
    }

    /** Sets what members may do (1 every member, 0 the administrators) and sends it live to the hunt's room. */
    public synchronized void allow(Hunt h, int add, int show, int addChat, int showChat) throws Exception {
        h.allowAdd = add;
        h.allowShow = show;
        h.allowAddChat = addChat;
        h.allowShowChat = showChat;
        h.updated = backend.maps.stamp();
        backend.chat.broadcast("lounge-" + h.id, "npevent-lounge:change-allow", new JSONObject().put("id", h.id)
                .put("allow_add", add).put("allow_show", show).put("allow_add_chat", addChat).put("allow_show_chat", showChat));
    }

    private boolean mayChat(Hunt h, User user, int allowed) {
        Member m = h.member(user);
        return m != null && m.access >= MEMBER && (allowed == 1 || m.access == ADMIN);
    }

    /** Stores a message of the user in the hunt discussion, as DataParseUtils.parseLoungeMessage reads it. */
    public synchronized JSONObject message(Hunt h, User user, String content) throws Exception {
        JSONObject m = new JSONObject().put("id", backend.newId()).put("content", content).put("created", format(new Date()))
                .put("owner", userJson(user).put("isAdmin", h.isAdmin(user)));
        h.messages.add(m);
        backend.chat.broadcast("lounge-" + h.id, "npevent-lounge:message", m);
        return m;
    }

    /** The user leaves (or refuses), or an administrator takes him out. */
    private Reply leave(Call call, String huntId, String userId) throws Exception {
        Hunt h = hunts.get(Integer.parseInt(huntId));
        User user = user(userId);
        if (h == null || user == null || h.member(user) == null || (user.id != call.user.id && !h.isAdmin(call.user))) {
            return refused();
        }
        h.members.remove(user.id);
        return ok("success", true);
    }

    private void invite(Hunt h, User by, User user) throws Exception {
        if (user != null && h.member(user) == null && !h.banned.contains(user.id)) {
            join(h, user, INVITED);
            backend.notifications.add(user, by, "lounge.join.invited", String.valueOf(h.id),
                    by.firstname + " " + by.lastname + " vous invite à participer à la chasse " + h.name);
        }
    }

    private Reply list(Call call, List<Hunt> found) throws Exception {
        found.sort((a, b) -> a.begin.compareTo(b.begin));
        int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
        JSONArray lounges = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            lounges.put(json(found.get(i), call.user));
        }
        return ok("lounges", lounges);
    }

    /** The hunts where the user is a member or an administrator, current (not ended) or past. */
    private List<Hunt> mine(User user, boolean current) {
        List<Hunt> found = new ArrayList<>();
        for (Hunt h : hunts.values()) {
            Member m = h.member(user);
            if (m != null && m.access >= MEMBER && h.end.after(new Date()) == current) {
                found.add(h);
            }
        }
        return found;
    }

    private Hunt hunt(Call call) {
        return hunts.get(Integer.parseInt(call.group(1)));
    }

    private Member find(Hunt h, String kind, int id) {
        if (kind.equals("subscribers")) {
            return h.members.get(id);
        }
        for (Member m : h.notMembers) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    User user(String id) {
        for (User u : backend.users.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private void photo(Hunt h, Object file) {
        if (file instanceof byte[]) {
            h.photo = "/uploads/lounge-" + h.id + ".jpg";
            backend.files.put(h.photo, (byte[]) file);
        }
    }

    /** A hunt as the app's parser reads it (DataParseUtils.parseLounges), seen by the user. */
    JSONObject json(Hunt h, User viewer) throws Exception {
        int participants = 0, pending = 0, admins = 0, subscribers = 0;
        for (Member m : h.members.values()) {
            pending += m.access == PENDING ? 1 : 0;
            admins += m.access == ADMIN ? 1 : 0;
            subscribers += m.access >= MEMBER ? 1 : 0;
            participants += m.access >= MEMBER && m.participation == 1 ? 1 : 0;
        }
        for (Member m : h.notMembers) {
            participants += m.participation == 1 ? 1 : 0;
        }
        JSONObject address = new JSONObject().put("address", h.address).put("latitude", String.valueOf(h.lat))
                .put("longitude", String.valueOf(h.lon));
        JSONObject allow = new JSONObject().put("allow_add", h.allowAdd).put("allow_show", h.allowShow)
                .put("allow_add_chat", h.allowAddChat).put("allow_show_chat", h.allowShowChat);
        JSONObject o = new JSONObject(allow.toString()).put("id", h.id).put("name", h.name)
                .put("description", h.description).put("access", h.access).put("loungetag", "lounge-" + h.id)
                .put("photo", h.photo).put("geolocation", 1).put("owner", userJson(h.owner))
                .put("meetingAddress", address).put("meetingDate", format(h.begin)).put("endDate", format(h.end))
                .put("meeting", new JSONObject().put("address", address).put("date_begin", format(h.begin))
                        .put("date_end", format(h.end))).put("limitation", allow)
                .put("nbSubscribers", subscribers).put("nbParticipants", participants).put("nbPending", pending)
                .put("nbAdmins", admins);
        Member m = h.member(viewer);
        if (m == null) {
            return o.put("connected", false);
        }
        return o.put("connected", new JSONObject().put("user", userJson(m.user)).put("access", m.access)
                .put("participation", m.participation).put("publicComment", m.publicComment)
                .put("quiet", m.quiet).put("geolocation", m.geolocation));
    }

    /** A subscriber as DataParseUtils.parseTousLesMember(V2) reads it, or a fictitious one (parseNonMember). */
    JSONObject json(Member m) throws Exception {
        JSONObject o = new JSONObject().put("participation", m.participation).put("publicComment", m.publicComment)
                .put("privateComment", m.privateComment);
        if (m.user == null) {
            return o.put("id", String.valueOf(m.id)).put("fullname", m.fullname);
        }
        return o.put("user", userJson(m.user)).put("access", m.access).put("geolocation", m.geolocation ? "1" : "0");
    }

    static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("id", String.valueOf(u.id)).put("firstname", u.firstname).put("lastname", u.lastname)
                .put("fullname", u.firstname + " " + u.lastname)
                .put("usertag", u.usertag).put("photo", u.photo).put("profilepicture", u.photo);
    }

    private static SimpleDateFormat dates(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.FRENCH);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return f;
    }

    /** Server dates, as the app reads them ("yyyy-MM-dd'T'HH:mm:ssZZZZ"). */
    static String format(Date date) {
        return dates("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
    }

    /** A date the app sends: "dd-MM-yyyy HH:mm" in French time. */
    static Date parse(String text) throws Exception {
        return dates("dd-MM-yyyy HH:mm").parse(text);
    }

    static Reply ok(String key, Object value) throws Exception {
        return new Reply(200, new JSONObject().put(key, value));
    }

    static Reply refused() {
        return new Reply(403, "Action non autorisée");
    }

    static Reply notFound() {
        return new Reply(404, "Chasse introuvable");
    }

    private static String text(Map<String, Object> form, String name) {
        Object value = form.get("lounge[" + name + "]");
        return value instanceof String ? (String) value : "";
    }

    /** The parts of a multipart form: text fields as strings, files as bytes. */
    static Map<String, Object> form(byte[] body) {
        Map<String, Object> parts = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int eol = text.indexOf("\r\n");
        if (eol < 0) {
            return parts;
        }
        String boundary = text.substring(0, eol);
        for (String part : text.split("\r\n" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            byte[] value = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(key, part.substring(0, head).contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
        }
        return parts;
    }
}
