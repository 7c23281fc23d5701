// Stand-in for the app's API server: each user's notifications and their read state.
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Notifications implements Backend.Area {
    private final Backend backend;
    private final List<JSONObject> all = new ArrayList<>();
    private final List<Integer> owners = new ArrayList<>();

    Notifications(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void reset() {
        all.clear();
        owners.clear();
    }

    /** Tells `to` that `sender` did something (type) about an object; returns the notification's id. */
    public synchronized int add(Backend.User to, Backend.User sender, String type, String objectId, String content)
            throws JSONException {
        int id = backend.newId();
        all.add(0, new JSONObject().put("id", id).put("type", type).put("object_id", objectId)
                .put("content", content).put("link", "").put("read", 0).put("updated", Backend.now())
                .put("sender", sender.toJson()));
        owners.add(0, to.id);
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

    public int unread(Backend.User user) throws JSONException {
        int count = 0;
        for (JSONObject notification : of(user)) {
            count += notification.getInt("read") == 0 ? 1 : 0;
        }
        return count;
    }

    @Override
    public void register() {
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
