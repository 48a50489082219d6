// Stand-in for the game's own servers (leaderboards and their infos, the date, stats, song ping, player sync, IP country lookup, push messages).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import server.StandInServer.Reply;
import server.StandInServer.Request;

/**
 * Everything is kept in memory and computed from what the app sends: best scores per board (a
 * monthly board is the board plus year * 100 + zero-based month of the server's clock), users,
 * players of the sync server. The leaderboard infos are the game's categories, read from the
 * catalogue the app ships (property standin.catalogue).
 */
final class GameServers {

    /** board key -> player id -> best score */
    private static final Map<String, Map<String, Integer>> boards = new ConcurrentHashMap<>();
    /** player id -> {name, pictureUrl} as the player has them */
    private static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** facebook id -> player of the sync server */
    private static final Map<String, JsonObject> players = new ConcurrentHashMap<>();
    /** a request stamped more than this ahead of the server's clock is refused (409) */
    private static final long CLOCK_TOLERANCE_MS = 10 * 60 * 1000;

    private GameServers() {
    }

    static void register() {
        boards.clear();
        users.clear();
        players.clear();
        StandInServer.route("leaderboards.example", GameServers::leaderboards);
        StandInServer.route("scores.example", r -> ok(String.valueOf(System.currentTimeMillis())));
        StandInServer.route("time-server.example", r -> ok(String.valueOf(System.currentTimeMillis())));
        StandInServer.route("stats-server.example", r -> new Reply(r.method.equals("POST") && r.path.startsWith("/stats/") ? 200 : 404, ""));
        StandInServer.route("song-ping.example", r -> new Reply(r.param("songId") != null ? 200 : 400, ""));
        StandInServer.route("player-sync.example", GameServers::playerSync);
        StandInServer.route("ipinfo.io", GameServers::ipInfo);
        StandInServer.route("gcm.push-server.example", GameServers::push);
    }

    private static Reply ok(String body) {
        return new Reply(200, body);
    }

    private static Reply leaderboards(Request r) throws Exception {
        if (r.path.equals("/leaderboardInfo/getLeaderboardInfos")) return ok(infos().toString());
        String op = r.path.substring(r.path.lastIndexOf('/') + 1);
        String board = r.param("application") + "/" + r.param("leaderboard");
        if (r.param("year") != null) {
            board += "/" + (Integer.parseInt(r.param("year")) * 100 + Integer.parseInt(r.param("month")));
        } else if (op.startsWith("updateMonthly")) {
            Calendar now = Calendar.getInstance();
            board += "/" + (now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH));
        }
        Map<String, Integer> scores = boards.computeIfAbsent(board, k -> new ConcurrentHashMap<>());
        switch (op) {
            case "updateUser":
                // the app URL-encodes name and picture URL itself before the query's own encoding
                JsonObject user = new JsonObject();
                user.addProperty("name", URLDecoder.decode(r.param("name"), "UTF-8"));
                user.addProperty("pictureUrl", URLDecoder.decode(r.param("pictureUrl"), "UTF-8"));
                users.put(r.param("id"), user);
                return ok("ok");
            case "updateScoreIfBetter":
            case "updateMonthlyScoreIfBetter":
                int score = Integer.parseInt(r.param("score"));
                Integer old = scores.get(r.param("id"));
                if (old != null && old >= score) return ok("false");
                scores.put(r.param("id"), score);
                return ok("true");
            case "getLeaderboardCount":
            case "getMonthlyLeaderboardCount":
                return ok(String.valueOf(scores.size()));
            case "getPositionInLeaderboardByScore":
            case "getPositionInMonthlyLeaderboardByScore":
                return ok(position(scores, Integer.parseInt(r.param("score"))));
            case "getPositionInLeaderboardById":
                Integer own = scores.get(r.param("id"));
                return own == null ? new Reply(404, "") : ok(position(scores, own));
            case "getLeaderboardScores":
            case "getMonthlyLeaderboardScores":
                int pageSize = Integer.parseInt(r.param("pageSize"));
                int from = (Integer.parseInt(r.param("pageNo")) - 1) * pageSize;
                List<Map.Entry<String, Integer>> ranked = new ArrayList<>(scores.entrySet());
                ranked.sort((a, b) -> b.getValue() - a.getValue());
                JsonArray page = new JsonArray();
                for (Map.Entry<String, Integer> e : ranked.subList(Math.min(from, ranked.size()), Math.min(from + pageSize, ranked.size()))) {
                    JsonObject known = users.get(e.getKey());
                    JsonObject row = new JsonObject();
                    row.addProperty("name", known == null ? "" : known.get("name").getAsString());
                    row.addProperty("pictureUrl", known == null ? "" : known.get("pictureUrl").getAsString());
                    row.addProperty("score", e.getValue());
                    page.add(row);
                }
                return ok(page.toString());
            default:
                return new Reply(404, "");
        }
    }

    /** {"position": 1 + how many scores are higher} */
    private static String position(Map<String, Integer> scores, int score) {
        return "{\"position\":" + (1 + scores.values().stream().filter(s -> s > score).count()) + "}";
    }

    private static JsonArray infos() throws Exception {
        JsonArray infos = new JsonArray();
        try (Reader in = new FileReader(System.getProperty("standin.catalogue", "src/main/assets/firebaseDb.json"))) {
            JsonObject catalogue = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("ALL");
            for (JsonElement c : catalogue.getAsJsonArray("categories")) {
                JsonObject info = new JsonObject();
                for (String field : new String[]{"id", "name", "position", "isSpecial", "price", "publishDate", "closeDate"}) {
                    if (c.getAsJsonObject().has(field)) info.add(field, c.getAsJsonObject().get(field));
                }
                infos.add(info);
            }
        }
        return infos;
    }

    private static Reply playerSync(Request r) {
        String time = r.param("time");
        if (time != null && Long.parseLong(time) > System.currentTimeMillis() + CLOCK_TOLERANCE_MS) return new Reply(409, "");
        String op = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.method.equals("GET")) {
            JsonObject player = players.get(r.param("facebookId"));
            if (player == null) return new Reply(404, "");
            if (op.equals("player")) return ok(player.toString());
            if (op.equals("coins") && player.has("coinsVersioned")) return ok(player.get("coinsVersioned").toString());
            return new Reply(404, "");
        }
        JsonElement body = JsonParser.parseString(r.body);
        switch (op) {
            case "player":
                players.put(body.getAsJsonObject().get("facebookId").getAsString(), body.getAsJsonObject());
                return ok("true");
            case "players":
                JsonArray stored = new JsonArray();
                for (JsonElement id : body.getAsJsonArray()) {
                    JsonObject player = players.get(id.getAsString());
                    if (player != null) stored.add(player);
                }
                return ok(stored.toString());
            case "coins":
            case "level":
                JsonObject sent = body.getAsJsonObject();
                JsonObject player = players.computeIfAbsent(sent.get("facebookId").getAsString(), id -> {
                    JsonObject p = new JsonObject();
                    p.add("facebookId", sent.get("facebookId"));
                    return p;
                });
                if (op.equals("coins")) {
                    JsonObject coins = new JsonObject();
                    coins.add("coins", sent.get("coins"));
                    coins.add("version", sent.get("version"));
                    player.add("coinsVersioned", coins);
                } else {
                    if (!player.has("categoriesLevels")) player.add("categoriesLevels", new JsonObject());
                    player.getAsJsonObject("categoriesLevels").add(sent.get("categoryId").getAsString(), sent.get("level"));
                }
                return ok("true");
            default:
                return new Reply(404, "");
        }
    }

    /** The push server takes a player's message to the devices of the given push ids (the run reads them from received()). */
    private static Reply push(Request r) {
        if (!r.path.equals("/gcm-server/p2pmessage/player")) return new Reply(404, "");
        for (String param : new String[]{"gcmIds", "score", "categoryId", "playerName", "playerId"}) {
            if (r.param(param) == null || r.param(param).isEmpty()) return new Reply(400, param);
        }
        return ok("ok");
    }

    /** The caller's country: on loopback, the country this machine is set to (none when it has none). */
    private static Reply ipInfo(Request r) {
        // The reply holds at most a country, while ipinfo.io's JSON also carries the ip and
        // further location fields.
        JsonObject info = new JsonObject();
        String country = Locale.getDefault().getCountry();
        if (!country.isEmpty()) info.addProperty("country", country);
        return ok(info.toString());
    }
}
