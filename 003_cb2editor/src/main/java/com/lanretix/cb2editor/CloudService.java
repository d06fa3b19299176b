/*
 * Talks to a fixed HTTP level server for the game "cb2". Each request builds a query string from
 * an endpoint path, the stored user id and, where needed, a URL-encoded level name, then hands it
 * to the GET helper or the POST helper. The public overloads all send the static mUserId, which
 * init loads from Prefs and getUser replaces. One of those two must run before any level call, or
 * the id sent is the text "null". GET calls turn every failure into an empty string, and only
 * saving throws.
 */
package com.lanretix.cb2editor;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class CloudService {

    /**
     * Shared by every public call; it is set only by init and by a non-empty getUser answer.
     */
    private static String mUserId;

    /**
     * String.valueOf turns null into "null" before encoding, so this never throws on null; spaces
     * become '+', e.g. "my id" gives "my+id".
     */
    private static String encodeParam(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static HttpRequest.BodyPublisher buildPostFromString(String body) {
        return HttpRequest.BodyPublishers.ofString(body);
    }

    /**
     * Any exception or non-200 status yields "", so callers cannot tell a failed request from an
     * empty answer.
     */
    private static String getHTTPString(String request) {
        String response = "";
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(request)).GET().build();
            HttpClient cl = HttpClient.newHttpClient();
            HttpResponse<String> res = cl.send(req, HttpResponse.BodyHandlers.ofString());
            // An error status carries no data; its body is an error message.
            if (res.statusCode() == 200) {
                response = res.body();
            }
        } catch (Exception e) {
        }
        return response;
    }

    // A failed request or an error status throws, so a lost save is reported.
    private static String postHTTPString(String request, String body) throws Exception {
        String response = "";
        try {
            URI uri = URI.create(request);
            HttpRequest.BodyPublisher postBody = buildPostFromString(body);
            HttpRequest req = HttpRequest.newBuilder(uri).POST(postBody).build();
            HttpClient cl = HttpClient.newHttpClient();
            HttpResponse<String> res = cl.send(req, HttpResponse.BodyHandlers.ofString());
            response = res.body();
            if (res.statusCode() != 200) {
                throw new IOException("status " + res.statusCode());
            }
        } catch (Exception e) {
            // The IOException thrown above is caught here as well, so callers always get this one
            // message with the real cause attached.
            throw new Exception("The level could not be saved to the cloud.", e);
        }
        return response;
    }

    /**
     * The level text goes in the POST body while user and name travel in the query string; the
     * name is encoded directly, so a null name throws NullPointerException here.
     */
    private static String saveLevel(String user_id, String level_name, String body) throws Exception {
        final String url = "http://203.0.113.10:8017";
        String cloudRequest = url + "/save-level" + "?game=cb2";
        cloudRequest += "&user_id=" + encodeParam(user_id);
        cloudRequest += "&level_name=" + URLEncoder.encode(level_name, StandardCharsets.UTF_8);
        return postHTTPString(cloudRequest, body);
    }

    private static String getLevel(String user_id, String level_name) {
        final String url = "http://203.0.113.10:8017";
        String cloudRequest = url + "/get-level" + "?game=cb2";
        cloudRequest += "&user_id=" + encodeParam(user_id);
        cloudRequest += "&level_name=" + URLEncoder.encode(level_name, StandardCharsets.UTF_8);
        return getHTTPString(cloudRequest);
    }

    private static String getLevelList(String user_id) {
        String url = "http://203.0.113.10:8017";
        String cloudRequest = url + "/get-level-list" + "?game=cb2";
        cloudRequest += "&user_id=" + encodeParam(user_id);
        return getHTTPString(cloudRequest);
    }

    /**
     * Uses GET like the reads, so a failed delete returns "" instead of throwing.
     */
    private static String deleteLevel(String user_id, String level_name) {
        String url = "http://203.0.113.10:8017";
        String cloudRequest = url + "/delete-level" + "?game=cb2";
        cloudRequest += "&user_id=" + encodeParam(user_id);
        cloudRequest += "&level_name=" + URLEncoder.encode(level_name, StandardCharsets.UTF_8);
        return getHTTPString(cloudRequest);
    }

    public static String getUser(String code) {
        String url = "http://203.0.113.10:8017";
        String cloudRequest = url + "/get-user" + "?game=cb2";
        cloudRequest += "&code=" + encodeParam(code);
        String result = getHTTPString(cloudRequest);
        // An empty answer (no code, or no answer) keeps the current user.
        if (!result.isEmpty()) {
            // Held only in this field; this method writes nothing to Prefs.
            mUserId = result;
        }
        return result;
    }

    public static String saveLevel(String level_name, String body) throws Exception {
        return saveLevel(mUserId, level_name, body);
    }

    public static String getLevel(String level_name) {
        return getLevel(mUserId, level_name);
    }

    public static String[] getLevelList() {
        String levelList = getLevelList(mUserId);
        // Splits on LF or CRLF, so "a\r\nb\n" gives ["a","b"] because trailing empty pieces are
        // dropped. An empty or failed answer gives one empty string, never an empty array.
        String[] levelNames = levelList.split("\\r?\\n");
        return levelNames;
    }

    public static String deleteLevel(String level_name) {
        return deleteLevel(mUserId, level_name);
    }

    public static void init() {
        mUserId = Prefs.getUserId();
    }

    /**
     * Package-private and empty; every member is static, so instances carry no state.
     */
    CloudService() {
    }
}
