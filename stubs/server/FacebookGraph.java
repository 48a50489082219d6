// Stand-in for Facebook's Graph API server (graph.facebook.com): users, friends and pictures as the run registers them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import server.StandInServer.Reply;
import server.StandInServer.Request;

import javax.imageio.ImageIO;

/**
 * Knows only the users a run registers ({@link #addUser}), their friendships ({@link #befriend})
 * and the access tokens it hands out when one of them signs in ({@link #signIn}, the part Facebook's
 * app plays in a login). Answers the Graph requests of the SDK and the app: the token's user
 * (/me), its friends (/me/friends, paged by limit and offset), where a user's picture is
 * (/{id}/picture with redirect=0) and the pictures of several users (/?ids=..). The picture itself
 * (/{id}/picture) needs no token. Anything else, or a request without a known token, gets a Graph
 * error.
 */
public final class FacebookGraph {

    /** id -> name */
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    /** id -> ids of friends */
    private static final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    /** access token -> id */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private FacebookGraph() {
    }

    static void register() {
        users.clear();
        friends.clear();
        tokens.clear();
        StandInServer.route("graph.facebook.com", FacebookGraph::graph);
    }

    public static void addUser(String id, String name) {
        users.put(id, name);
        friends.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
    }

    public static void befriend(String id, String otherId) {
        friends.get(id).add(otherId);
        friends.get(otherId).add(id);
    }

    /** A new access token of the user, as Facebook hands it out on a login. */
    public static String signIn(String id) {
        if (!users.containsKey(id)) throw new IllegalArgumentException("no user " + id);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id);
        return token;
    }

    private static Reply graph(Request r) throws IOException {
        // the SDK puts its API version first: /v8.0/me
        String[] path = Arrays.stream(r.path.replaceFirst("^/v\\d+\\.\\d+", "").split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
        if (path.length == 2 && path[1].equals("picture") && !"0".equals(r.param("redirect")) && users.containsKey(path[0])) {
            return new Reply(200, pictureImage(path[0]), "image/png");
        }
        String me = tokens.get(String.valueOf(r.param("access_token")));
        if (me == null) return error(190, "OAuthException", "Invalid OAuth access token.");
        if (path.length == 0 && r.param("ids") != null) {
            JsonObject found = new JsonObject();
            for (String each : r.param("ids").split(",")) {
                if (users.containsKey(each)) {
                    JsonObject user = new JsonObject();
                    user.addProperty("id", each);
                    user.add("picture", picture(each));
                    found.add(each, user);
                }
            }
            return new Reply(200, found.toString());
        }
        String id = path.length == 0 || path[0].equals("me") ? me : path[0];
        if (!users.containsKey(id)) return error(803, "OAuthException", "Some of the aliases you requested do not exist: " + id);
        if (path.length == 1) return new Reply(200, user(id, r.param("fields")).toString());
        if (path.length == 2 && path[1].equals("friends") && id.equals(me)) {
            int limit = r.param("limit") == null ? 25 : Integer.parseInt(r.param("limit"));
            int offset = r.param("offset") == null ? 0 : Integer.parseInt(r.param("offset"));
            JsonArray page = new JsonArray();
            friends.get(id).stream().sorted().skip(offset).limit(limit).forEach(each -> page.add(user(each, "id,name")));
            JsonObject summary = new JsonObject();
            summary.addProperty("total_count", friends.get(id).size());
            JsonObject reply = new JsonObject();
            reply.add("data", page);
            reply.add("summary", summary);
            return new Reply(200, reply.toString());
        }
        if (path.length == 2 && path[1].equals("picture") && "0".equals(r.param("redirect"))) {
            return new Reply(200, picture(id).toString());
        }
        return error(100, "GraphMethodException", "Unsupported " + r.method.toLowerCase() + " request.");
    }

    /** The fields asked for (id and name without a list) that the user has. */
    private static JsonObject user(String id, String fields) {
        String name = users.get(id);
        int space = name.indexOf(' ');
        JsonObject user = new JsonObject();
        for (String field : (fields == null ? "id,name" : fields).split(",")) {
            switch (field.trim()) {
                case "id": user.addProperty("id", id); break;
                case "name": user.addProperty("name", name); break;
                case "first_name": user.addProperty("first_name", space < 0 ? name : name.substring(0, space)); break;
                case "last_name": if (space >= 0) user.addProperty("last_name", name.substring(space + 1)); break;
                default: break;
            }
        }
        return user;
    }

    private static JsonObject picture(String id) {
        JsonObject data = new JsonObject();
        data.addProperty("url", "https://graph.facebook.com/" + id + "/picture");
        data.addProperty("is_silhouette", true);
        JsonObject picture = new JsonObject();
        picture.add("data", data);
        return picture;
    }

    /** A user's picture: a square in a colour of its own. */
    private static byte[] pictureImage(String id) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
        g.fillRect(0, 0, 100, 100);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Reply error(int code, String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return new Reply(400, reply.toString());
    }
}
