/*
 * Sends one user's editor levels to and from an HTTP level service. Each public call builds a
 * query URL with game=cb2, the shared user ID and, where needed, a URL-encoded level name, then
 * passes it to a GET or POST helper. The user ID is held in one static field that init loads from
 * Prefs and getUser can replace, so init should run before the level calls. Reads, lists and
 * deletes report failure as an empty string, while saves throw.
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
   * User ID sent with every level call; it is null until init or a non-empty getUser reply sets
   * it.
   */
  private static String mUserId;

  //----------------------------------------------------
  // Address of the level cloud; the system property
  // cloud.url points it elsewhere
  //----------------------------------------------------

  private static String cloudUrl ()
    {
    // The property is read again on every request, so a change takes effect on the next call.
    return System.getProperty ("cloud.url", "http://203.0.113.10:8017");
    }

  private static HttpRequest.BodyPublisher buildPostFromString (String data)
    {
    return HttpRequest.BodyPublishers.ofString(data);
    }

  private static String encodeParam (String value)
    {
    if (value == null)
      {
      // A null value is sent as the text null, so the server still receives the parameter.
      return "null";
      }
    // Form encoding turns spaces into + and other reserved bytes into %XX escapes, so "My Level"
    // becomes My+Level.
    return URLEncoder.encode (value, StandardCharsets.UTF_8);
    }

  private static String getHTTPString (String url)
    {
    // Callers get this same empty string for a network failure, a non-200 status or an empty body.
    String data = "";
    try
      {
      HttpRequest request = HttpRequest.newBuilder(URI.create(url))
        .GET()
        .build();
      // A new client is built for each request, and send blocks the calling thread until the whole
      // body has arrived.
      HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      // An error status carries no data; its body is an error message
      if (response.statusCode () == 200)
        {
        data = response.body();
        }
      }
    catch (Exception e)
      {
      }
    return data;
    }

  //----------------------------------------------------
  // Post data to the server
  // Return the response body; a failed request or an
  // error status throws, so a lost save is reported
  //----------------------------------------------------

  private static String postHTTPString (String url, String body) throws Exception
    {
    String data = "";
    try
      {
      URI uri = URI.create(url);
      HttpRequest.BodyPublisher body_publisher = buildPostFromString(body);
      HttpRequest request = HttpRequest.newBuilder(uri)
        .POST(body_publisher)
        .build();
      HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      // The body is read before the status check, but on an error status the IOException below
      // replaces it, so it is never returned.
      data = response.body();
      if (response.statusCode () != 200)
        {
        throw new IOException ("status " + response.statusCode ());
        }
      }
    catch (Exception e)
      {
      // Wraps both transport errors and the status IOException, keeping the original as the cause.
      throw new Exception ("The level could not be saved to the cloud.", e);
      }
    return data;
    }

  //----------------------------------------------------
  // Save level
  //----------------------------------------------------

  private static String saveLevel (String user_id, String level_name, String data) throws Exception
    {
    String url = cloudUrl () + "/save-level";
    url += "?game=cb2";

    url += "&user_id=" + encodeParam (user_id);
    // Unlike encodeParam, this encodes the level name directly, so the name must not be null.
    String url_level_name = URLEncoder.encode (level_name, StandardCharsets.UTF_8);
    url += "&level_name=" + url_level_name;
    // The level data travels as the raw POST body while the identifiers stay in the query string.
    String post_data = postHTTPString (url, data);
    return post_data;
    }

  //----------------------------------------------------
  // Get level
  //----------------------------------------------------

  private static String getLevel (String user_id, String level_name)
    {
    String url = cloudUrl () + "/get-level";
    url += "?game=cb2";

    url += "&user_id=" + encodeParam (user_id);
    String url_level_name = URLEncoder.encode (level_name, StandardCharsets.UTF_8);
    url += "&level_name=" + url_level_name;
    String data = getHTTPString (url);
    return data;
    }

  //----------------------------------------------------
  // Get all level names for the user
  //----------------------------------------------------

  private static String getLevelList (String user_id)
    {
    String url = cloudUrl () + "/get-level-list";
    url += "?game=cb2";
    url += "&user_id=" + encodeParam (user_id);
    String data = getHTTPString (url);
    return data;
    }

  //----------------------------------------------------
  // Delete level
  //----------------------------------------------------

  private static String deleteLevel (String user_id, String level_name)
    {
    String url = cloudUrl () + "/delete-level";
    url += "?game=cb2";

    url += "&user_id=" + encodeParam (user_id);
    String url_level_name = URLEncoder.encode (level_name, StandardCharsets.UTF_8);
    url += "&level_name=" + url_level_name;
    // Deletion goes through the GET helper, so a failed delete also yields an empty string rather
    // than an exception.
    String data = getHTTPString (url);
    return data;
    }

  //----------------------------------------------------
  // Get user ID
  //----------------------------------------------------

  public static String getUser (String code_id)
    {
    String url = cloudUrl () + "/get-user";
    url += "?game=cb2";
    url += "&code=" + encodeParam (code_id);
    String data = getHTTPString (url);
    // An empty answer (no code, or no answer) keeps the current user
    if (!data.isEmpty ())
      {
      mUserId = data;
      }
    return data;
    }

  //----------------------------------------------------
  // Save level
  //----------------------------------------------------

  public static String saveLevel (String level_name, String data) throws Exception
    {
    return saveLevel (mUserId, level_name, data);
    }

  //----------------------------------------------------
  // Get level
  //----------------------------------------------------

  public static String getLevel (String level_name)
    {
    return getLevel (mUserId, level_name);
    }

  //----------------------------------------------------
  // Get level list
  //----------------------------------------------------

  public static String[] getLevelList ()
    {
    String data = getLevelList (mUserId);
    if (data.isEmpty ())
      {
      // An empty reply, including a failed request, maps to no levels rather than to one blank
      // name.
      return new String[0];
      }
    // Splits on LF or CRLF, so "a\r\nb\n" yields {"a", "b"}; split drops trailing empty strings,
    // so a final newline adds no blank entry.
    String[] level_list = data.split("\\r?\\n");
    return level_list;
    }

  //----------------------------------------------------
  // Delete level
  //----------------------------------------------------

  public static String deleteLevel (String level_name)
    {
    return deleteLevel (mUserId, level_name);
    }

  //----------------------------------------------------
  // init
  //----------------------------------------------------

  public static void init ()
    {
    // Without this call the level requests send user_id=null through encodeParam.
    mUserId = Prefs.getUserId ();
    }

  CloudService ()
    {
    }

}
