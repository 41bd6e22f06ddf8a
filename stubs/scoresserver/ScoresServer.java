// Stand-in for the game's scores server: the POST endpoints under /api/1/ that ATiltHTTPRequest
// calls (writescores, readscores, readtopscores, readbuiltincompletions), on 127.0.0.1.
package scoresserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.LocalGraph;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the best time each Facebook user sent for each map, with the number of the write that set
 * it (readtopscores' readTimestamp counts writes). A token is known through the Facebook stand-in
 * (LocalGraph). Replies are one JSON object with "status": 1 for a request it cannot read, 52 for
 * an unknown token; in writescores each token gets its own result, 51 when its entries are not one
 * positive time per map id. The pack contents for readbuiltincompletions are read from the game's
 * built-in maps database (PREMADE_DATABASE).
 */
public class ScoresServer implements HttpHandler {
    public static final int STATUS_BAD_REQUEST = 1;
    public static final int STATUS_BAD_SCORES = 51;
    public static final int STATUS_INVALID_TOKEN = 52;
    public static final String PREMADE_DATABASE = "src/main/assets/atilt_premade";

    private final HttpServer m_server;
    private final Map<String, Map<String, long[]>> m_bestTimes = new HashMap<String, Map<String, long[]>>();
    private final Map<Long, List<String>> m_builtInPacks = new TreeMap<Long, List<String>>();
    private long m_writeCount;

    /** Port 0 takes any free port. */
    public ScoresServer(int port) throws IOException {
        SQLiteDatabase premade = SQLiteDatabase.openDatabase(PREMADE_DATABASE, null, SQLiteDatabase.OPEN_READONLY);
        Cursor maps = premade.rawQuery("SELECT packId, _id FROM built_in_maps ORDER BY _id", null);
        while (maps.moveToNext()) {
            if (!m_builtInPacks.containsKey(maps.getLong(0)))
                m_builtInPacks.put(maps.getLong(0), new ArrayList<String>());
            m_builtInPacks.get(maps.getLong(0)).add(maps.getString(1));
        }
        maps.close();
        premade.close();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/api/1/", this);
        m_server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/api/1/";
    }

    public void stop() {
        m_server.stop(0);
    }

    /** Keeps the time unless the user already holds a faster one on that map. */
    public synchronized void putBestTime(String facebookId, String mapId, long millis) {
        Map<String, long[]> times = m_bestTimes.get(facebookId);
        if (times == null)
            m_bestTimes.put(facebookId, times = new TreeMap<String, long[]>());
        long[] held = times.get(mapId);
        if (held == null || millis < held[0])
            times.put(mapId, new long[] { millis, ++m_writeCount });
    }

    /** The user's best time on the map, or null. */
    public synchronized Long getBestTime(String facebookId, String mapId) {
        Map<String, long[]> times = m_bestTimes.get(facebookId);
        return (times == null || times.get(mapId) == null) ? null : times.get(mapId)[0];
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        String request = null;
        for (String field : body.toString("ISO-8859-1").split("&")) {
            if (field.startsWith("request="))
                request = URLDecoder.decode(field.substring(8), "ISO-8859-1");
        }
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath().substring(7), new JSONObject(request)).toString();
        } catch (Exception e) {
            reply = "{\"status\":" + STATUS_BAD_REQUEST + "}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        if (path.equals("writescores"))
            return writeScores(request);
        if (LocalGraph.getUserIdForToken(request.getString("facebookToken")) == null)
            return new JSONObject().put("status", STATUS_INVALID_TOKEN);
        JSONObject reply = new JSONObject().put("status", 0);
        if (path.equals("readscores")) {
            String mapId = request.getString("mapId");
            JSONArray ids = request.getJSONArray("facebookIds");
            reply.put("mapId", mapId).put("facebookIds", new JSONArray()).put("scores", new JSONArray());
            for (int i = 0; i < ids.length(); i++) {
                Long time = getBestTime(ids.getString(i), mapId);
                if (time != null) {
                    reply.getJSONArray("facebookIds").put(ids.getString(i));
                    reply.getJSONArray("scores").put(time.longValue());
                }
            }
        } else if (path.equals("readtopscores")) {
            readTopScores(request.optLong("lastReadTimeMillis"), request.getJSONArray("facebookIds"), reply);
        } else if (path.equals("readbuiltincompletions")) {
            Map<String, long[]> times = m_bestTimes.get(request.getString("facebookId"));
            reply.put("packIds", new JSONArray()).put("completedMaps", new JSONArray()).put("totalMaps", new JSONArray());
            for (Map.Entry<Long, List<String>> pack : m_builtInPacks.entrySet()) {
                int completed = 0;
                for (String mapId : pack.getValue())
                    completed += (times != null && times.containsKey(mapId)) ? 1 : 0;
                reply.append("packIds", pack.getKey()).append("completedMaps", completed)
                    .append("totalMaps", pack.getValue().size());
            }
        } else {
            return new JSONObject().put("status", STATUS_BAD_REQUEST);
        }
        return reply;
    }

    private JSONObject writeScores(JSONObject request) throws Exception {
        JSONArray tokens = request.getJSONArray("facebookTokens");
        JSONArray results = new JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            String token = tokens.getString(i);
            String facebookId = LocalGraph.getUserIdForToken(token);
            JSONArray mapIds = request.getJSONArray("mapIds").getJSONArray(i);
            JSONArray scores = request.getJSONArray("scores").getJSONArray(i);
            JSONObject result = new JSONObject().put("facebookToken", token);
            results.put(result);
            if (facebookId == null) {
                result.put("status", STATUS_INVALID_TOKEN);
                continue;
            }
            boolean valid = mapIds.length() == scores.length();
            for (int j = 0; valid && j < scores.length(); j++)
                valid = scores.getLong(j) > 0;
            if (!valid) {
                result.put("status", STATUS_BAD_SCORES);
                continue;
            }
            for (int j = 0; j < mapIds.length(); j++)
                putBestTime(facebookId, mapIds.getString(j), scores.getLong(j));
            // Every best time the user holds comes back, so the client can replace its own copy.
            result.put("status", 0).put("mapIds", new JSONArray()).put("scores", new JSONArray());
            for (Map.Entry<String, long[]> time : m_bestTimes.get(facebookId).entrySet()) {
                result.getJSONArray("mapIds").put(time.getKey());
                result.getJSONArray("scores").put(time.getValue()[0]);
            }
        }
        return new JSONObject().put("status", 0).put("results", results);
    }

    /** The best time among the ids on each map where one of them set a time after lastRead. */
    private void readTopScores(long lastRead, JSONArray ids, JSONObject reply) throws Exception {
        Map<String, String> holders = new TreeMap<String, String>();
        Map<String, long[]> best = new HashMap<String, long[]>();
        Set<String> changedMaps = new HashSet<String>();
        for (int i = 0; i < ids.length(); i++) {
            Map<String, long[]> times = m_bestTimes.get(ids.getString(i));
            if (times == null)
                continue;
            for (Map.Entry<String, long[]> time : times.entrySet()) {
                long[] held = best.get(time.getKey());
                if (held == null || time.getValue()[0] < held[0]) {
                    best.put(time.getKey(), time.getValue());
                    holders.put(time.getKey(), ids.getString(i));
                }
                if (time.getValue()[1] > lastRead)
                    changedMaps.add(time.getKey());
            }
        }
        reply.put("readTimestamp", m_writeCount).put("mapIds", new JSONArray())
            .put("facebookIds", new JSONArray()).put("scores", new JSONArray());
        for (Map.Entry<String, String> holder : holders.entrySet()) {
            if (changedMaps.contains(holder.getKey())) {
                reply.getJSONArray("mapIds").put(holder.getKey());
                reply.getJSONArray("facebookIds").put(holder.getValue());
                reply.getJSONArray("scores").put(best.get(holder.getKey())[0]);
            }
        }
    }
}
