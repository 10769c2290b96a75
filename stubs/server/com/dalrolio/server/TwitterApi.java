/*
 * Stand-in for the app's server, Twitter side: the part of the Twitter API that twitter4j 3.0.6
 * calls for the app (the OAuth 1.0a dance under /oauth/ and status updates under /1.1/), served by
 * Server. Accounts are told apart by the oauth_token of the Authorization header; each keeps its
 * statuses in memory. Signatures are taken as sent.
 */
package com.dalrolio.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers the OAuth steps in order: a request token from /oauth/request_token is approved by
 * /oauth/authorize, then traded once at /oauth/access_token for an access token whose numeric
 * prefix is the account's position in accounts plus one. That access token then lets status posts
 * through, and those posts take their ids from the same per-request counter that numbers tokens
 * and verifiers.
 */
class TwitterApi {

    static final int MAX_MEDIA = 3 * 1024 * 1024;

    /** request token -> {secret, callback, verifier, screen name} */
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    /** access token -> screen name */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final Map<String, List<String>> statuses = new HashMap<String, List<String>>();
    private final List<String> accounts = new ArrayList<String>();
    private long counter;

    void handle(HttpExchange ex, String path, byte[] body, String type) throws IOException {
        // OAuth parameters come in the Authorization header and, like the status, in a form body.
        Map<String, String> oauth = new HashMap<String, String>();
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            oauth.putAll(Server.form(new String(body, "UTF-8")));
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find())
                oauth.putAll(Server.form(m.group(1) + "=" + m.group(2)));
        }
        String n = "" + ++counter;
        if (path.equals("/oauth/request_token")) {
            requestTokens.put("request" + n, new String[] { "secret" + n, oauth.get("oauth_callback"), null, null });
            text(ex, 200, "oauth_token=request" + n + "&oauth_token_secret=secret" + n
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            // Unlike Twitter, which shows a sign-in page first, this stub approves the token at
            // once and takes the account name from a screen_name query parameter.
            Map<String, String> query = Server.form(ex.getRequestURI().getRawQuery());
            String token = query.get("oauth_token");
            String[] pending = requestTokens.get(token);
            if (pending == null) {
                text(ex, 401, "unknown oauth_token");
                return;
            }
            pending[2] = "verifier" + n;
            pending[3] = query.containsKey("screen_name") ? query.get("screen_name") : "user";
            String callback = pending[1];
            if (callback == null || callback.equals("oob")) {
                text(ex, 200, "oauth_verifier=" + pending[2]);
                return;
            }
            ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + pending[2]);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            String[] pending = requestTokens.get(token);
            if (pending == null || pending[2] == null || !pending[2].equals(oauth.get("oauth_verifier"))) {
                text(ex, 401, "Invalid request token");
                return;
            }
            requestTokens.remove(token);
            if (!accounts.contains(pending[3]))
                accounts.add(pending[3]);
            long userId = accounts.indexOf(pending[3]) + 1;
            String access = userId + "-access" + n;
            accessTokens.put(access, pending[3]);
            text(ex, 200, "oauth_token=" + access + "&oauth_token_secret=secret" + n + "&user_id=" + userId
                    + "&screen_name=" + pending[3]);
        } else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            String screenName = accessTokens.get(oauth.get("oauth_token"));
            if (screenName == null) {
                error(ex, 401, 89, "Invalid or expired token.");
                return;
            }
            String status;
            Server.Part media = null;
            if (type != null && type.startsWith("multipart/")) {
                Map<String, Server.Part> parts = Server.multipart(body, type);
                status = parts.containsKey("status") ? new String(parts.get("status").data, "UTF-8") : null;
                media = parts.get("media[]");
            } else {
                status = oauth.get("status");
            }
            if (!statuses.containsKey(screenName))
                statuses.put(screenName, new ArrayList<String>());
            // Unlike Twitter, which rejects over-long text, this stub checks no length limit on
            // the status.
            if (media != null && media.data.length > MAX_MEDIA) {
                error(ex, 403, 193, "One or more of the uploaded media is too large.");
            } else if (statuses.get(screenName).contains(status)) {
                error(ex, 403, 187, "Status is a duplicate.");
            } else {
                statuses.get(screenName).add(status);
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = format.format(new Date());
                ObjectNode json = Server.MAPPER.createObjectNode();
                json.put("id", counter);
                json.put("id_str", n);
                json.put("text", status);
                json.put("created_at", now);
                ObjectNode user = json.putObject("user");
                user.put("id", accounts.indexOf(screenName) + 1);
                user.put("screen_name", screenName);
                user.put("name", screenName);
                user.put("created_at", now);
                user.put("statuses_count", statuses.get(screenName).size());
                Server.send(ex, 200, "application/json; charset=utf-8", Server.MAPPER.writeValueAsBytes(json));
            }
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist");
        }
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        Server.send(ex, status, "text/plain; charset=utf-8", body.getBytes("UTF-8"));
    }

    /** Twitter's error body, which twitter4j reports as "message - <message>". */
    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        ObjectNode error = Server.MAPPER.createObjectNode();
        ObjectNode item = error.putArray("errors").addObject();
        item.put("message", message);
        item.put("code", code);
        Server.send(ex, status, "application/json; charset=utf-8", Server.MAPPER.writeValueAsBytes(error));
    }
}
