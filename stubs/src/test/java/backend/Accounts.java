// Stand-in for the app's API server: accounts, sign-in and sessions, the sponsor picture.
package backend;

import backend.Backend.Reply;

import org.json.JSONObject;

public class Accounts implements Backend.Area {
    private final Backend backend;

    Accounts(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void reset() {
    }

    @Override
    public void register() {
        // Sign-in with e-mail and the password digest; opens a session and returns the profile.
        backend.route("GET", "v2/users/login", false, call -> {
            Backend.User user = backend.users.get(String.valueOf(call.query.get("email")).toLowerCase());
            if (user == null || !user.password.equals(call.query.get("password"))) {
                return new Reply(403, "Identifiants incorrects");
            }
            return signedIn(backend, user);
        });
        // The sponsor picture of the day, when one is set.
        backend.route("GET", "users/interstice", false, call -> {
            byte[] picture = backend.files.get("/uploads/interstice.png");
            if (picture == null) {
                return new Reply(404, "");
            }
            return new Reply(200, new JSONObject().put("url", "/uploads/interstice.png")
                    .put("link", "http://127.0.0.1:" + Backend.PORT + "/partenaire").put("displaytime", 5));
        });
    }

    static Reply signedIn(Backend backend, Backend.User user) throws Exception {
        JSONObject profile = user.toJson().put("sid", backend.openSession(user));
        return new Reply(200, new JSONObject().put("user", profile));
    }
}
