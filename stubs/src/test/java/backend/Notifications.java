// Stand-in for the app's API server: each user's notifications (the other areas' calls make them), their read
// state, and the pushes sent to the user's device.
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Notifications implements Backend.Area {
    private final Backend backend;
    private final List<JSONObject> all = new ArrayList<>();
    private final List<Integer> owners = new ArrayList<>();
    /** Each user's registered push token. */
    public final Map<Integer, String> devices = new HashMap<>();
    /** The push messages sent, by device token, newest last: the data the app receives. */
    public final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    Notifications(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void reset() {
        all.clear();
        owners.clear();
        devices.clear();
        pushes.clear();
    }

    /** Tells `to` that `sender` did something (type) about an object; returns the notification's id. */
    public synchronized int add(Backend.User to, Backend.User sender, String type, String objectId, String content)
            throws JSONException {
        int id = backend.newId();
        all.add(0, new JSONObject().put("id", id).put("type", type).put("object_id", objectId)
                .put("content", content).put("link", "").put("read", 0).put("updated", Backend.now())
                .put("sender", sender.toJson()));
        owners.add(0, to.id);
        if (devices.containsKey(to.id)) {
            Map<String, String> push = new HashMap<>();
            push.put("type", type);
            push.put("object_id", objectId);
            push.put("notification_id", String.valueOf(id));
            push.put("message", sender.firstname + " " + sender.lastname);
            push.put("content", content);
            push.put("user", String.valueOf(sender.id));
            pushes.computeIfAbsent(devices.get(to.id), k -> new ArrayList<>()).add(push);
        }
        return id;
    }

    private synchronized List<JSONObject> of(Backend.User user) {
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (owners.get(i) == user.id) {
                mine.add(all.get(i));
            }
        }
        return mine;
    }

    public int unread(Backend.User user) {
        int count = 0;
        for (JSONObject notification : of(user)) {
            count += notification.optInt("read") == 0 ? 1 : 0;
        }
        return count;
    }

    @Override
    public void register() {
        backend.route("PUT", "user/identifier", true, call -> {
            devices.put(call.user.id, call.json().getString("identifier"));
            return new Reply(200, new JSONObject().put("success", true));
        });
        backend.route("GET", "v2/notification/all/status", true, call -> {
            List<JSONObject> mine = of(call.user);
            int offset = Integer.parseInt(call.query.containsKey("offset") ? call.query.get("offset") : "0");
            int limit = Integer.parseInt(call.query.containsKey("limit") ? call.query.get("limit") : "20");
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(mine.size(), offset + limit); i++) {
                page.put(mine.get(i));
            }
            return new Reply(200, new JSONObject().put("notifications", page)
                    .put("nbUnreadNotifications", unread(call.user)).put("nbTotalNotifications", mine.size()));
        });
        backend.route("PUT", "users/(\\d+)/notification/read", true, call -> {
            for (JSONObject notification : of(call.user)) {
                if (notification.getString("id").equals(call.group(1))) {
                    notification.put("read", 1);
                    return new Reply(200, new JSONObject().put("success", true));
                }
            }
            return new Reply(404, "Notification inconnue");
        });
        backend.route("PUT", "v2/notifications/readall", true, call -> {
            for (JSONObject notification : of(call.user)) {
                notification.put("read", 1);
            }
            return new Reply(200, new JSONObject().put("success", true));
        });
    }
}
