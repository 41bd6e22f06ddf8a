// Stands in for the game's map server: the POST endpoints under /mobile/ that ATiltDownloadRequest calls.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map server on 127.0.0.1 that answers from the packs in dataDir/packs.json (each map's document
 * in dataDir/maps/mapId.xml, read at each request) and keeps the registrations it receives. The
 * request is the JSON in the form field "request"; the reply is one JSON object with "status",
 * gzipped (with Content-Encoding: gzip) when the client accepts gzip. Lists come in pages of
 * PAGE_SIZE packs with mapArray left empty.
 */
public class MapServer implements HttpHandler {
    public static final int PAGE_SIZE = 2;
    // Download keys are base 28 in this alphabet, most significant digit first.
    private static final String KEY_ALPHABET = "23456789BCDFGHJKMNPQRSTVWXYZ";

    private final HttpServer m_server;
    private final String m_dataDir;
    private final List<JSONObject> m_packs = new ArrayList<JSONObject>();
    private final Map<String, List<JSONObject>> m_phonePacks = new HashMap<String, List<JSONObject>>();
    public final List<JSONObject> m_registrations = Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * Starts serving on the port (0 picks a free one). The first phone id owns the packs marked
     * "owned"; further phone ids are known but own no packs. Any other phone id is unknown.
     */
    public MapServer(int port, String dataDir, String... phoneIds) throws IOException, JSONException {
        m_dataDir = dataDir;
        JSONArray packs = new JSONObject(new String(Files.readAllBytes(Paths.get(dataDir, "packs.json")), "UTF-8"))
                .getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            m_packs.add(packs.getJSONObject(i));
        }
        for (int i = 0; i < phoneIds.length; i++) {
            List<JSONObject> owned = new ArrayList<JSONObject>();
            for (JSONObject pack : m_packs) {
                if (i == 0 && pack.getBoolean("owned")) {
                    owned.add(pack);
                }
            }
            m_phonePacks.put(phoneIds[i], owned);
        }
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        m_server.createContext("/mobile/", this);
        m_server.start();
    }

    /** The base URL to give the app in the system property atilt.mapServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/mobile/";
    }

    public void stop() {
        m_server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        int httpCode = 200;
        JSONObject reply;
        try {
            JSONObject request = null;
            for (String field : new String(readAll(exchange.getRequestBody()), "ISO-8859-1").split("&")) {
                if (field.startsWith("request=")) {
                    request = new JSONObject(URLDecoder.decode(field.substring(8), "ISO-8859-1"));
                }
            }
            String path = exchange.getRequestURI().getPath();
            reply = answer(path.substring(path.lastIndexOf('/') + 1), request);
        } catch (Exception e) {
            // A request without the fields its endpoint needs, or an unknown endpoint.
            httpCode = 400;
            reply = status(100);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        String accepts = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepts != null && accepts.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(httpCode, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String endpoint, JSONObject request) throws JSONException, IOException {
        if (endpoint.equals("registeruser")) {
            request.getString("firstName");
            request.getString("lastName");
            request.getString("emailAddress");
            m_registrations.add(request);
            return status(0);
        } else if (endpoint.equals("listfeaturedpacks")) {
            List<JSONObject> featured = new ArrayList<JSONObject>();
            for (JSONObject pack : m_packs) {
                if (pack.getBoolean("featured")) {
                    featured.add(pack);
                }
            }
            return page(featured, request.getInt("offset"), "featuredPacks");
        } else if (endpoint.equals("downloadpack")) {
            long packId = request.has("downloadKey") ? keyToPackId(request.getString("downloadKey"))
                    : request.getLong("packId");
            return packReply(m_packs, packId);
        }
        List<JSONObject> owned = m_phonePacks.get(request.getString("phoneId"));
        if (owned == null) {
            return status(13);
        } else if (endpoint.equals("listpacksbyphoneid")) {
            return page(owned, request.getInt("offset"), "packArray");
        } else if (endpoint.equals("downloadpackbyphoneid")) {
            return packReply(owned, request.getLong("packId"));
        } else if (endpoint.equals("downloadmapbyphoneid")) {
            long mapId = request.getLong("mapId");
            for (JSONObject pack : owned) {
                JSONArray maps = pack.getJSONArray("maps");
                for (int i = 0; i < maps.length(); i++) {
                    if (maps.getJSONObject(i).getLong("mapId") == mapId) {
                        return map(pack, i).put("status", 0);
                    }
                }
            }
            return status(11);
        }
        throw new JSONException("unknown endpoint " + endpoint);
    }

    // 15 when there are no packs at all; past the end, an empty page ends the client's paging.
    private JSONObject page(List<JSONObject> packs, int offset, String arrayKey) throws JSONException, IOException {
        if (packs.isEmpty()) {
            return status(15);
        }
        offset = Math.max(offset, 0);
        int end = Math.min(packs.size(), offset + PAGE_SIZE);
        JSONArray array = new JSONArray();
        for (int i = offset; i < end; i++) {
            array.put(pack(packs.get(i), false));
        }
        return status(0).put(arrayKey, array).put("nextOffset", Math.max(end, offset));
    }

    private JSONObject packReply(List<JSONObject> packs, long packId) throws JSONException, IOException {
        for (JSONObject pack : packs) {
            if (pack.getLong("packId") == packId) {
                return pack.getJSONArray("maps").length() == 0 ? status(14) : pack(pack, true).put("status", 0);
            }
        }
        return status(12);
    }

    private JSONObject pack(JSONObject pack, boolean withMaps) throws JSONException, IOException {
        JSONArray maps = pack.getJSONArray("maps");
        JSONArray mapArray = new JSONArray();
        JSONArray mapIds = new JSONArray();
        for (int i = 0; i < maps.length(); i++) {
            mapIds.put(maps.getJSONObject(i).getLong("mapId"));
            if (withMaps) {
                mapArray.put(map(pack, i));
            }
        }
        return new JSONObject().put("packId", pack.getLong("packId")).put("packName", pack.getString("packName"))
                .put("creatorId", pack.getLong("creatorId")).put("creatorName", pack.getString("creatorName"))
                .put("mapArray", mapArray).put("mapIds", mapIds);
    }

    private JSONObject map(JSONObject pack, int index) throws JSONException, IOException {
        JSONObject map = pack.getJSONArray("maps").getJSONObject(index);
        String mapData = new String(Files.readAllBytes(Paths.get(m_dataDir, "maps", map.getLong("mapId") + ".xml")),
                "UTF-8");
        return new JSONObject().put("mapId", map.getLong("mapId")).put("mapName", map.getString("mapName"))
                .put("reservedLong", 0).put("creatorId", pack.getLong("creatorId"))
                .put("creatorName", pack.getString("creatorName")).put("categoryFlags", 0)
                .put("mapData", mapData).put("packIndex", index);
    }

    // Any letter case; a character outside the alphabet gives -1, which matches no pack.
    private static long keyToPackId(String key) {
        long packId = 0;
        for (char c : key.toUpperCase(Locale.US).toCharArray()) {
            int digit = KEY_ALPHABET.indexOf(c);
            if (digit < 0) {
                return -1;
            }
            packId = packId * KEY_ALPHABET.length() + digit;
        }
        return packId;
    }

    private static JSONObject status(int status) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
