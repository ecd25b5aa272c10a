/*
 * Wraps a web-mail HTTP service in static calls: sessions, folders, messages, drafts, flags,
 * bulletins, device registration and calendars. Every call first builds a URL from the server
 * settings stored by setServer. It then sends a GET with query parameters or a POST with a form or
 * JSON body through doGet or doPost. The response body is decoded with Gson into a shared result
 * type. All calls share static server, timeout, TLS and logging state, so setServer must run
 * before any request. Connection failures surface as ConnectRuntimeException, and other failures
 * mostly come back as null, false or -1.
 */
package com.belrodor.api.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belrodor.api.client.exception.ConnectRuntimeException;
import com.belrodor.api.shared.ClientSearchTerm;
import com.belrodor.api.shared.DeleteMailAutoResult;
import com.belrodor.api.shared.Draft;
import com.belrodor.api.shared.LoginResult;
import com.belrodor.api.shared.Mail;
import com.belrodor.api.shared.MailFlag;
import com.belrodor.api.shared.MailFolder;
import com.belrodor.api.shared.MailList;
import com.belrodor.api.shared.Preference;
import com.belrodor.api.shared.SendMailResult;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarInvitation;
import com.belrodor.api.shared.contact.ContactList;
import com.belrodor.api.shared.contact.MailQuota;
import com.belrodor.api.shared.servlet.GetBulletinListRequestObject;
import com.belrodor.api.shared.servlet.GetBulletinPublishInfoRequestObject;
import com.belrodor.api.shared.servlet.GetBulletinPublishInfoResponseObject;
import com.belrodor.api.shared.servlet.GetBulletinResponseObject;
import com.belrodor.api.shared.servlet.GetCalendarGroupRequestObject;
import com.belrodor.api.shared.servlet.GetCalendarGroupResponseObject;
import com.belrodor.api.shared.servlet.GetCalendarRequestObject;
import com.belrodor.api.shared.servlet.GetCalendarResponseObject;
import com.belrodor.api.shared.servlet.RegistrarRequestObject;
import com.belrodor.api.shared.servlet.RegistrarResponseObject;
import com.belrodor.api.shared.servlet.ReplyCalInviteRequestObject;
import com.belrodor.api.shared.servlet.ReplyCalInviteResponseObject;
import com.belrodor.api.shared.servlet.SaveCalendarRequestObject;
import com.belrodor.api.shared.servlet.SaveCalendarResponseObject;
import com.belrodor.api.shared.servlet.SendBulletinRequestObject;
import com.belrodor.api.shared.servlet.SendBulletinResponseObject;
import com.belrodor.api.shared.uti.SharedUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MailAPI {

    /**
     * Protocol name passed to SSLContext.getInstance when the shared TLS context is first built.
     */
    private static final String SSL_TLS = "TLS";
    /**
     * Prefix test used by createConnection; it is case-sensitive, and getURLAsBuilder always
     * writes the scheme in lower case, so its own URLs always match.
     */
    private static final String HTTPS = "https";

    private static String ip;
    private static int port;
    private static boolean secure;
    /**
     * Milliseconds, used for both the connect timeout and the read timeout of every request; only
     * the four-argument setServer changes it.
     */
    private static int timeout = 10_000;
    /**
     * Created on the first HTTPS connection and reused by all later ones.
     */
    private static SSLContext sslContext;
    /**
     * Receiver for warnings raised by the transport methods; while null, printLog drops every
     * message.
     */
    private static LogCallback logCallback;

    public enum Level {
        FATAL, ERROR, WARN, INFO, DEBUG
    }

    public interface LogCallback {
        void handleLog(Level level, String msg);
    }

    /**
     * Replaces host, port and scheme for all later calls, but leaves the current timeout as it
     * was.
     */
    public static void setServer(String ip, int port, boolean secure) {
        MailAPI.ip = ip;
        MailAPI.port = port;
        MailAPI.secure = secure;
    }

    public static void setServer(String ip, int port, boolean secure, int timeout) {
        setServer(ip, port, secure);
        MailAPI.timeout = timeout;
    }

    public static String getURL() {
        return getURLAsBuilder().toString();
    }

    /**
     * Returns a new builder on each call, so callers can append an endpoint without touching
     * shared state.
     */
    private static StringBuilder getURLAsBuilder() {
        StringBuilder url = new StringBuilder();
        url.append("http");

        if(secure)
            url.append("s");

        url.append("://")
           .append(ip)
           .append(":")
           .append(port)
           .append("/WebMailAPI/");

        return url;
    }

    private static String doGet(String reqURL) {
        return doGet(reqURL, null);
    }

    /**
     * Returns the whole body only on HTTP 200, with lines joined and no separators, so a
     * multi-line body arrives as one line; any other status returns null. ConnectException and
     * MalformedURLException must be caught before IOException, their parent type. A refused
     * connection becomes a plain ConnectRuntimeException, any other I/O error becomes one of type
     * TIMEOUT, and a bad URL or TLS setup error is only logged and returns null.
     */
    private static String doGet(String reqURL, Locale lang) {
        HttpURLConnection conn = null;
        try {
            String line;
            StringBuilder sb = new StringBuilder();
            conn = createConnection(reqURL);

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);

            // Example: Locale.TAIWAN maps to "zh_TW" and is sent as "zh-TW", while Locale.JAPAN is
            // first turned into Locale.US and sent as "en-US".
            if(lang != null)
                conn.setRequestProperty("Accept-Language", getSupportLocale(lang).toString().replace("_", "-"));

            // Asks the server to close the socket after this reply, which matches the disconnect
            // in the finally block.
            conn.setRequestProperty("connection", "close");

            // getResponseCode is what actually sends the request, so connect and read timeouts can
            // fire here as IOException.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                return sb.toString();

            }
        } catch(ConnectException ee) {
            printLog(Level.WARN, "Exception caught " + ee);
            throw new ConnectRuntimeException();
        } catch(MalformedURLException e) {
            printLog(Level.WARN, "Exception caught " + e);
        } catch(IOException e) {
            printLog(Level.WARN, "Exception caught" + e);
            throw new ConnectRuntimeException(ConnectRuntimeException.ConnectErrorType.TIMEOUT);
        } catch(KeyManagementException e) {
            printLog(Level.WARN, "Exception caught" + e);
        } catch(NoSuchAlgorithmException e) {
            printLog(Level.WARN, "Exception caught" + e);
        }
        finally{
            // Runs on every path, including the rethrows, so the connection is released even when
            // a ConnectRuntimeException leaves the method.
            if(conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Same status handling and exception mapping as doGet, but sends data as the request body;
     * data must not be null, because its bytes are taken first. The json flag picks only the
     * Content-Type, and callers must encode the body to match.
     */
    private static String doPost(String reqURL, String data, boolean json) {

        HttpURLConnection conn = null;
        try {
            String line;
            // The length is counted in UTF-8 bytes, not characters, because that is what the
            // fixed-length header must match; for example "é" is one char but two bytes.
            byte[] outData = data.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();

            conn = createConnection(reqURL);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setAllowUserInteraction(false);
            // Must be set before getOutputStream opens the connection; it also makes the stream
            // reject more or fewer bytes than outData.length.
            conn.setFixedLengthStreamingMode(outData.length);
            conn.setRequestProperty("connection", "close");
            conn.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
            // The body is fully written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            OutputStream out = conn.getOutputStream();
            out.write(outData);
            out.flush();
            out.close();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                return sb.toString();

            }
        } catch(ConnectException ee) {
            printLog(Level.WARN, "Exception caught " + ee);
            throw new ConnectRuntimeException();
        } catch(MalformedURLException e) {
            printLog(Level.WARN, "Exception caught " + e);
        } catch(IOException e) {
            printLog(Level.WARN, "Exception caught" + e);
            throw new ConnectRuntimeException(ConnectRuntimeException.ConnectErrorType.TIMEOUT);
        } catch(KeyManagementException e) {
            printLog(Level.WARN, "Exception caught" + e);
        } catch(NoSuchAlgorithmException e) {
            printLog(Level.WARN, "Exception caught" + e);
        }
        finally{
            if(conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Default form encoding, used by the endpoints that take key=value parameters.
     */
    private static String doPost(String reqURL, String data) {
        return doPost(reqURL, data, false);
    }

    /**
     * When doGet returns null, Gson gives back null, so callers get null for a non-200 reply and a
     * ConnectRuntimeException when the server cannot be reached.
     */
    public static List<String> getDomains() {
        String json = doGet(getURL() + "getDomains");
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
    }

    /**
     * Unlike most calls here, this one turns a transport failure into a LoginResult with
     * CONNECT_FAILURE, and an encoding or parse error into FAILURE. A non-200 reply still gives
     * null, because Gson decodes a null body to null.
     */
    public static LoginResult login(String user, String pw, String version) {
        try {
            // User, password and version are URL-encoded, so characters such as '&' or '=' cannot
            // split the query string.
            String encodedUser = URLEncoder.encode(user, "UTF-8");
            String encodedPw   = URLEncoder.encode(pw,   "UTF-8");
            String encodedVer  = URLEncoder.encode(version,   "UTF-8");
            String json = doGet(getURL() + "auth?user=" + encodedUser + "&password=" + encodedPw + "&version=" + encodedVer);
            return new Gson().fromJson(json, LoginResult.class);
        } catch(ConnectRuntimeException e) {
            return new LoginResult(null, LoginResult.AuthResult.CONNECT_FAILURE);
        } catch(UnsupportedEncodingException e) {
            return new LoginResult(null, LoginResult.AuthResult.FAILURE);
        } catch(JsonParseException e) {
            // the server response could not be parsed
            return new LoginResult(null, LoginResult.AuthResult.FAILURE);
        }
    }

    /**
     * The response is discarded, and a ConnectRuntimeException from doGet still reaches the
     * caller.
     */
    public static void logout(String key) {
        doGet(getURL() + "logout?key=" + key);
    }

    /**
     * Expects the server to answer with a JSON string, which is returned as is.
     * ConnectRuntimeException is not caught here and reaches the caller.
     */
    public static String modifyPw(String key, String user, String pw, String newPw, String confirmNewPw) {
        try {
            String json = doGet(getURL() + "PwVerifyServlet?key=" + URLEncoder.encode(key, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8")
                    + "&pw=" + URLEncoder.encode(pw, "UTF-8") + "&newPassword=" + URLEncoder.encode(newPw, "UTF-8")
                    + "&confirmNewPwd=" + URLEncoder.encode(confirmNewPw, "UTF-8"));
            return new Gson().fromJson(json, String.class);
        } catch(UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * When the request fails, pref is null and is still passed to Utility.replaceURL together with
     * the key.
     */
    public static Preference getPreference(String key) {
        String json = doGet(getURL() + "getPreference?key=" + key);
        Preference pref = new Gson().fromJson(json, Preference.class);
        Utility.replaceURL(pref, key);
        return pref;
    }

    public static List<MailFolder> getFolders(String key) {
        String json = doGet(getURL() + "getFolders?key=" + key);
        return new Gson().fromJson(json, new TypeToken<ArrayList<MailFolder>>(){}.getType());
    }

    public static MailList getMailList(String key, String folder, int start, int length) {
        return getMailList(key, folder, null, start, length);
    }

    /**
     * Values except key are URL-encoded here before SharedUtility.getUrlParameter joins the map
     * into the text after "?". A null term serializes through Gson as the text "null", which is
     * what the two-argument overload sends.
     */
    public static MailList getMailList(String key, String folder, ClientSearchTerm term, int start, int length) {
        Gson g = new Gson();

        HashMap<String, String> value = new HashMap<String, String>();
        value.put("key", key);

        try {
            value.put("folder", URLEncoder.encode(folder, "UTF-8"));
            value.put("search", URLEncoder.encode(g.toJson(term), "UTF-8"));
            value.put("start", String.valueOf(start));
            value.put("length", String.valueOf(length));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        String result = SharedUtility.getUrlParameter(value);
        String json = doGet(getURL() + "getMailList?" + result);
        return g.fromJson(json, MailList.class);
    }

    /**
     * Uses the name "UNREAD" as the folder, with a term that searches all folders for unread
     * messages; getStarList does the same with "STAR" and the flag criterion.
     */
    public static MailList getUnreadList(String key, int start, int length) {
        ClientSearchTerm term = new ClientSearchTerm();
        term.setSearchAll(true);
        term.setUnRead(true);

        return getMailList(key, "UNREAD", term, start, length);
    }

    public static MailList getStarList(String key, int start, int length) {
        ClientSearchTerm term = new ClientSearchTerm();
        term.setSearchAll(true);
        term.setFlag(true);

        return getMailList(key, "STAR", term, start, length);
    }

    /**
     * Boolean.TRUE.equals turns a null body (non-200 reply) or a JSON false into false; a server
     * that cannot be reached still raises ConnectRuntimeException.
     */
    public static boolean checkKey(String key) {
        String json = doGet(getURL() + "checkKey?key=" + key);
        return Boolean.TRUE.equals(new Gson().fromJson(json, Boolean.class));
    }

    /**
     * lang only sets Accept-Language through getSupportLocale; a null lang sends no such header.
     * The folder is encoded because names may contain spaces or slashes.
     */
    public static Mail getMail(String key, String folder, long uid, boolean blockImage, Locale lang) {
        String encodedFolder;
        try {
            encodedFolder = URLEncoder.encode(folder, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        String json = doGet(getURL() + "getMail?key=" + key + "&folder=" + encodedFolder + "&uid=" + uid + "&isBlockImage=" + blockImage, lang);

        Mail mail = new Gson().fromJson(json, Mail.class);
        Utility.replaceURL(mail, key);
        return mail;
    }

    /**
     * Sends no language header, so the server picks its own.
     */
    public static Mail getMail(String key, String folder, long uid, boolean blockImage){
        return getMail(key, folder, uid, blockImage, null);
    }

    public static ContactList getContactList(String key) {
        String json = doGet(getURL() + "getContactList?key=" + key);
        return new Gson().fromJson(json, ContactList.class);
    }

    public static MailQuota getMailQuota(String key) {
        String json = doGet(getURL() + "getMailQuota?key=" + key);
        return new Gson().fromJson(json, MailQuota.class);
    }

    /**
     * Returns false on an encoding error, on a non-200 reply, or when the server answers anything
     * other than true.
     */
    public static boolean deleteMail(String key, String folder, long uid, boolean permanentlyDelete) {
        String encodedFolder;
        try {
            encodedFolder = URLEncoder.encode(folder, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        String json = doGet(getURL() + "deleteMail?key=" + key + "&folder=" + encodedFolder + "&uid=" + uid + "&permanentlyDelete=" + permanentlyDelete);
        return Boolean.TRUE.equals(new Gson().fromJson(json, Boolean.class));
    }

    /**
     * Unlike deleteMail, the server chooses how to delete, and its answer comes back as a
     * DeleteMailAutoResult; encoding errors give null.
     */
    public static DeleteMailAutoResult deleteMailAuto(String key, String folder, long uid) {
        String encodedFolder;
        try {
            encodedFolder = URLEncoder.encode(folder, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        String json = doGet(getURL() + "deleteMailAuto?key=" + key + "&folder=" + encodedFolder + "&uid=" + uid);
        return new Gson().fromJson(json, DeleteMailAutoResult.class);
    }

    /**
     * Both folder names are encoded before the request, and either failing returns false without
     * contacting the server.
     */
    public static boolean moveMail(String key, String srcFolder, long uid, String destFolder) {
        String encodedSrcFolder, encodedDestFolder;
        try {
            encodedSrcFolder = URLEncoder.encode(srcFolder, "UTF-8");
            encodedDestFolder = URLEncoder.encode(destFolder, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        String json = doGet(getURL() + "moveMail?key=" + key + "&srcFolder=" + encodedSrcFolder + "&uid=" + uid + "&destFolder=" + encodedDestFolder);
        return Boolean.TRUE.equals(new Gson().fromJson(json, Boolean.class));
    }

    /**
     * The whole draft is sent as JSON, URL-encoded into one "draft" form field, and posted so that
     * large bodies do not go into the URL.
     */
    public static SendMailResult sendMail(String key, Draft draft) {
        Gson g = new Gson();

        HashMap<String, String> value = new HashMap<String, String>();
        value.put("key", key);

        try {
            value.put("draft", URLEncoder.encode(g.toJson(draft), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        String result = SharedUtility.getUrlParameter(value);
        String json = doPost(getURL() + "sendMail", result);
        return g.fromJson(json, SendMailResult.class);
    }

    /**
     * Also sends a message uid and its folder with the draft. The explicit false matches the form
     * encoding that the two-argument doPost uses.
     */
    public static SendMailResult sendMailLight(String key, Draft draft, long uid, String folder) {
        Gson g = new Gson();

        HashMap<String, String> value = new HashMap<String, String>();
        value.put("key", key);

        try {
            value.put("draft", URLEncoder.encode(g.toJson(draft), "UTF-8"));
            value.put("folder", URLEncoder.encode(folder, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        value.put("uid", String.valueOf(uid));

        String result = SharedUtility.getUrlParameter(value);
        String json = doPost(getURL() + "sendMailLight", result, false);
        return g.fromJson(json, SendMailResult.class);
    }

    /**
     * -1 is returned when encoding fails or the reply is missing; otherwise the result is the uid
     * the server reports for the saved draft.
     */
    public static long saveDraft(String key, Draft draft) {
        Gson g = new Gson();

        HashMap<String, String> value = new HashMap<String, String>();
        value.put("key", key);

        try {
            value.put("draft", URLEncoder.encode(g.toJson(draft), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
        String result = SharedUtility.getUrlParameter(value);
        String json = doPost(getURL() + "saveDraft", result);
        Long uid = g.fromJson(json, Long.class);
        return uid == null ? -1 : uid;
    }

    /**
     * Same as saveDraft, but also posts an existing uid and folder. A null reply maps to -1, so -1
     * cannot be told apart from a failure.
     */
    public static long saveDraftLight(String key, Draft draft, long uid, String folder) {
        Gson g = new Gson();

        HashMap<String, String> value = new HashMap<String, String>();
        value.put("key", key);

        try {
            value.put("draft", URLEncoder.encode(g.toJson(draft), "UTF-8"));
            value.put("folder", URLEncoder.encode(folder, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return -1;
        }

        value.put("uid", String.valueOf(uid));

        String result = SharedUtility.getUrlParameter(value);
        String json = doPost(getURL() + "saveDraftLight", result, false);
        Long newUid = g.fromJson(json, Long.class);
        return newUid == null ? -1 : newUid;
    }

    /**
     * Calls the "getDraftId" endpoint and decodes its JSON string reply.
     */
    public static String getDraft(String key) {
        String json = doGet(getURL() + "getDraftId?key=" + key);
        return new Gson().fromJson(json, String.class);
    }

    /**
     * Both flag sets are sent as URL-encoded JSON arrays, and the reply is decoded as the
     * resulting flag set. A null uid becomes the text "null", because String.valueOf is given a
     * Long object.
     */
    public static Set<MailFlag> setMailFlag(String key, String folder, Long uid, Set<MailFlag> addFlag, Set<MailFlag> removeFlag) {
        Gson g = new Gson();

        HashMap<String, String> value = new HashMap<String, String>();
        try {
            value.put("key", key);
            value.put("folder", URLEncoder.encode(folder, "UTF-8"));
            value.put("uid", String.valueOf(uid));
            value.put("addFlag", URLEncoder.encode(g.toJson(addFlag), "UTF-8"));
            value.put("removeFlag", URLEncoder.encode(g.toJson(removeFlag), "UTF-8"));
        } catch (UnsupportedEncodingException ee) {
            // ignore UnsupportedEncodingException
        }
        String result = SharedUtility.getUrlParameter(value);
        String json = doGet(getURL() + "setMailFlag?" + result);
        return g.fromJson(json, new TypeToken<Set<MailFlag>>(){}.getType());
    }

    /**
     * get bulletin list
     * @param key auth key
     * @return GetBulletinResponseObject
     */
    public static GetBulletinResponseObject getBulletinList(String key){
        // Defaults to leaving out both expired and already-seen bulletins.
        return getBulletinList(key, true, true);
    }

    /**
     * get bulletin list
     * @param key auth key
     * @param excludeExpired exclude expired bulletin
     * @param excludeSeen exclude seen bulletin
     * @return GetBulletinResponseObject
     */
    public static GetBulletinResponseObject getBulletinList(String key, boolean excludeExpired, boolean excludeSeen){

        GetBulletinListRequestObject request;
        Gson gson = new Gson();
        String response;

        request = new GetBulletinListRequestObject.Builder(key)
                .setExcludeExpired(excludeExpired)
                .setExcludeSeen(excludeSeen)
                .build();

        // The request object is posted as a JSON body rather than query parameters; a null or
        // empty reply yields null instead of being handed to Gson.
        response = doPost(getURLAsBuilder().append("getBulletinList").toString(), gson.toJson(request), true);
        
        if(response != null && response.length() > 0){
            return gson.fromJson(response, GetBulletinResponseObject.class);
        }
        
        return null;

    }

    /**
     * get bulletin list
     * @param key auth key
     * @param history get history bulletin
     * @param start start
     * @param length get length
     * @return GetBulletinResponseObject
     */
    public static GetBulletinResponseObject getBulletinList(String key, boolean history, int start, int length){

        GetBulletinListRequestObject request;
        Gson gson = new Gson();
        String response;

        // Paged variant: history selects history bulletins, and start and length are passed to the
        // server unchanged.
        request = new GetBulletinListRequestObject.Builder(key, false)
                .setHistory(history)
                .setStart(start)
                .setLength(length)
                .build();

        response = doPost(getURLAsBuilder().append("getBulletinList").toString(), gson.toJson(request), true);

        if(response != null && response.length() > 0){
            return gson.fromJson(response, GetBulletinResponseObject.class);
        }

        return null;

    }

    /**
     * set bulletin read
     * @param key auth key
     * @param bulletinId bulletin id
     */
    public static void setBulletinRead(String key, int bulletinId){
        // Both values are sent without URL encoding; the id is numeric.
        HashMap<String, String> value = new HashMap<String, String>();
        value.put("key", key);
        value.put("id", String.valueOf(bulletinId));
        String result = SharedUtility.getUrlParameter(value);

        doGet(getURL() + "setBulletinRead?" + result);
    }

    /**
     * send bulletin
     * @param key auth key
     * @param bulletin bulletin
     * @return SendBulletinResponseObject
     */
    public static SendBulletinResponseObject sendBulletin(String key, Bulletin bulletin){

        SendBulletinRequestObject obj;
        // The same Gson, with this date pattern, both writes the bulletin's date fields and parses
        // the reply. Reply dates must follow the pattern: abbreviated month, day, year, then
        // 12-hour time with an AM/PM marker.
        Gson gson = new GsonBuilder().setDateFormat("MMM d, yyyy hh:mm:ss aaa").create();
        String response;

        obj = new SendBulletinRequestObject.Builder(key, bulletin).build();
        response = doPost(getURLAsBuilder().append("sendBulletin").toString(), gson.toJson(obj), true);

        if(response != null && response.length() > 0){
            return gson.fromJson(response, SendBulletinResponseObject.class);
        }

        return null;
    }

    /**
     * get bulletin info
     * @param key auth key
     * @return GetBulletinPublishInfoResponseObject
     */
    public static GetBulletinPublishInfoResponseObject getBulletinInfo(String key){

        GetBulletinPublishInfoRequestObject obj;
        Gson gson = new Gson();
        String response;

        // Only the key is sent; the reply describes publishing information for that session.
        obj = new GetBulletinPublishInfoRequestObject.Builder(key).build();
        response = doPost(getURLAsBuilder().append("getBulletinPublishInfo").toString(), gson.toJson(obj), true);
        
        if(response != null && response.length() > 0){
            return gson.fromJson(response, GetBulletinPublishInfoResponseObject.class);
        }
        
        return null;
    }

    /**
     * 註冊行動裝置
     * @param key auth key
     * @param deviceId device Id (device token)
     * @return RegistrarResponseObject
     */
    public static RegistrarResponseObject registerMobile(String key, String deviceId){
        Gson g = new Gson();
        RegistrarRequestObject obj;
        String response;

        // registerMobile and unregisterMobile post to the same endpoint; the boolean given here,
        // true for register and false for unregister, is the only difference.
        obj = new RegistrarRequestObject(key, deviceId, true);

        response = doPost(getURLAsBuilder().append("registrar.service").toString(), g.toJson(obj), true);

        if(response != null && response.length() > 0){
            return g.fromJson(response, RegistrarResponseObject.class);
        }

        return null;
    }

    /**
     * 解除註冊行動裝置
     * @param key auth key
     * @param deviceId device Id (device token)
     * @return RegistrarResponseObject
     */
    public static RegistrarResponseObject unregisterMobile(String key, String deviceId){
        Gson g = new Gson();
        RegistrarRequestObject obj;
        String response;

        obj = new RegistrarRequestObject(key, deviceId, false);

        response = doPost(getURLAsBuilder().append("registrar.service").toString(), g.toJson(obj), true);

        if(response != null && response.length() > 0){
            return g.fromJson(response, RegistrarResponseObject.class);
        }

        return null;
    }

    /**
     * reply calendar invite
     * @param key auth key
     * @param invitationId invite id
     * @param stat reply stat
     * @return ReplyCalInviteResponseObject
     */
    public static ReplyCalInviteResponseObject replyCalendarInvite(String key, String invitationId, CalendarData.ReplyStat stat){
        Gson g = new Gson();
        ReplyCalInviteRequestObject obj;
        String response;

        // The reply status value from CalendarData is serialized into the JSON body as is.
        obj = new ReplyCalInviteRequestObject(key, invitationId, stat);

        response = doPost(getURLAsBuilder().append("replyCalInvite.service").toString(), g.toJson(obj), true);

        if(response != null && response.length() > 0){
            return g.fromJson(response, ReplyCalInviteResponseObject.class);
        }

        return null;
    }

    /**
     * get calendar group
     * @param key auth key
     * @return GetCalendarGroupResponseObject
     */
    public static GetCalendarGroupResponseObject getCalendarGroup(String key){
        Gson g = new Gson();
        GetCalendarGroupRequestObject obj;
        String response;

        // Fetches the calendar groups, whose simple info can then be passed to getCalendars.
        obj = new GetCalendarGroupRequestObject.Builder(key).build();

        response = doPost(getURLAsBuilder().append("getCalendarGroup").toString(), g.toJson(obj), true);

        if(response != null && response.length() > 0){
            return g.fromJson(response, GetCalendarGroupResponseObject.class);
        }

        return null;
    }

    /**
     * get calendar list
     * @param key auth key
     * @param calendarList calendar list
     * @param start calendar start time
     * @param end calendar end time
     * @return GetCalendarResponseObject
     */
    public static GetCalendarResponseObject getCalendars(String key, List<GetCalendarRequestObject.CalendarGroupSimpleInfo> calendarList, long start, long end){
        Gson g = new Gson();
        GetCalendarRequestObject obj;
        String response;

        // start and end are passed as given, with no check that start precedes end.
        obj = new GetCalendarRequestObject.Builder(key)
                .setCalendarList(calendarList)
                .setStart(start)
                .setEnd(end)
                .build();

        response = doPost(getURLAsBuilder().append("getCalendar").toString(), g.toJson(obj), true);

        if(response != null && response.length() > 0){
            return g.fromJson(response, GetCalendarResponseObject.class);
        }

        return null;
    }

    /**
     * save calendar
     * @param key auth key
     * @param calendarData calendar data
     * @param invitationMap invitation map
     * @return SaveCalendarResponseObject
     */
    public static SaveCalendarResponseObject saveCalendar(String key, CalendarData calendarData, HashMap<String, CalendarInvitation> invitationMap){
        Gson g = new Gson();
        SaveCalendarRequestObject obj;
        String response;

        // The calendar data and any invitations keyed by string go in one JSON body; a null map is
        // serialized as Gson serializes null fields.
        obj = new SaveCalendarRequestObject.Builder(key)
                .setCalendarData(calendarData)
                .setInvitationMap(invitationMap)
                .build();

        response = doPost(getURLAsBuilder().append("saveCalendar").toString(), g.toJson(obj), true);

        if(response != null && response.length() > 0){
            return g.fromJson(response, SaveCalendarResponseObject.class);
        }

        return null;
    }

    /**
     * Lazily builds one TLS context. Null key and trust managers make the JSSE defaults apply, so
     * server certificates are checked against the platform trust store.
     */
    public static SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {

        if(sslContext == null) {
            sslContext = SSLContext.getInstance(SSL_TLS);
            sslContext.init(null, null, new SecureRandom());
        }

        return sslContext.getSocketFactory();
    }

    /**
     * openConnection does not connect yet, so callers can still set methods, timeouts and headers.
     * For an "https" address the returned object is the HTTPS subtype, with the shared TLS socket
     * factory installed.
     */
    public static HttpURLConnection createConnection(final String address) throws NoSuchAlgorithmException, IOException, KeyManagementException {
        URL url = new URL(address);
        if(address == null) return null;

        if(address.startsWith(HTTPS)) { // HTTPS
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setSSLSocketFactory(MailAPI.getSSLSocketFactory());
            return httpsConn;
        } else { // HTTP
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * Passing null turns logging off again; only one listener is kept, and each call replaces the
     * previous one.
     */
    public static void setLogCallbackListener(LogCallback callback) {
        logCallback = callback;
    }

    private static void printLog(Level l, final String msg) {
        if(logCallback != null) {
            logCallback.handleLog(l, msg);
        }
    }

    /**
     * Only exact matches for Locale.PRC, Locale.TAIWAN and Locale.CHINESE pass through, and every
     * other locale becomes Locale.US. Because Locale.equals compares all fields, "zh_HK" also maps
     * to US.
     */
    private static Locale getSupportLocale(Locale locale) {
        if(locale == null) {
            return Locale.US;
        }

        if(!Locale.PRC.equals(locale) && !Locale.TAIWAN.equals(locale) && !Locale.CHINESE.equals(locale)) {
            return Locale.US;
        }
        return locale;
    }
}
