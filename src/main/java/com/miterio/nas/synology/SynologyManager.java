/*
 * Wraps the Synology DSM web API under /webapi/ for one NAS. Each instance holds the host, port,
 * credentials and scheme, plus a session id that login stores and that later requests send as a
 * cookie. Most calls build a GET URL, open it through getConnection and connect, then pass the
 * reply to check, which logs in once and repeats the same URL if the reply reports failure. Upload
 * instead posts a hand-built multipart body, and download streams raw bytes into the caller's
 * stream. Static helpers keep a JSON object of saved NAS entries keyed by name in shared
 * preferences, encrypted with the app's master key and stored as hex.
 */
package com.miterio.nas.synology;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.miterio.guardkeyapp.DataCipher;
import com.miterio.guardkeyapp.KeyManager;
import com.miterio.guardkeyapp.R;
import com.miterio.nas.stream.StreamController;
import com.miterio.nas.stream.StreamMessage;
import com.miterio.utils.EasyX509TrustManager;
import com.miterio.utils.HexUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SynologyManager {

    private static String TAG = "miterio";

    /**
     * Keys of the login JSON, written by createLoginJson and read back by the JSONObject
     * constructor.
     */
    private static String TAG_IP = "IP", TAG_PORT = "PORT", TAG_ACCOUNT= "ACCOUNT"
            , TAG_PASSWORD = "PASSWORD", TAG_TYPE = "TYPE", TAG_SESSION = "SESSION";

    /**
     * Scheme codes. The constructors build an https URL for any value other than TYPE_HTTP, while
     * openConnection installs TLS settings only for exactly TYPE_HTTPS.
     */
    public static int TYPE_HTTP = 0, TYPE_HTTPS = 1;

    /**
     * Host check installed on https connections: it returns true for any non-null hostname and
     * session, without comparing the two.
     */
    private class MyHostnameVerifier implements HostnameVerifier{
        @Override
        public boolean verify( String hostname, SSLSession session ){
            boolean res = false;
            if ( hostname != null && session != null ){
                res = true;
            }
            return res;
        }
    }

    /**
     * Timeouts in milliseconds: 10 s to read and 15 s to connect.
     */
    private static int READ_TIMEOUT = 10000, CONNECT_TIMEOUT = 15000;

    /**
     * ERROR is a reply prefix that check returns as it is, without parsing it as JSON.
     */
    public static String ERROR = "ERROR:", HTTP_ERROR = "http error";

    /**
     * Both constructors replace these defaults. mURL ends in /webapi/, so API files such as
     * auth.cgi are appended directly. mSessionID stays null until a login succeeds.
     */
    private String mIP = "192.168.0.113", mPORT = "5000", mURL = "//192.168.0.113:5000/",
            mAccount = "", mPassword = "", mSessionID = null;
    private int mType = TYPE_HTTP;
    /**
     * Connection of the latest request, kept so that query and login can disconnect it after
     * connect returns. Every request overwrites it, so calls from several threads at once would
     * share it.
     */
    private HttpURLConnection mConnection = null;

    public SynologyManager(String ip, String port, String account, String pwd, int type){
        mIP = ip;
        mPORT = port;
        mAccount = account;
        mPassword = pwd;
        mType = type;
        if ( mType == TYPE_HTTP ){
            mURL = "http://" + mIP + ":" + mPORT + "/webapi/";
        }else{
            mURL = "https://" + mIP + ":" + mPORT + "/webapi/";
        }
    }

    /**
     * Reads the keys that createLoginJson writes; getString and getInt throw JSONException if any
     * key is missing. No session id is restored, so a login must happen before session-bound
     * calls.
     */
    public SynologyManager(JSONObject jsonObject) throws JSONException {
        mIP = jsonObject.getString(TAG_IP);
        mPORT = jsonObject.getString(TAG_PORT);
        mAccount = jsonObject.getString(TAG_ACCOUNT);
        mPassword = jsonObject.getString(TAG_PASSWORD);
        mType = jsonObject.getInt(TAG_TYPE);

        if ( mType == TYPE_HTTP ){
            mURL = "http://" + mIP + ":" + mPORT + "/webapi/";
        }else{
            mURL = "https://" + mIP + ":" + mPORT + "/webapi/";
        }
    }

    /**
     * Encrypts data with the master key through DataCipher AES, hex-encodes the result and stores
     * it under the R.string.synology preference key, replacing the whole previous value. Any
     * failure is printed and swallowed, so the caller cannot tell whether the data was stored.
     */
    public static void saveData(Context context, String data) {

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            String pref = context.getString(R.string.synology);

            // 取來加密
            byte[] key = KeyManager.getMasterKey(context);
            byte[] dataByte = data.getBytes();

            DataCipher keyCipher = new DataCipher(key);

            byte[] encryptedData = keyCipher.aesCipher(Cipher.ENCRYPT_MODE, key, dataByte);
            String encStr = HexUtils.byteArr2HexStr(encryptedData);

            editor.putString(context.getString(R.string.synology), encStr);

            // commit writes synchronously before returning, unlike apply.
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reverses saveData: hex-decodes the stored value, AES-decrypts it with the master key and
     * turns it into a string. Returns null when nothing is stored, when the value is empty, or
     * when any step throws.
     */
    public static String getData(Context context) {

        String jsonString = null;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            String synologyPref = context.getString(R.string.synology);

            jsonString = sharedPref.getString(synologyPref, null);

            if ( jsonString == null || jsonString.isEmpty() ) {
                return null;
            }

            byte[] key = KeyManager.getMasterKey(context);
            byte[] encArr = HexUtils.hexStrToBytes(jsonString);
            DataCipher keyCipher = new DataCipher(key);
            byte[] decArr = keyCipher.aesCipher(Cipher.DECRYPT_MODE, key, encArr);
            jsonString = HexUtils.bytesToString(decArr);
        }catch(Exception e){
            e.printStackTrace();
            jsonString = null;
        }

        return jsonString;
    }

    /**
     * Reads, modifies and writes back the whole stored object, dropping the key nasName. Returns
     * true also when nothing is stored or the key is absent; it returns false only when the stored
     * text is not a JSON object.
     */
    public static boolean remove(Context context, String nasName) {
        boolean res = true;

        String jsonString = getData(context);
        if ( jsonString != null ) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                jsonObject.remove(nasName);

                saveData(context, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                res = false;
            }
        }

        return res;
    }

    /**
     * True only when the stored data decrypts to a JSON object that contains nasName; a parse
     * failure gives false.
     */
    public static boolean has(Context context, String nasName) {
        String jsonString = getData(context);
        boolean res = false;

        if ( jsonString != null ) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                res = jsonObject.has(nasName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    // Opens a NAS connection; over https it takes the NAS's own certificate, on this connection only
    private HttpURLConnection openConnection(URL url)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if ( mType == TYPE_HTTPS ){
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null,  new TrustManager[]{new EasyX509TrustManager(null)}, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier());
        }
        return conn;
    }

    /**
     * Prepares a GET connection with timeouts and, once logged in, the id cookie. Nothing is sent
     * on the network until connect() is called. Returns null if the URL cannot be parsed or the
     * connection cannot be opened; every exception is printed, not rethrown.
     */
    private HttpURLConnection getConnection(String strUrl){

        HttpURLConnection conn = null;

        try{

            URL url = new URL(strUrl);
            // Quote what the query holds raw (quotes, brackets), as Android's HTTP stack does,
            // leaving the escapes of the encoded values as they are
            url = new URL(new URI(url.getProtocol(), null, url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), null).toASCIIString().replace("%25", "%"));
            conn = openConnection(url);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            // The cookie carries the sid that login read from its reply.
            if ( mSessionID != null ){
                conn.addRequestProperty("Cookie", "id=" + mSessionID);
            }

            conn.setRequestMethod("GET");
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Sends the request and reads the whole reply through StreamController. Returns the body when
     * the stream reports success, or a "STATE:... MESSAGE:..." string when it reports failure.
     * Returns null if no connection could be built, an IOException occurs, or the thread was
     * interrupted. After a successful read the connection is left in mConnection for the caller to
     * disconnect.
     */
    private String connect(String url){
        mConnection = getConnection(url);
        if ( mConnection == null ) return null;

        try{
            mConnection.connect();
            // Thread.interrupted clears the interrupt flag as it checks it; the resulting
            // exception is only printed, and null is returned.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            StreamController streamController = new StreamController(mConnection);
            StreamMessage streamMsg = streamController.getStream();
            if ( !streamMsg.getSuccess() ){
                mConnection.disconnect();
                // This text does not start with ERROR, so check tries to parse it as JSON, fails
                // and returns null.
                return "STATE:" + streamMsg.getState() + " MESSAGE:" + streamMsg.getMessage();
            }

            return streamMsg.getMessage();
        }catch(IOException e){
            e.printStackTrace();
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks SYNO.API.Info for all APIs. The reply does not go through check, so a failure triggers
     * no re-login.
     */
    public String query(){
        String url = mURL + "query.cgi?api=SYNO.API.Info&version=1&method=query&query=all";
        String res = connect(url);
        if ( mConnection != null ){ mConnection.disconnect(); }
        return res;
    }

    /**
     * Logs in through SYNO.API.Auth version 3 for a FileStation session in cookie format. On
     * success it stores data.sid in mSessionID. Returns the raw reply, including a reply with
     * success false, or null when the request fails or the reply is not the expected JSON.
     */
    public String login(){

        String res = null, url = mURL
                + "auth.cgi?api=SYNO.API.Auth&version=3&method=login&account=" + Uri.encode(mAccount)
                + "&passwd=" + Uri.encode(mPassword)
                + "&session=FileStation&format=cookie";
        res = connect(url);

        if ( res == null ) return null;

        try{
            // The inner try sits inside try/finally so that the connection is disconnected even on
            // the early return of a failure reply.
            try{
                JSONObject jsonObj = new JSONObject(res);

                boolean success = jsonObj.getBoolean("success");
                if ( !success ){
                    return res;
                }

                JSONObject jsonData = jsonObj.getJSONObject("data");
                mSessionID = jsonData.getString("sid");

            }catch(JSONException e){
                e.printStackTrace();
                res = null;
            }
        }finally{
            if ( mConnection != null ){ mConnection.disconnect(); }
        }
        return res;
    }

    /**
     * Builds the object that the JSONObject constructor reads. The password is kept in it as
     * given.
     */
    public static JSONObject createLoginJson(String ip, String port,
                                             String account, String password, int type) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TAG_IP, ip);
        jsonObject.put(TAG_PORT, port);
        jsonObject.put(TAG_ACCOUNT, account);
        jsonObject.put(TAG_PASSWORD, password);
        jsonObject.put(TAG_TYPE, type);

        return jsonObject;
    }

    /**
     * Handles the reply of a request and retries once after a re-login. A null reply stays null,
     * and a reply starting with ERROR is returned unchanged. A reply with success true is returned
     * as it is. Any other JSON reply triggers login() and a second connect to url, whose reply is
     * returned without being checked. Text that is not JSON, such as the STATE: strings from
     * connect, becomes null.
     */
    public String check(String res, String url){

        if ( res == null ){
            return null;
        }else if ( !res.startsWith(SynologyManager.ERROR) ) {
            try{
                JSONObject jsonObj = new JSONObject(res);
                boolean success = jsonObj.getBoolean("success");
                if ( success ) {
                    return res;
                } else {
                    // try to login
                    login();
                    res = connect(url);
                }
            }catch (JSONException e){
                e.printStackTrace();
                res = null;
            }
        }

        return res;
    }

    /**
     * Lists the shared folders through SYNO.FileStation.List version 1.
     */
    public String list(){
        String url = mURL + "entry.cgi?api=SYNO.FileStation.List&version=1&method=list_share";
        String res = connect(url);

        return check(res, url);
    }

    public String listDir(String path){
        // additional asks for extra fields on each entry. The JSON array is written raw here and
        // quoted later by getConnection.
        String url = mURL + "entry.cgi?api=SYNO.FileStation.List&version=2&method=list"
                        + "&additional=[\"real_path\",\"size\",\"owner\",\"time\",\"perm\",\"mount_point_type\",\"type\"]"
                        + "&folder_path=" + Uri.encode(path);
        String res = connect(url);

        return check(res, url);
    }

    public String createFolder(String path, String name){

        // Drops empty path segments: "home//docs/" becomes "/home/docs", and "" or "/" becomes "".
        String[] pathArr = path.split("/");
        String s = "";
        for (int i = 0; i < pathArr.length; i++) {
            String temp = pathArr[i];
            if ( temp != null && !temp.equals("") && !temp.isEmpty()){
                s = s + "/" + temp;
            }
        }

        String url = mURL + "entry.cgi?api=SYNO.FileStation.CreateFolder&version=2&method=create"
                + "&folder_path=" + Uri.encode(s)
                + "&name=" + Uri.encode(name);

        String res = connect(url);

        return check(res, url);
    }

    public String seach(){
        String url = mURL + "";
        String res = connect(url);

        return check(res, url);
    }

    public String download(String path, OutputStream os) throws IOException
    {

        // The path is sent as a one-element JSON array, ["..."].
        String url = mURL + "entry.cgi?api=SYNO.FileStation.Download&version=2&method=download"
                + "&path=[\"" + Uri.encode(path) + "\"]&mode=download";

        // Unlike the GET helpers, this request does not go through check, so there is no re-login.
        mConnection = getConnection(url);
        if ( mConnection == null ) throw new IOException();
        mConnection.connect();

        // getErrorStream is non-null only when the server answered with an error status and sent a
        // body; in that case an IOException with no message is thrown.
        InputStream error = mConnection.getErrorStream();
        if (error != null ) {
            mConnection.disconnect();
            throw new IOException();
        }

        BufferedInputStream rd = new BufferedInputStream(mConnection.getInputStream());
        byte[] tmp = new byte[1024];
        try{
            // Copies the body into os in chunks of up to 1024 bytes and leaves os open for the
            // caller.
            for ( int len = 0; ( len = rd.read(tmp)) != -1; ){
                os.write(tmp, 0, len);
            }
        }finally{
            rd.close();
        }

        return "";
    }

    /**
     * Sends one file as a multipart/form-data POST to entry.cgi, with the fields api, version,
     * method, path, create_parents and file. Returns the success flag of the JSON reply, or false
     * on any exception. The connection is disconnected in every case once it has been opened.
     */
    public boolean upload(String path, File file, String name){

        HttpURLConnection conn = null;

        String boundary = "AaB03x";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        int maxBufferSize = 1024 * 1024;
        String requestTailer = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
        String requestHeader = twoHyphens + boundary + lineEnd
                                + "content-disposition: form-data; name="
                                + "\"api\"" + lineEnd + lineEnd
                                + "SYNO.FileStation.Upload" + lineEnd
                                + twoHyphens + boundary + lineEnd
                                + "content-disposition: form-data; name="
                                + "\"version\"" + lineEnd + lineEnd
                                + "2" + lineEnd
                                + twoHyphens + boundary + lineEnd
                                + "content-disposition: form-data; name="
                                + "\"method\"" + lineEnd + lineEnd
                                + "upload" + lineEnd
                                + twoHyphens + boundary + lineEnd
                                + "content-disposition: form-data; name="
                                + "\"path\"" + lineEnd + lineEnd
                                + path + lineEnd
                                + twoHyphens + boundary + lineEnd
                                + "content-disposition: form-data; name="
                                + "\"create_parents\"" + lineEnd + lineEnd
                                + "true" + lineEnd
                                + twoHyphens + boundary + lineEnd
                                + "content-disposition: form-data; name="
                                + "\"file\"; filename=\"" + name + "\"" + lineEnd
                                + "Content-Type: application/octet-stream" + lineEnd
                                + lineEnd;
        try {

            URL url = new URL(mURL + "entry.cgi");
            conn = openConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            if ( mSessionID != null ){
                conn.addRequestProperty("Cookie", "id=" + mSessionID);
            }

            // Body length = header bytes + file size + tailer. The tailer "\r\n--AaB03x--\r\n" is
            // 2+2+6+2+2 = 14 characters.
            conn.setRequestProperty("Content-Length",
                    String.valueOf(requestHeader.getBytes().length + file.length() + requestTailer.length()));
            conn.setRequestProperty("Content-type", "multipart/form-data, boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(requestHeader.getBytes());

            // Start content wrapper:
            int bytesAvailable;
            int bufferSize;
            byte[] buffer;

            FileInputStream fileInputStream = new FileInputStream(file);
            bytesAvailable = fileInputStream.available();
            // Each chunk is sized by available() and capped at 1 MB.
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            fileInputStream.close();

            // These two writes together produce exactly requestTailer, so the body matches the
            // Content-Length declared earlier.
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();
            System.out.println("Response Code : " + responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            String str = "", msg = "";
            str = in.readLine();
            while ( str != null && str != "" ) {
                msg += str;
                str = in.readLine();
            }
            in.close();

            System.out.println(msg.toString());
            // The reply lines are joined without separators before the JSON is parsed.
            return new JSONObject(msg).getBoolean("success");
        }catch ( Exception e){
            e.printStackTrace();
        }finally {
            if ( conn != null ){
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Both path and newName are sent URL-encoded as plain values, not as a JSON array.
     */
    public String rename(String path, String newName){
        String url = mURL + "entry.cgi?api=SYNO.FileStation.Rename&version=2&method=rename"
                + "&path=" + Uri.encode(path)
                +"&name=" + Uri.encode(newName);
        String res = connect(url);

        return check(res, url);
    }

    public void info(){

    }

    /**
     * Starts a SYNO.FileStation.DirSize task for one path, sent as a one-element JSON array.
     */
    public String startGetDirSize(String path){
        String url = mURL + "entry.cgi?api=SYNO.FileStation.DirSize&version=2&method=start"
                + "&path=[\"" + Uri.encode(path) + "\"]";
        String res = connect(url);

        return check(res, url);
    }

    // Queries the status of a task started by startGetDirSize
    public String getDirSize(String taskID){
        // The task id is sent wrapped in double quotes, as a JSON string.
        String url = mURL + "entry.cgi?api=SYNO.FileStation.DirSize&version=2&method=status&taskid=\""
                + Uri.encode(taskID) + "\"";
        String res = connect(url);

        return check(res, url);
    }


    public void checkPermission(){
    }

    /**
     * Starts a SYNO.FileStation.CopyMove task. The source is sent as a one-element JSON array and
     * the destination folder as a JSON string.
     */
    public String copyMove(String path, String newPath){

        String url = mURL + "entry.cgi?api=SYNO.FileStation.CopyMove&version=3&method=start"
                + "&path=[\"" + Uri.encode(path) + "\"]"
                + "&dest_folder_path=\"" + Uri.encode(newPath) + "\"";
        String res = connect(url);

        return check(res, url);

    }

    public String delete(String path){

        // Uses version 1 of the Delete API; the path is sent encoded, without array brackets.
        String url = mURL + "entry.cgi?api=SYNO.FileStation.Delete&version=1&method=delete"
                + "&path=" + Uri.encode(path);
        String res = connect(url);

        return check(res, url);
    }

}
