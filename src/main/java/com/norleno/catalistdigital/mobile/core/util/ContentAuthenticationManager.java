/*
 * Talks to a content server to sign media requests and to fetch a book's playlist. getSKey posts a
 * session id, receives a server date and a secret key, and returns a Base64 HMAC of the media path
 * plus that date. It also stores the date in a field that buildURL later reads, so getSKey must
 * succeed on the same instance before buildURL is called. getPlaylist works on its own: it
 * requests the playlist and turns the numbered entries into chapter objects. sStringToHMACMD5 is
 * the hex HMAC helper that getSKey uses.
 */
package com.norleno.catalistdigital.mobile.core.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.model.CatalistContentChapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentAuthenticationManager {

    /**
     * Because this flag is the compile-time constant true, ENCRYPTION_LOCATION always resolves to
     * SERVER_ENCRYPTION, "1".
     */
    public static final boolean SERVER_SIDE_ENCRYPTION = true;
    public static final String SERVER_ENCRYPTION = "1";
    public static final String CLIENT_ENCRYPTION = "0";
    
    
    public static final String ENCRYPTION_LOCATION = SERVER_SIDE_ENCRYPTION? SERVER_ENCRYPTION : CLIENT_ENCRYPTION;
    /**
     * Context with which this manager is being initialized
     */
    private Context context;

    /**
     * HTTP Client with which to make requests
     */
    private HttpClient httpClient;

    /**
     * Prefix of every request URL; getSKey also strips it from the URL being signed.
     */
    private String baseUrl;
    private String build;

    /**
     * Set by getSKey from the server's current_date field and read by buildURL; it stays null
     * until getSKey reaches that value.
     */
    private String currentDate;
    /**
     * chapterJson, playlistJson and hasMoreChapters are scratch state that each getPlaylist call
     * overwrites.
     */
    private JSONObject chapterJson;
    private JSONObject playlistJson;

    private boolean hasMoreChapters;

    /**
     * Leaves every field null, and both request methods dereference httpClient and baseUrl.
     */
    public ContentAuthenticationManager() {
        super();
    }

    public ContentAuthenticationManager(Context context, HttpClient httpClient, String baseUrl,
            String build) {
        super();
        this.context = context;
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.build = build;
    }

    /**
     * Returns null when the status is not 200, or when a protocol, I/O or JSON error is caught and
     * logged.
     */
    public String getSKey(String sid, String urlString) {

        HttpPost httpPost = new HttpPost(baseUrl + "/skey");

        String encoded = null;

        InputStream inputStream;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("sid", sid));
            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(httpPost);

            String json = null;
            String key = null;
            if (response.getStatusLine().getStatusCode() == 200) {

                inputStream = response.getEntity().getContent();

                // Only the first line of the body is read, so the JSON must arrive on a single
                // line.
                json = (new BufferedReader(new InputStreamReader(inputStream))).readLine();

                JSONObject jsonObject = new JSONObject(json);

                JSONArray names = null;

                names = jsonObject.names();

                // toJSONArray(names) returns values in the same order as names, so index i refers
                // to the same key in both arrays; keys other than current_date and skey are
                // ignored.
                JSONArray values = jsonObject.toJSONArray(names);

                for (int i = 0; i < values.length(); i++) {
                    if (names.getString(i).equals("current_date")) {
                        currentDate = values.getString(i);
                    } else if (names.getString(i).equals("skey")) {
                        key = values.getString(i);
                    }
                }

                // Example: with baseUrl "B" and urlString "B/media/7", the signed message is
                // "/media/7" followed by currentDate.
                String cleanUrlString = urlString.replace(baseUrl, "");
                cleanUrlString += currentDate;

                String hashed = sStringToHMACMD5(cleanUrlString, key);

                // The 40-character hex digest is Base64-encoded as text bytes, which gives 56
                // characters; NO_WRAP keeps the result free of line breaks.
                encoded = new String(Base64.encodeToString(hashed.getBytes(), Base64.NO_WRAP));

                inputStream.close();

            } else {
                encoded = null;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e("ContentAuthenticationManager", "ClientProtocolException " + e.getMessage());
        } catch (IOException e) {
            Log.e("ContentAuthenticationManager", "IO  e: " + e.toString() );
            Log.e("ContentAuthenticationManager", "IOException " + e.getMessage());
        } catch (JSONException e) {
            Log.e("ContentAuthenticationManager", "JSON e: " + e.toString() );
            Log.e("ContentAuthenticationManager", "JSONException " + e.getMessage());
        }
        
        return encoded;

    }

    /**
     * Fetch the playlist JSON content from the server and return a list of chapters whose media urls
     * are used to download sections of the book.
     * 
     * @param licenseId
     * @param sid
     * @param encryptionType
     * @return
     */
    @SneakyThrows
    public List<CatalistContentChapter> getPlaylist(String licenseId, String sid, String encryptionType) throws CatalistException {

        // Values are inserted without URL encoding, and the chunk size is fixed at 20480.
        HttpGet httpGet = new HttpGet(baseUrl + "/playlist/" + licenseId + "?sid=" + sid + "&build="
                + build + "&encryption="+encryptionType+"&chunkSize=20480");

        try {

            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status other than 200 becomes a CatalistException carrying the status code and
            // reason phrase; none of the catch blocks below handles it, so it propagates
            // unchanged.
            if (statusCode != HttpStatus.SC_OK) {
                Log.e("ContentAuthenticationManager", "Got status code: " + statusCode);
                
                CatalistException ex = new CatalistException("Status " + statusCode + " - " + statusLine.getReasonPhrase());
                throw ex;
            }

            InputStream inputStream = response.getEntity().getContent();

            String json = null;

            // Like getSKey, this reads only the first line of the body.
            json = (new BufferedReader(new InputStreamReader(inputStream))).readLine();

            playlistJson = new JSONObject(json);

            // Entries are keyed "0", "1", "2" and so on, and the loop stops at the first missing
            // index; with keys 0, 1 and 3, only two chapters are returned.
            int i = 0;
            hasMoreChapters = true;

            List<CatalistContentChapter> playlistChapters = new ArrayList<CatalistContentChapter>();

            while (hasMoreChapters) {
                if (playlistJson.has(Integer.toString(i))) {
                    // Reading the entry with getString and parsing it again accepts either a
                    // nested object or a JSON string.
                    chapterJson = new JSONObject(playlistJson.getString(Integer.toString(i)));

                    CatalistContentChapter chapter = new CatalistContentChapter();

                    // A missing path, partNumber, chapterNumber or key raises JSONException, which
                    // is reported below with the same network message as I/O failures.
                    chapter.mediaUrl = chapterJson.getString("path");
                    
                    chapter.partNumber = chapterJson.getString("partNumber");
                    chapter.chapterNumber = chapterJson.getString("chapterNumber");
                    chapter.key = chapterJson.getString("key");

                    playlistChapters.add(chapter);
                    i++;
                } else {
                    hasMoreChapters = false;
                }
            }
            inputStream.close();
            return playlistChapters;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new CatalistException(
                    "Error occurred while attempting to download audio. Please check network connection");
        } catch (IOException e) {
            e.printStackTrace();
            throw new CatalistException(
                    "Error occurred while attempting to download audio. Please check network connection");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new CatalistException(
                    "Error occurred while attempting to download audio. Please check network connection");
        }
    }

    /**
     * Computes an HMAC-SHA1 of message, keyed by stringKey, with both taken as ASCII bytes. It
     * returns lowercase hex, or null if encoding, key or algorithm setup fails.
     */
    public static String sStringToHMACMD5(String message, String stringKey) {

        String sEncodedString = null;
        try {

            SecretKey key = new SecretKeySpec((stringKey).getBytes("ASCII"), "HmacSHA1");
            Mac hmac = Mac.getInstance("HmacSHA1");

            hmac.init(key);
            byte[] ess = hmac.doFinal(message.getBytes("ASCII"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < ess.length; i++) {
                // Masking with 0xFF maps the signed byte onto 0 to 255, so byte -1 gives "ff"
                // rather than "ffffffff". Byte 0x0A gives "a", which is padded to "0a" below, so
                // every byte yields two characters and the 20-byte digest yields 40.
                String hex = Integer.toHexString(0xFF & ess[i]);
                if (hex.length() == 1) {
                    // could use a for loop, but we're only dealing with a single byte
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            sEncodedString = hexString.toString();

        } catch (UnsupportedEncodingException e) {
            Log.e("ContentAuthenticationManager", "Exception [" + e.getMessage() + "]", e);
        } catch (InvalidKeyException e) {
            Log.e("ContentAuthenticationManager", "Exception [" + e.getMessage() + "]", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("ContentAuthenticationManager", "Exception [" + e.getMessage() + "]", e);
        }
        return sEncodedString;

    }

    /**
     * Append the authentication query to a media URL
     * 
     * @param finalUrl
     *            Media URL the query is appended to
     * @param integrity
     *            Value sent as the user parameter
     * @param signature
     *            Signature of the request
     * @param sessionId
     *            Session id sent as the sid parameter
     * @param encryption
     *            Encryption location
     * @return URL with the query appended
     * @throws UnsupportedEncodingException
     */
    public String buildURL(String finalUrl, String integrity, String signature,
            String sessionId, String encryption) throws UnsupportedEncodingException {

        // user and date are URL-encoded but signature, sessionId and encryption are inserted as
        // given; currentDate must have been set by getSKey, because URLEncoder.encode throws
        // NullPointerException on null.
        String query = "?user=" + URLEncoder.encode(integrity, "UTF-8") + "&signature=" + signature + "&date="
                + URLEncoder.encode(currentDate, "UTF-8") + "&sid=" + sessionId+"&encryption="+encryption;
        return finalUrl + query;
    }

}
