// Stand-in for Facebook's social graph behind the SDK 3.x stand-in: the users, friendships, app
// requests and access tokens that Request, Session, WebDialog and the scores-server stand-in read
// and change. A run or test fills it; FQL is understood only as far as the app's query shapes:
// SELECT <fields> FROM <user|friend|apprequest> WHERE <column> = <value|me()> or IN (<SELECT>).
package com.facebook;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalGraph {
    private static final Pattern QUERY = Pattern.compile("'(\\w+)':'([^']*)'");
    private static final Pattern SELECT =
        Pattern.compile("(?i)\\s*SELECT (.+?) FROM (\\w+) WHERE (\\w+)\\s*(=|IN)\\s*(.+?)\\s*");
    private static final SecureRandom s_random = new SecureRandom();

    private static final Map<String, JSONObject> s_users = new LinkedHashMap<String, JSONObject>();
    private static final List<String[]> s_friendships = new ArrayList<String[]>();
    private static final List<JSONObject> s_appRequests = new ArrayList<JSONObject>();
    private static final Map<String, String> s_tokens = new HashMap<String, String>();
    private static String s_localUserId;
    private static long s_lastRequestId = 1000;

    /** Empties the graph and signs out; registered session callbacks are dropped. */
    public static synchronized void reset() {
        s_users.clear();
        s_friendships.clear();
        s_appRequests.clear();
        s_tokens.clear();
        s_localUserId = null;
        Session.s_activeSession = null;
        Session.s_callbacks.clear();
    }

    /** The user the stand-in LoginButton signs in. */
    public static synchronized void setLocalUserId(String uid) {
        s_localUserId = uid;
    }

    public static synchronized String getLocalUserId() {
        return s_localUserId;
    }

    /** sex is "female" or "male"; each os (e.g. "Android", "iOS") is one of the user's devices. */
    public static synchronized void addUser(String uid, String name, String sex, boolean appUser, String... oses) {
        try {
            JSONArray devices = new JSONArray();
            for (String os : oses)
                devices.put(new JSONObject().put("os", os));
            int space = name.indexOf(' ');
            s_users.put(uid, new JSONObject().put("uid", uid).put("name", name)
                .put("first_name", space < 0 ? name : name.substring(0, space))
                .put("last_name", space < 0 ? "" : name.substring(space + 1))
                .put("sex", sex).put("is_app_user", appUser).put("devices", devices));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void addFriends(String uid1, String uid2) {
        s_friendships.add(new String[] { uid1, uid2 });
    }

    public static synchronized String getUserName(String uid) {
        JSONObject user = s_users.get(uid);
        return user == null ? null : user.optString("name");
    }

    public static synchronized List<String> getFriendIds(String uid) {
        List<String> ids = new ArrayList<String>();
        for (String[] pair : s_friendships) {
            if (pair[0].equals(uid))
                ids.add(pair[1]);
            else if (pair[1].equals(uid))
                ids.add(pair[0]);
        }
        return ids;
    }

    static synchronized String issueToken(String uid) {
        String token = "T" + Long.toHexString(s_random.nextLong() & Long.MAX_VALUE);
        s_tokens.put(token, uid);
        return token;
    }

    /** The user a token was issued to, or null for a token the graph never issued. */
    public static synchronized String getUserIdForToken(String token) {
        return s_tokens.get(token);
    }

    /** One row per recipient, all sharing the new request id, which is returned. */
    public static synchronized String addAppRequest(String senderUid, List<String> recipients, String message, String data) {
        String requestId = Long.toString(++s_lastRequestId);
        try {
            for (String recipient : recipients)
                s_appRequests.add(new JSONObject().put("request_id", requestId).put("sender_uid", senderUid)
                    .put("recipient_uid", recipient).put("message", message).put("data", data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return requestId;
    }

    /** Copies of the app requests not yet deleted, oldest first. */
    public static synchronized List<JSONObject> getAppRequests() {
        List<JSONObject> copies = new ArrayList<JSONObject>();
        for (JSONObject row : s_appRequests) {
            try {
                copies.add(new JSONObject(row.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return copies;
    }

    /** Deletes the app request named "<requestId>_<recipientUid>"; false when there is none. */
    static synchronized boolean deleteAppRequest(String graphPath) {
        for (JSONObject row : s_appRequests) {
            if (graphPath.equals(row.optString("request_id") + "_" + row.optString("recipient_uid")))
                return s_appRequests.remove(row);
        }
        return false;
    }

    /** {"data":[{"name":<query name>,"fql_result_set":[rows]}…]} for {'name':'query',…}. */
    static synchronized JSONObject runMultiQuery(String multiQuery, String me) throws JSONException {
        JSONArray data = new JSONArray();
        Matcher m = QUERY.matcher(multiQuery);
        while (m.find())
            data.put(new JSONObject().put("name", m.group(1)).put("fql_result_set", new JSONArray(select(m.group(2), me))));
        return new JSONObject().put("data", data);
    }

    private static List<JSONObject> select(String fql, String me) throws JSONException {
        Matcher m = SELECT.matcher(fql);
        if (!m.matches())
            throw new IllegalArgumentException("Query not understood: " + fql);
        String argument = m.group(5);
        Set<String> values = new HashSet<String>();
        if (m.group(4).equals("=")) {
            values.add(argument.equals("me()") ? me : argument);
        } else {
            for (JSONObject row : select(argument.substring(1, argument.length() - 1), me))
                values.add(row.getString(row.keys().next()));
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : rows(m.group(2), me)) {
            if (values.contains(row.optString(m.group(3)))) {
                JSONObject selected = new JSONObject();
                for (String field : m.group(1).split(",\\s*"))
                    selected.put(field, row.get(field));
                result.add(selected);
            }
        }
        return result;
    }

    /** Of the app requests, only those addressed to me, as the graph shows them. */
    private static List<JSONObject> rows(String table, String me) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (table.equals("user"))
            return new ArrayList<JSONObject>(s_users.values());
        if (table.equals("apprequest")) {
            for (JSONObject row : s_appRequests) {
                if (row.optString("recipient_uid").equals(me))
                    rows.add(row);
            }
            return rows;
        }
        if (!table.equals("friend"))
            throw new IllegalArgumentException("No table " + table);
        for (String[] pair : s_friendships) {
            rows.add(new JSONObject().put("uid1", pair[0]).put("uid2", pair[1]));
            rows.add(new JSONObject().put("uid1", pair[1]).put("uid2", pair[0]));
        }
        return rows;
    }
}
