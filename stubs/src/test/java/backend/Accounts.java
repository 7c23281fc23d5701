// Stand-in for the app's API server: accounts, sign-in and sessions, the sponsor picture; and for the
// address search server (Places autocomplete) on this machine.
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Accounts implements Backend.Area {
    private static final String[] DETAILS = {"courtesy", "status", "phonenumber", "businessname", "addresscomplete"};
    private final Backend backend;
    /** What registration stored beside the account (courtesy, status...), by user id. */
    public final Map<Integer, JSONObject> details = new LinkedHashMap<>();
    /** Accounts by their Facebook id. */
    public final Map<String, Backend.User> facebookIds = new LinkedHashMap<>();
    /** E-mails whose password reset was asked. */
    public final List<String> resets = new ArrayList<>();

    Accounts(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void reset() {
        details.clear();
        facebookIds.clear();
        resets.clear();
    }

    @Override
    public void register() {
        // Sign-in with e-mail and the password digest; opens a session and returns the profile.
        backend.route("GET", "v2/users/login", false, call -> {
            Backend.User user = backend.users.get(String.valueOf(call.query.get("email")).toLowerCase());
            if (user == null || !user.password.equals(call.query.get("password"))) {
                return new Reply(403, "Identifiants incorrects");
            }
            return signedIn(backend, user, call);
        });
        backend.route("GET", "v2/users/facebook/login", false, call -> {
            Backend.User user = facebookIds.get(call.query.get("facebookid"));
            return user == null ? new Reply(404, "Compte Facebook inconnu") : signedIn(backend, user, call);
        });
        backend.route("POST", "users|facebook/users", false, this::createAccount);
        // Joins a Facebook id to the account of the same e-mail.
        backend.route("PUT", "facebook/email", false, call -> {
            JSONObject asked = call.json().getJSONObject("user");
            Backend.User user = backend.users.get(asked.getString("email").toLowerCase());
            if (user == null) {
                return new Reply(404, "Adresse e-mail inconnue");
            }
            facebookIds.put(asked.getString("fid"), user);
            return new Reply(200, new JSONObject().put("success", true));
        });
        backend.route("PUT", "v2/users/password/reset", false, call -> {
            String email = call.json().optString("email");
            if (!backend.users.containsKey(email.toLowerCase())) {
                return new Reply(404, "Aucun compte n'utilise cette adresse e-mail.");
            }
            resets.add(email);
            return new Reply(200, new JSONObject().put("success", true));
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

    /** A new account, from a form (user[email]..., user[photo][file]) or a JSON {"user": {...}}. */
    private Reply createAccount(Backend.Call call) throws Exception {
        JSONObject fields = new JSONObject();
        byte[] photo = null;
        if (call.body.length > 0 && call.body[0] == '-') {
            for (Map.Entry<String, Object> field : form(call).entrySet()) {
                Matcher key = Pattern.compile("user\\[(\\w+)\\]").matcher(field.getKey());
                if (field.getValue() instanceof byte[]) {
                    photo = (byte[]) field.getValue();
                } else if (key.matches()) {
                    fields.put(key.group(1), field.getValue());
                }
            }
        } else {
            fields = call.json().getJSONObject("user");
        }
        String email = fields.optString("email");
        if (email.isEmpty() || backend.users.containsKey(email.toLowerCase())) {
            return new Reply(400, "Cette adresse e-mail est déjà utilisée.");
        }
        Backend.User user = backend.addUser(email, fields.optString("password"), fields.optString("firstname"),
                fields.optString("lastname"));
        if (photo != null) {
            user.photo = "/uploads/users/" + user.id + ".jpg";
            backend.files.put(user.photo, photo);
        }
        if (fields.has("facebook_id")) {
            facebookIds.put(fields.getString("facebook_id"), user);
        }
        JSONObject more = new JSONObject();
        for (String name : DETAILS) {
            if (fields.has(name)) {
                more.put(name, fields.get(name));
            }
        }
        details.put(user.id, more);
        return new Reply(200, new JSONObject().put("user_id", user.id));
    }

    /** The parts of a multipart form (BaseWebService.postFile) by name: the files' bytes, the fields' texts. */
    static Map<String, Object> form(Backend.Call call) {
        Map<String, Object> parts = new LinkedHashMap<>();
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, body.indexOf("\r\n"));
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part.substring(0, head).contains("filename=") ? value
                        : new String(value, StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    /** Opens the session, keeps the device's push token ("identifier", "null" when there is none), returns the profile. */
    static Reply signedIn(Backend backend, Backend.User user, Backend.Call call) throws Exception {
        String device = call.query.get("identifier");
        if (device != null && !device.equals("null")) {
            backend.notifications.devices.put(user.id, device);
        }
        JSONObject profile = user.toJson().put("sid", backend.openSession(user));
        JSONObject more = backend.accounts.details.get(user.id);
        for (String name : DETAILS) {
            if (more != null && more.has(name)) {
                profile.put(name, more.get(name));
            }
        }
        return new Reply(200, new JSONObject().put("user", profile));
    }
}
