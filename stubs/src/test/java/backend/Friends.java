// Stand-in for the app's API server: friends, friend requests, user search, invitations by e-mail.
package backend;

import backend.Backend.Reply;
import backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Friends implements Backend.Area {
    /** An invitation by e-mail, as sent. */
    public static class Invitation {
        public final User from;
        public final String email, body;

        Invitation(User from, String email, String body) {
            this.from = from;
            this.email = email;
            this.body = body;
        }
    }

    private final Backend backend;
    /** Accepted friendships, both ways: a user to its friends. */
    private final Map<User, Set<User>> friends = new HashMap<>();
    /** Pending requests: the asker to the users it asked. */
    private final Map<User, Set<User>> asked = new HashMap<>();
    public final List<Invitation> invitations = new ArrayList<>();

    Friends(Backend backend) {
        this.backend = backend;
    }

    @Override
    public synchronized void reset() {
        friends.clear();
        asked.clear();
        invitations.clear();
    }

    private static Set<User> of(Map<User, Set<User>> map, User user) {
        return map.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    public synchronized void befriend(User a, User b) {
        of(friends, a).add(b);
        of(friends, b).add(a);
        of(asked, a).remove(b);
        of(asked, b).remove(a);
    }

    public synchronized void ask(User from, User to) {
        of(asked, from).add(to);
    }

    public synchronized boolean areFriends(User a, User b) {
        return of(friends, a).contains(b);
    }

    public synchronized boolean hasAsked(User from, User to) {
        return of(asked, from).contains(to);
    }

    private User user(String id) {
        for (User u : backend.users.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private int mutual(User a, User b) {
        Set<User> common = new LinkedHashSet<>(of(friends, a));
        common.retainAll(of(friends, b));
        return common.size();
    }

    /** "0": none, "1": a request pending either way, "2": friends. */
    private String state(User viewer, User u) {
        return areFriends(viewer, u) ? "2" : hasAsked(viewer, u) || hasAsked(u, viewer) ? "1" : "0";
    }

    /** A user as the lists, the search and the requests read one, seen by the viewer. */
    private JSONObject person(User u, User viewer) throws Exception {
        String state = state(viewer, u);
        return new JSONObject().put("id", u.id).put("firstname", u.firstname).put("lastname", u.lastname)
                .put("fullname", u.firstname + " " + u.lastname).put("usertag", u.usertag).put("photo", u.photo)
                .put("profilepicture", u.photo).put("state", state).put("mutualFriends", mutual(u, viewer))
                .put("relation", new JSONObject().put("mutualFriends", mutual(u, viewer))
                        .put("friendship", state.equals("0") ? (Object) false : new JSONObject().put("state", state)));
    }

    private static Reply unknown() {
        return new Reply(404, "Utilisateur inconnu");
    }

    @Override
    public void register() {
        // A user's friends; with mutual=1, only those who are also the caller's friends.
        backend.route("GET", "(?:v2/)?users/(\\d+)/friends", true, call -> {
            synchronized (this) {
                User owner = user(call.group(1));
                if (owner == null) {
                    return unknown();
                }
                JSONArray list = new JSONArray();
                for (User f : new ArrayList<>(of(friends, owner))) {
                    if (!"1".equals(call.query.get("mutual")) || areFriends(call.user, f)) {
                        list.put(person(f, call.user));
                    }
                }
                return new Reply(200, new JSONObject().put("friends", list));
            }
        });
        // A user's profile as seen by the caller (the friend's wall header); "friend": whether it shows its friends
        // (the wall setting it stored, shown when never set).
        backend.route("GET", "v2/users/(\\d+)", true, call -> {
            synchronized (this) {
                User u = user(call.group(1));
                if (u == null) {
                    return unknown();
                }
                boolean shown = backend.profile.info(u).optInt("friend", 1) == 1;
                return new Reply(200, new JSONObject().put("user", person(u, call.user)
                        .put("friends", of(friends, u).size()).put("parameters", new JSONObject().put("friend", shown))));
            }
        });
        // The requests the caller received.
        backend.route("GET", "users/friendship/waiting", true, call -> {
            synchronized (this) {
                JSONArray list = new JSONArray();
                for (User u : backend.users.values()) {
                    if (hasAsked(u, call.user)) {
                        list.put(person(u, call.user));
                    }
                }
                return new Reply(200, new JSONObject().put("users", list));
            }
        });
        // The caller asks the user as a friend.
        backend.route("POST", "users/(\\d+)/friendship/ask", true, call -> {
            synchronized (this) {
                User u = user(call.group(1));
                if (u == null || u == call.user) {
                    return unknown();
                }
                if (!state(call.user, u).equals("0")) {
                    return new Reply(409, areFriends(call.user, u) ? "Vous êtes déjà amis." : "Une demande est déjà en cours.");
                }
                ask(call.user, u);
                backend.notifications.add(u, call.user, "user.friendship.asked", String.valueOf(call.user.id),
                        call.user.firstname + " " + call.user.lastname + " vous demande en ami");
                return new Reply(200, new JSONObject().put("success", true));
            }
        });
        // The caller accepts the user's request.
        backend.route("PUT", "users/(\\d+)/friendship/confirm", true, call -> {
            synchronized (this) {
                User u = user(call.group(1));
                if (u == null || !hasAsked(u, call.user)) {
                    return new Reply(404, "Aucune demande de cet utilisateur.");
                }
                befriend(call.user, u);
                return new Reply(200, new JSONObject().put("success", true));
            }
        });
        // Ends a friendship, or withdraws or refuses a request, either way.
        backend.route("DELETE", "v2/users/(\\d+)/friendship", true, call -> {
            synchronized (this) {
                User u = user(call.group(1));
                if (u == null || state(call.user, u).equals("0")) {
                    return new Reply(404, "Aucune relation avec cet utilisateur.");
                }
                of(friends, call.user).remove(u);
                of(friends, u).remove(call.user);
                of(asked, call.user).remove(u);
                of(asked, u).remove(call.user);
                return new Reply(200, new JSONObject().put("success", true));
            }
        });
        // Users whose name or tag holds the term, the caller aside.
        backend.route("GET", "users/search", true, call -> {
            synchronized (this) {
                String term = String.valueOf(call.query.get("q")).trim();
                JSONArray list = new JSONArray();
                for (User u : backend.users.values()) {
                    String name = (u.firstname + " " + u.lastname + " " + u.usertag).toLowerCase(Locale.ROOT);
                    if (u != call.user && name.contains(term.toLowerCase(Locale.ROOT))) {
                        list.put(person(u, call.user));
                    }
                }
                return new Reply(200, new JSONObject().put("total", list.length()).put("term", term).put("users", list));
            }
        });
        // Invitations to join, by e-mail: addresses separated by ";", and a message.
        backend.route("POST", "users/invitation", true, call -> {
            JSONObject body = call.json();
            String text = body.optString("body").trim();
            String[] emails = body.optString("emails").split(";");
            for (String email : emails) {
                if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return new Reply(400, "Adresse e-mail invalide : " + email);
                }
            }
            if (text.isEmpty()) {
                return new Reply(400, "Le message est vide.");
            }
            synchronized (this) {
                for (String email : emails) {
                    invitations.add(new Invitation(call.user, email.trim(), text));
                }
            }
            return new Reply(200, new JSONObject().put("success", true));
        });
    }
}
