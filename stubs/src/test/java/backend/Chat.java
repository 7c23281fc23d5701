// Stand-in for the app's API server: conversations and their messages; and for its chat server, a
// socket.io server (Jetty) at the chat_server setting's address, which brings new messages live.
package backend;

import backend.Backend.Reply;
import backend.Backend.User;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class Chat implements Backend.Area {
    public static final int CHAT_PORT = 18481;
    /** Messages per page of v1/conversation/messages. */
    public static final int PAGE = 10;

    public static class Message {
        public int id;
        public User owner;
        public String content, created;
    }

    public static class Conversation {
        public int id;
        public final List<User> members = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        /** Messages not yet read, by member id. */
        public final Map<Integer, Integer> unread = new LinkedHashMap<>();

        public String updated() {
            return messages.get(messages.size() - 1).created;
        }
    }

    private final Backend backend;
    public final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    /** The connected sockets, with the user each said it is (null until then). */
    private final Map<SocketIoSocket, User> sockets = Collections.synchronizedMap(new HashMap<>());
    private SocketIoNamespace live;
    private long lastTime;

    Chat(Backend backend) {
        this.backend = backend;
    }

    @Override
    public synchronized void reset() {
        conversations.clear();
        lastTime = 0;
        // The server closes the sockets of earlier tests' screens (the app closes its own only when
        // its main screen is destroyed), so they hear nothing more and free their connections.
        List<SocketIoSocket> earlier;
        synchronized (sockets) {
            earlier = new ArrayList<>(sockets.keySet());
            sockets.clear();
        }
        for (SocketIoSocket socket : earlier) {
            socket.disconnect(false);
        }
    }

    @Override
    public void register() {
        backend.route("GET", "v2/user/(all)?conversations", true, call -> {
            JSONObject reply = list(call.user, intOf(call.query.get("limit"), 10), intOf(call.query.get("offset"), 0));
            if (call.group(1) != null) {
                reply.put("messagesGroup", page(backend.groups.conversations(call.user),
                        intOf(call.query.get("limit_group"), 10), intOf(call.query.get("offset_group"), 0)))
                        .put("messagesHunt", page(backend.hunts.conversations(call.user),
                                intOf(call.query.get("limit_hunt"), 10), intOf(call.query.get("offset_hunt"), 0)));
            }
            return new Reply(200, reply);
        });
        backend.route("GET", "v2/user/groupconversations", true, call -> new Reply(200, new JSONObject().put("messagesGroup",
                page(backend.groups.conversations(call.user), intOf(call.query.get("limit"), 10), intOf(call.query.get("offset"), 0)))));
        backend.route("GET", "v2/user/huntconversations", true, call -> new Reply(200, new JSONObject().put("messagesHunt",
                page(backend.hunts.conversations(call.user), intOf(call.query.get("limit"), 10), intOf(call.query.get("offset"), 0)))));
        backend.route("GET", "v1/conversation/messages", true, call -> {
            Conversation con = conversationOf(call.user, intOf(call.query.get("conversationId"), -1));
            if (con == null) {
                return new Reply(404, "Discussion introuvable");
            }
            JSONArray page = new JSONArray();
            int offset = intOf(call.query.get("offset"), 0);
            synchronized (this) {
                for (int i = con.messages.size() - 1 - offset; i >= 0 && page.length() < PAGE; i--) {
                    page.put(toJson(con, con.messages.get(i), call.user));
                }
            }
            return new Reply(200, new JSONObject().put("messages", page));
        });
        backend.route("POST", "v1/messages", true, call -> {
            JSONObject sent = call.json().getJSONObject("message");
            Conversation con;
            if (sent.isNull("conversationId")) {
                List<User> members = new ArrayList<>();
                members.add(call.user);
                JSONArray pending = sent.optJSONArray("pendingParticipants");
                for (int i = 0; pending != null && i < pending.length(); i++) {
                    User user = userById(pending.getJSONObject(i).getInt("id"));
                    if (user == null) {
                        return new Reply(404, "Utilisateur introuvable");
                    }
                    members.add(user);
                }
                con = conversationWith(members);
            } else {
                con = conversationOf(call.user, sent.getInt("conversationId"));
                if (con == null) {
                    return new Reply(404, "Discussion introuvable");
                }
            }
            JSONObject message = post(con, call.user, sent.getString("content"));
            for (User member : con.members) {
                if (member != call.user) {
                    backend.notifications.add(member, call.user, "chat.new_message", String.valueOf(con.id),
                            sent.getString("content"));
                }
            }
            return new Reply(200, new JSONObject().put("message", message));
        });
        backend.route("PUT", "v2/conversations/(\\d+)/read", true, call -> {
            Conversation con = conversationOf(call.user, Integer.parseInt(call.group(1)));
            if (con == null) {
                return new Reply(404, "Discussion introuvable");
            }
            synchronized (this) {
                con.unread.put(call.user.id, 0);
                int unread = 0;
                for (Conversation other : conversations.values()) {
                    unread += other.unread.getOrDefault(call.user.id, 0) > 0 ? 1 : 0;
                }
                return new Reply(200, new JSONObject().put("unreadCount", unread));
            }
        });
        backend.route("DELETE", "chats/(\\d+)/message", true, call -> {
            int id = Integer.parseInt(call.group(1));
            synchronized (this) {
                for (Conversation con : conversations.values()) {
                    for (Message message : con.messages) {
                        if (message.id == id) {
                            if (message.owner != call.user) {
                                return new Reply(403, "Ce message n'est pas le vôtre");
                            }
                            con.messages.remove(message);
                            return new Reply(200, new JSONObject());
                        }
                    }
                }
            }
            return new Reply(404, "Message introuvable");
        });
        startLiveServer();
    }

    /** The conversation of exactly these users (the first is its creator), made when there is none. */
    public synchronized Conversation conversationWith(List<User> members) {
        for (Conversation con : conversations.values()) {
            if (new HashSet<>(con.members).equals(new HashSet<>(members))) {
                return con;
            }
        }
        Conversation con = new Conversation();
        con.id = backend.newId();
        con.members.addAll(members);
        conversations.put(con.id, con);
        return con;
    }

    /** Stores a message from a member, counts it unread for the others and sends it live to the conversation's room. */
    public JSONObject post(Conversation con, User from, String content) throws JSONException {
        JSONObject json;
        synchronized (this) {
            Message message = new Message();
            message.id = backend.newId();
            message.owner = from;
            message.content = content;
            // Each message is at least a second after the previous one, so times order them.
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1000);
            message.created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRENCH).format(new Date(lastTime));
            con.messages.add(message);
            for (User member : con.members) {
                con.unread.put(member.id, member == from ? 0 : con.unread.getOrDefault(member.id, 0) + 1);
            }
            json = toJson(con, message, from);
        }
        if (live != null) {
            live.broadcast("conversation" + con.id, "npevent-chat-message:incoming", json);
        }
        return json;
    }

    /** Sends the event to the sockets in the room (a live hunt's room is its lounge tag). */
    public void broadcast(String room, String event, JSONObject json) {
        if (live != null) {
            live.broadcast(room, event, json);
        }
    }

    /** How many sockets have joined the room. */
    public int inRoom(String room) {
        return live.getAdapter().listClients(room).length;
    }

    /** Whether a socket of this user has joined the conversation's room. */
    public boolean inRoom(User user, Conversation con) {
        for (SocketIoSocket socket : live.getAdapter().listClients("conversation" + con.id)) {
            if (sockets.get(socket) == user) {
                return true;
            }
        }
        return false;
    }

    private JSONObject list(User user, int limit, int offset) throws JSONException {
        List<Conversation> mine = new ArrayList<>();
        synchronized (this) {
            for (Conversation con : conversations.values()) {
                if (con.members.contains(user) && !con.messages.isEmpty()) {
                    mine.add(con);
                }
            }
            mine.sort((a, b) -> b.updated().compareTo(a.updated()));
            JSONArray page = new JSONArray();
            for (int i = offset; i < mine.size() && i < offset + limit; i++) {
                Conversation con = mine.get(i);
                page.put(toJson(con, con.messages.get(con.messages.size() - 1), user)
                        .put("unreadCount", con.unread.getOrDefault(user.id, 0)));
            }
            return new JSONObject().put("messages", page);
        }
    }

    private static JSONArray page(JSONArray all, int limit, int offset) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + limit; i++) {
            page.put(all.get(i));
        }
        return page;
    }

    private synchronized Conversation conversationOf(User user, int id) {
        Conversation con = conversations.get(id);
        return con != null && con.members.contains(user) ? con : null;
    }

    /** A message as the app reads it; the participants are the members other than the viewer. */
    private JSONObject toJson(Conversation con, Message message, User viewer) throws JSONException {
        JSONArray others = new JSONArray();
        for (User member : con.members) {
            if (member != viewer) {
                others.put(person(member));
            }
        }
        return new JSONObject().put("messageId", message.id).put("content", message.content)
                .put("created", message.created).put("owner", person(message.owner))
                .put("conversation", new JSONObject().put("id", con.id).put("updated", con.updated())
                        .put("participants", others));
    }

    private static JSONObject person(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("firstname", user.firstname).put("lastname", user.lastname)
                .put("fullname", user.firstname + " " + user.lastname).put("usertag", user.usertag)
                .put("photo", user.photo);
    }

    private List<User> users() {
        synchronized (backend) {
            return new ArrayList<>(backend.users.values());
        }
    }

    private User userById(int id) {
        for (User user : users()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private static int intOf(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * The chat server: a socket says who it is (npevent-user:connected, with its usertag), then joins
     * the rooms of its conversations (npevent-chat-message:join, "conversation" + id).
     */
    private void startLiveServer() {
        EngineIoServer engine = new EngineIoServer();
        live = new SocketIoServer(engine).namespace("/");
        live.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            sockets.put(socket, null);
            socket.on("npevent-user:connected", data -> {
                String usertag = ((JSONObject) data[0]).optString("usertag");
                for (User user : users()) {
                    if (user.usertag.equals(usertag)) {
                        sockets.put(socket, user);
                    }
                }
            });
            socket.on("npevent-chat-message:join", data -> {
                String room = String.valueOf(data[0]);
                User user = sockets.get(socket);
                if (user != null && room.startsWith("conversation")
                        && conversationOf(user, intOf(room.substring("conversation".length()), -1)) != null) {
                    socket.joinRoom(room);
                }
            });
            // A live hunt (its map, wall and discussion) joins the room of its lounge tag, a group discussion its group tag.
            for (String join : new String[]{"npevent-map-live:join", "npevent-lounge:join", "npevent-group:join"}) {
                socket.on(join, data -> socket.joinRoom(String.valueOf(data[0])));
            }
            socket.on("disconnect", data -> sockets.remove(socket));
        });
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(new HttpServletRequestWrapper(request) {
                    @Override
                    public boolean isAsyncSupported() {
                        return false;
                    }
                }, response);
            }
        }), "/socket.io/*");
        try {
            WebSocketUpgradeFilter.configureContext(handler).addMapping("/socket.io/*",
                    (request, response) -> new JettyWebSocketHandler(engine));
            Server server = new Server(new InetSocketAddress("127.0.0.1", CHAT_PORT));
            server.setHandler(handler);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
