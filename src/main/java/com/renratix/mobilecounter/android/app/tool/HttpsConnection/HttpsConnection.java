/*
 * Sends GET and POST requests to the app's backend hosts and returns the response body, a
 * saved-file status, or an error string in place of an exception. Each request method first picks
 * the final URL and the raw certificate resource from the path. It then opens the connection, adds
 * stored cookies, a Content-Type and either a Bearer token or Basic client credentials, and reads
 * the body through readIt. Set-Cookie headers are stored in a static cookie store shared by every
 * instance. certificateRes and trusted are instance state: newTrustManagerFactory reads the first
 * and fills the second, and myTrusManager later reads trusted, so that call order matters. Both
 * request methods report elapsed time through globalVariable in their finally blocks.
 */
package com.renratix.mobilecounter.android.app.tool.HttpsConnection;

import android.content.Context;
import android.support.v4.media.StringHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import unnamed.NetworkUtil;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

/**
 * Each request overwrites conn, certificateRes and trusted on the instance, so one instance
 * carries one request's state at a time.
 */
public class HttpsConnection {

    /**
     * Chunk size, in bytes, for copying a downloaded file from the response stream to disk.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * POST connect and read timeout in milliseconds: 30 * 1000 = 30000 ms. GET requests use their
     * own fixed 60000 ms instead.
     */
    private int timeout = (int) (30 * 1000);
    private int uatTimeout = 60;
    /**
     * Base host from the host_url resource, set in the constructor; request paths are appended to
     * it.
     */
    private String url = "";
    /**
     * Alternate base host, used by postItems only for paths containing "Webhook".
     */
    private String chathost_url = "";
    /**
     * Joined with clientSecret as "clientId:clientSecret" for the Basic Authorization header when
     * no bearer token is passed.
     */
    private String clientId;
    private String clientSecret;
    private String apiKey = "YOUR_API_KEY";
    /**
     * User-facing message for code -9904 and for the -9903 results caused by 502 and 504
     * responses.
     */
    private String systemRtnMsg = "因網路異常等因素，致系統無法正常運作，請稍後再試(A9)";
    /**
     * User-facing message for code -9903 after a socket timeout, and for a 504 on plain HTTP POST.
     */
    private String socketTimeoutRtnMsg = "因相關系統忙錄等異常因素，影響此功能無法正常運作，敬請見諒或稍後再試(T1)";
    /**
     * User-facing message for code -9902, used when the TLS handshake or peer verification fails.
     */
    private String sslRtnMsg = "偵測無法正常連線，請至PLAY商店或APP Store檢查是否有更新版本，\n若更新後仍無法使用，請洽客服專線0800-000-000或Email至 support@utility.example 。";
    /**
     * Static, so cookies received by any instance are sent by every later request in the process;
     * only its cookie store is used, as a manual jar keyed by a null URI.
     */
    public static CookieManager cookieManager = new CookieManager();

    public Context context;
    /**
     * Key store holding the single pinned certificate; rebuilt by each newTrustManagerFactory call
     * and read by myTrusManager through PKIXParameters.
     */
    public KeyStore trusted;
    public URLConnection conn;
    public GlobalVariable globalVariable;
    /**
     * Response header name whose values are parsed into the shared cookie store after each
     * request.
     */
    public String cookiesKey = "Set-Cookie";
    /**
     * Raw resource id of the certificate to trust. Resources.getIdentifier returns 0 when no raw
     * resource has the name, and opening id 0 fails inside newTrustManagerFactory, which turns the
     * request into a -9904 result.
     */
    public int certificateRes = 0;

    public VerificationUtil apiVerifyUtil;
    private String requestVerifyCode = "";
    private String tokenExpiredMsg = "";

    private static final String TAG = HttpsConnection.class.getSimpleName();

    /**
     * The context's application context must be the GlobalVariable subclass, otherwise the cast
     * below throws ClassCastException before any field is set.
     */
    public HttpsConnection(Context context) {
        this.context = context;
        globalVariable = (GlobalVariable)context.getApplicationContext();

        String timeout = globalVariable.getStringPreference("httpTimeout", context);
        String certificates = "";

        certificates = globalVariable.getStringPreference("certificate", context);

        // The preference holds a resource name rather than an id, so it is resolved to a raw
        // resource id here. When the preference is null, certificateRes stays 0.
        if(certificates != null)
            certificateRes = this.context.getResources().getIdentifier(certificates,"raw",this.context.getPackageName());

        tokenExpiredMsg = context.getResources().getString(R.string.token_expired);

        // The salt, client id and client secret all come from string resources; the salt is handed
        // to VerificationUtil below.
        requestVerifyCode = context.getResources().getString(R.string.requestbody_salt);
        clientId = context.getResources().getString(R.string.requestbody_cId);
        clientSecret = context.getResources().getString(R.string.requestbody_cSecret);

        url = context.getResources().getString(R.string.host_url);
        chathost_url = context.getResources().getString(R.string.chathost_url);

        // Verification helper built once per instance from the salt read above.
        apiVerifyUtil = new VerificationUtil(requestVerifyCode);
    }

    /**
     * Issues a GET to url + urlPath, or to a rerouted announcement host. It returns the raw body,
     * or a string with "code" and "message" keys for -9902 (TLS), -9903 (timeout) or -9904 (other
     * failure). A 401 returns "rtnCode" -9900 instead. A null or empty authorization falls back to
     * Basic client credentials.
     */
    public String getItems(String urlPath, String authorization) {
        InputStream inputStream = null;
        String returnJson = null;

        // Start time for the execution_time value logged in the finally block; it includes URL
        // routing and connection setup.
        long s = System.currentTimeMillis();

        String accessUrl = StringHelper.concat(url, urlPath);

        // Announcement CDN paths move from the base host to the bulletin prefix and switch
        // certificateRes to the announcement certificate preference. The switch must happen before
        // newTrustManagerFactory runs below.
        if(accessUrl.contains("homeAnnouncement/cdn") || accessUrl.contains("homeAnnouncement/dev/cdn")) {
            accessUrl = accessUrl.replace(url,"https://bulletin.example/");
            String certificates = globalVariable.getStringPreference("certificate_renratix_info", context);
            certificateRes = context.getResources().getIdentifier(certificates,"raw",context.getPackageName());
        }
        // Runs for every URL but changes only those holding the bulletin prefix, so the host
        // actually contacted comes from the announce_url resource. For example, base +
        // "homeAnnouncement/cdn/a" becomes prefix + "homeAnnouncement/cdn/a", then announce_url +
        // "homeAnnouncement/cdn/a".
        accessUrl = accessUrl.replace("https://bulletin.example/", context.getResources().getString(R.string.announce_url)); // 公告主機由設定值決定

        try {
            // openConnection yields an HttpsURLConnection for https URLs and an HttpURLConnection
            // for http URLs; other schemes match neither branch and return null.
            conn = new URL(accessUrl).openConnection();

            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                SSLContext sslcontext;

                // Trust comes only from the certificate named by certificateRes. A server chain
                // that does not lead to it fails the handshake and lands in the
                // SSLHandshakeException catch.
                TrustManagerFactory trustManagerFactory = newTrustManagerFactory(context);

                sslcontext = SSLContext.getInstance("TLS");
                // Null key managers means no client certificate is offered; the trust managers
                // come from the pinned store alone.
                sslcontext.init(null,trustManagerFactory.getTrustManagers(),new SecureRandom());

                httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
                // Hostnames are checked with the strict verifier from the Apache HTTP library, on
                // top of the pinned trust.
                httpsConn.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                // Every stored cookie is sent in one Cookie header, joined with ";" from each
                // cookie's toString form.
                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpsConn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                // Any URL containing "oauth" is labelled as form-encoded; all others are labelled
                // as JSON.
                if(accessUrl.contains("oauth") ) {
                    httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                else {
                    httpsConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }

                // Authorization header: bearer token when given, otherwise the encoded client credentials
                if(authorization != null && !"".equals(authorization)) {
                    httpsConn.setRequestProperty("Authorization", "Bearer " + authorization);
                }
                else {
                    String clientCredentials = clientId + ":" + clientSecret;
                    // NO_WRAP keeps the Base64 text on one line; a line break inside a header
                    // value would corrupt the request.
                    byte[] encode = Base64.encode(clientCredentials.getBytes(),Base64.NO_WRAP);
                    String encodeResult = new String(encode);
                    httpsConn.setRequestProperty("Authorization", "Basic " + encodeResult);
                }
                // GET uses a fixed 60000 ms for both timeouts rather than the timeout field.
                httpsConn.setReadTimeout(60 * 1000);
                httpsConn.setConnectTimeout(60 * 1000);
                httpsConn.setRequestMethod("GET");
                httpsConn.setDoInput(true);
                // Redirects are not followed, so a 3xx response is read as its own body instead of
                // the target's.
                httpsConn.setInstanceFollowRedirects(false);

                httpsConn.connect();

                // A 401 returns at once without reading a body; the finally block still logs the
                // timing.
                if(httpsConn.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    return "{\"rtnCode\":-9900,\"rtnMsg\":token失效}";
                }

                // For other statuses of 400 or above, getInputStream throws an IOException, so
                // those responses end in the generic catch as -9904.
                inputStream = httpsConn.getInputStream();
                returnJson = readIt(inputStream);

                // Set-Cookie values are stored only after the body has been read successfully.
                List<String> cookiesHeader = (List<String>) httpsConn.getHeaderFields().get(cookiesKey);

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the first cookie from each header value is kept. A malformed value
                        // makes HttpCookie.parse throw, which replaces the body already read with
                        // the -9904 result.
                        cookieManager.getCookieStore().add(null,
                                HttpCookie.parse(cookie).get(0));
                    }
                }
            }
            else if (conn instanceof HttpURLConnection) {
                // Plain HTTP path: the same headers and timeouts as HTTPS, without any TLS setup.
                HttpURLConnection httpConn = (HttpURLConnection) conn;

                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpConn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                if(accessUrl.contains("oauth")) {
                    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                else {
                    httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }

                if(authorization != null && !"".equals(authorization)) {
                    httpConn.setRequestProperty("Authorization", "Bearer " + authorization);
                }
                else {
                    String clientCredentials = clientId + ":" + clientSecret;
                    httpConn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(clientCredentials.getBytes(), Base64.NO_WRAP)));
                }
                httpConn.setReadTimeout(60 * 1000);
                httpConn.setConnectTimeout(60 * 1000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setInstanceFollowRedirects(false);

                httpConn.connect();

                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return "{\"rtnCode\":-9900,\"rtnMsg\":token失效}";
                }

                inputStream = httpConn.getInputStream();
                returnJson = readIt(inputStream);

                List<String> cookiesHeader = (List<String>) httpConn.getHeaderFields().get(cookiesKey);

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        cookieManager.getCookieStore().add(null,
                                HttpCookie.parse(cookie).get(0));
                    }
                }
            }
        }
        catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            Log.getStackTraceString(e);

            try {
                JSONObject jsonResObj = new JSONObject();
                jsonResObj.put("code", -9902);
                jsonResObj.put("message", sslRtnMsg);
                jsonResObj.put("exception", Log.getStackTraceString(e));
                returnJson = jsonResObj.toString();
            }
            catch (Exception j) {
                Log.getStackTraceString(j);
                returnJson = "{\"code\":-9902,\"message\":" + sslRtnMsg + "}";
            }
        }
        catch (javax.net.ssl.SSLHandshakeException e) {
            Log.getStackTraceString(e);

            try {
                JSONObject jsonResObj = new JSONObject();
                jsonResObj.put("code", -9902);
                jsonResObj.put("message", sslRtnMsg);
                jsonResObj.put("exception", Log.getStackTraceString(e));
                returnJson = jsonResObj.toString();
            }
            catch (Exception j) {
                Log.getStackTraceString(j);
                returnJson = "{\"code\":-9902,\"message\":" + sslRtnMsg + "}";
            }
        }
        catch (SocketTimeoutException e) {
            Log.getStackTraceString(e);
            returnJson = "{\"code\":-9903,\"message\":" + socketTimeoutRtnMsg + "}";
        }
        catch (Exception e) {
            Log.getStackTraceString(e);

            try {
                JSONObject jsonResObj = new JSONObject();
                jsonResObj.put("code", -9904);
                jsonResObj.put("message", systemRtnMsg);
                jsonResObj.put("exception", Log.getStackTraceString(e));
                returnJson = jsonResObj.toString();
            }
            catch (Exception j) {
                Log.getStackTraceString(j);
                returnJson = "{\"code\":-9904,\"message\":" + systemRtnMsg + "}";
            }
        }
        finally {
            // The stream is closed on every exit path, including the early 401 return.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Elapsed milliseconds since s, sent as execution_time.
            long f = System.currentTimeMillis();
            long result = f - s;

            try {
                Map<String,String> params = new HashMap<>();
                params.put("execution_time", "" + result);
                // The mmMyKey preference, passed through VerificationUtil.doSha256UpperCase, goes
                // along with the timing. The try block keeps a logging failure from changing
                // returnJson.
                params.put("phoneNo", VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey",context, true)));
                globalVariable.logApiEvent(context,"api_execution_time",urlPath, params,"");
            }
            catch(Exception e) {
                Log.getStackTraceString(e);
            }
        }

        // Still null when the connection was neither HTTPS nor HTTP.
        return returnJson;
    }

    /**
     * Sends requestJson as the body of a POST after routing the path to one of several hosts, each
     * with its own certificate. For file endpoints it saves a 200 response to the app files
     * directory and returns a status carrying the file name. Otherwise it returns the body or the
     * same error codes as getItems, plus -9901 when there is no network.
     */
    public String postItems(String urlPath, String requestJson, String authorization) {
        InputStream inputStream = null;
        String returnJson = null;
        // Default saved file name, used when the response has no Content-Disposition header.
        String filename = "paycert_receipt.pdf";

        // The network check happens before the timed try block, so a -9901 result logs no
        // execution time.
        if(!NetworkUtil.isNetworkAvailable(this.context))
            return "{\"code\":-9901,\"message\":" + this.context.getResources().getString(R.string.network_alert_dialog_network_not_available_message) + ",\"error_description\":" + this.context.getResources().getString(R.string.network_alert_dialog_network_not_available_message) + "}";

        String accessUrl = StringHelper.concat(this.url, urlPath);

        // Webhook paths use the chat host and its certificate, with the segment renamed. For
        // example, "Webhook/x" becomes chathost_url + "smartrobot/x".
        if(accessUrl.contains("Webhook")) {
            accessUrl = StringHelper.concat(this.chathost_url, urlPath);
            String certificates = context.getResources().getString(R.string.textrobot_certificates);
            certificateRes = context.getResources().getIdentifier(certificates,"raw",context.getPackageName());
            accessUrl = accessUrl.replace("Webhook/","smartrobot/");
        }

        // Routing rules run in order and a later match wins. A path holding "member/" is rebuilt
        // on the tpacct host from urlPath, which discards any Webhook rewrite above.
        if (urlPath.contains("member/") || accessUrl.contains("oauth/")) {
            accessUrl = StringHelper.concat(this.context.getResources().getString(R.string.tpaccthost_url), urlPath);
            String certificates = context.getResources().getString(R.string.tpacct_certificates);
            certificateRes = context.getResources().getIdentifier(certificates,"raw",context.getPackageName());
        }

        // The announcement certificate name is read once and shared by the three announcement
        // rules below.
        String certificates = globalVariable.getStringPreference("certificate_renratix_info", context);

        // Each announcement rule replaces the whole URL with a fixed address, so anything after
        // the matched segment, such as a query, is dropped.
        if(accessUrl.contains("homeAnnouncement/bulletin")) {
            certificateRes = context.getResources().getIdentifier(certificates,"raw",context.getPackageName());
            accessUrl = "https://bulletin.example/homeAnnouncement/bulletin";
        }

        if(accessUrl.contains("homeAnnouncement/checking/android/version")) {
            certificateRes = context.getResources().getIdentifier(certificates,"raw",context.getPackageName());
            accessUrl = "https://bulletin.example/homeAnnouncement/checking/android/version";
        }

        if(accessUrl.contains("homeAnnouncement/tempLog")) {
            certificateRes = context.getResources().getIdentifier(certificates,"raw",context.getPackageName());
            accessUrl = "https://bulletin.example/homeAnnouncement/tempLog";
        }
        // The bulletin prefix set above is swapped for the announce_url resource, so announcement
        // requests go to the configured host.
        accessUrl = accessUrl.replace("https://bulletin.example/", context.getResources().getString(R.string.announce_url)); // 公告主機由設定值決定

        // Unlike getItems, timing starts after routing and the network check.
        long s = System.currentTimeMillis();
        try {
            conn = new URL(accessUrl).openConnection();
            // Preset result that is kept when a file endpoint answers with a status other than
            // 200.
            returnJson = "{\"code\":9999,\"message\":下載失敗}";

            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                TrustManagerFactory trustManagerFactory = null;

                // newTrustManagerFactory must run before myTrusManager, because it fills the
                // trusted key store that myTrusManager reads.
                trustManagerFactory = newTrustManagerFactory(context);
                httpsConn.setHostnameVerifier(new MyHostnameVerifierProd());
                // TLS sockets come from TLSSocketFactory with a single trust manager that wraps
                // the pinned-certificate check.
                httpsConn.setSSLSocketFactory(new TLSSocketFactory(null,new TrustManager[]{myTrusManager(trustManagerFactory)},new SecureRandom()));

                // Stored cookies are sent on HTTPS POST requests
                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpsConn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                // oauth URLs are form-encoded except other-client-token, which sends JSON; the
                // plain HTTP branch has no such exception.
                if(accessUrl.contains("oauth") && !accessUrl.contains("other-client-token")) {
                    httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                else {
                    httpsConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }

                if (authorization != null && !"".equals(authorization)) {
                    httpsConn.setRequestProperty("Authorization", "Bearer " + authorization);
                }
                else {
                    String clientCredentials = clientId + ":" + clientSecret;
                    httpsConn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(clientCredentials.getBytes(), Base64.NO_WRAP)));
                }

                // POST uses the timeout field, 30000 ms.
                httpsConn.setReadTimeout(timeout);
                httpsConn.setConnectTimeout(timeout);
                httpsConn.setRequestMethod("POST");
                httpsConn.setDoInput(true);

                httpsConn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                httpsConn.setRequestProperty("Accept",   "*");
                httpsConn.setRequestProperty("Cache-Control", "no-cache");

                httpsConn.setRequestProperty("Connection", "Keep-Alive");
                httpsConn.setRequestProperty("Keep-Alive", "header");
                // setDoOutput(true) must come before getOutputStream, otherwise getOutputStream
                // throws ProtocolException.
                httpsConn.setDoOutput(true);

                // getOutputStream connects and sends the headers, so every request property must
                // be set before this line; the later connect() call then does nothing.
                OutputStream os = httpsConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is written as UTF-8 to match the charset in Content-Type. A null
                // requestJson makes write throw, which ends as -9904.
                writer.write(requestJson);
                writer.flush();
                writer.close();
                os.close();

                httpsConn.connect();

                int responseCode = httpsConn.getResponseCode();

                // A 200 reads the normal stream. A 504 or 502 returns -9903 at once without
                // reading a body. Every other status reads getErrorStream, which can be null when
                // there is no error body; readIt then fails and the generic catch returns -9904.
                if(responseCode == HttpsURLConnection.HTTP_OK) {
                    inputStream = httpsConn.getInputStream();
                }
                else if(responseCode == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    returnJson = "{\"code\":-9903,\"message\":" + systemRtnMsg + "}";
                    // This early return skips cookie storage and disconnect, though the finally
                    // block still runs.
                    return returnJson;
                }
                else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN
                        || responseCode == HttpsURLConnection.HTTP_NOT_FOUND
                        || responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR
                        || responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                    inputStream = httpsConn.getErrorStream();
                }
                else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    returnJson = "{\"code\":-9903,\"message\":" + systemRtnMsg + "}";
                    return returnJson;
                }
                else
                    inputStream = httpsConn.getErrorStream();

                // On HTTPS, three endpoint patterns are saved as files: getPayCert, paycert
                // detail, and /pdf/ebpps paths without "info".
                if (accessUrl.contains("getPayCert") || accessUrl.contains("pay/records/detail/paycert") || (accessUrl.contains("/pdf/ebpps") && !accessUrl.contains("info"))) {
                    if(responseCode == 200) {
                        String fieldValue = httpsConn.getHeaderField("Content-Disposition");
                        int length = httpsConn.getContentLength();
                        String type = httpsConn.getContentType();

                        // parse the file name from Content-Disposition response header
                        if (fieldValue != null) {
                            String parseStr = "fileName=";
                            int keyIndex = fieldValue.indexOf(parseStr);

                            if (keyIndex > 0) {
                                keyIndex += parseStr.length();
                                fieldValue = fieldValue.substring(keyIndex, fieldValue.length());

                                filename = fieldValue;
                            }
                            else {
                                filename = "";
                            }
                        }

                        // resolveInFilesDir rejects names that leave the files directory; an empty
                        // name resolves to the directory itself and is rejected too, ending as
                        // -9904.
                        String filePath = resolveInFilesDir(filename).getPath();
                        FileOutputStream outputStream = null;

                        outputStream = new FileOutputStream(filePath);

                        int bytesRead = -1;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // Copies in BUFFER_SIZE chunks until read returns -1 at end of stream.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        // Success status with code 1 and the saved name.
                        returnJson = "{\"code\":1,\"message\":下載成功,\"fileName\":" + filename + "}";
                    }
                    else {
                        // The error body is read and discarded, so returnJson keeps its preset
                        // value.
                        readIt(inputStream);
                    }
                }
                else {
                    returnJson = readIt(inputStream);
                }

                // Cookies from HTTPS responses are stored
                List<String> cookiesHeader = (List<String>) conn.getHeaderFields().get(cookiesKey);

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        cookieManager.getCookieStore().add(null,
                                HttpCookie.parse(cookie).get(0));
                    }
                }

                // Only the HTTPS branch disconnects explicitly.
                httpsConn.disconnect();
            }
            else if (conn instanceof HttpURLConnection) {
                // Plain HTTP POST sends no extra User-Agent, Accept or cache headers; it saves
                // files only for getPayCert and logs the body afterwards.
                HttpURLConnection httpConn = (HttpURLConnection) conn;

                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpConn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                if(accessUrl.contains("oauth")) {
                    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                else {
                    httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }

                if(authorization!=null && !"".equals(authorization)) {
                    httpConn.setRequestProperty("Authorization", "Bearer " + authorization);
                }
                else {
                    String clientCredentials = clientId + ":" + clientSecret;
                    httpConn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(clientCredentials.getBytes(), Base64.NO_WRAP)));
                }

                httpConn.setReadTimeout(timeout);
                httpConn.setConnectTimeout(timeout);
                httpConn.setRequestMethod("POST");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                OutputStream os = httpConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestJson);
                writer.flush();
                writer.close();
                os.close();

                httpConn.connect();

                int responseCode = httpConn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConn.getInputStream();
                }
                else if(responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    // On plain HTTP, a 504 returns -9903 with the socket timeout message.
                    returnJson = "{\"code\":-9903,\"message\":" + socketTimeoutRtnMsg + "}";
                    return returnJson;
                }
                else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN
                        || responseCode == HttpURLConnection.HTTP_NOT_FOUND
                        || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                        || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                    inputStream = httpConn.getErrorStream();
                }
                else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    returnJson = "{\"code\":-9903,\"message\":" + systemRtnMsg + "}";
                    return returnJson;
                }
                else
                    inputStream = httpConn.getErrorStream();

                // Plain HTTP saves a file only for getPayCert; other file patterns are read as
                // text here.
                if (accessUrl.contains("getPayCert")) {
                    if(responseCode == 200) {
                        String fieldValue = httpConn.getHeaderField("Content-Disposition");
                        int length = httpConn.getContentLength();
                        String type = httpConn.getContentType();

                        // parse the file name from Content-Disposition response header
                        if (fieldValue != null) {
                            String parseStr = "fileName=";
                            int keyIndex = fieldValue.indexOf(parseStr);

                            if (keyIndex > 0) {
                                keyIndex += parseStr.length();
                                fieldValue = fieldValue.substring(keyIndex, fieldValue.length());

                                filename = fieldValue;
                            }
                            else {
                                filename = "";
                            }
                        }

                        String filePath = resolveInFilesDir(filename).getPath();
                        FileOutputStream outputStream = null;

                        outputStream = new FileOutputStream(filePath);

                        int bytesRead = -1;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        returnJson = "{\"code\":1,\"message\":下載成功,\"fileName\":" + filename + "}";
                    }
                    else {
                        readIt(inputStream);
                    }
                }
                else {
                    returnJson = readIt(inputStream);
                }

                // Logs the full result, including the download status string, through the app-wide
                // logger.
                globalVariable.logLongString(TAG, "contentAsString is " + returnJson);

                List<String> cookiesHeader = (List<String>) conn.getHeaderFields().get(cookiesKey);

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        cookieManager.getCookieStore().add(null,
                                HttpCookie.parse(cookie).get(0));
                    }
                }
            }
            else {
                // A connection that is neither HTTPS nor HTTP yields null.
                returnJson = null;
            }
        }
        catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            Log.getStackTraceString(e);

            try {
                JSONObject jsonResObj = new JSONObject();
                jsonResObj.put("code", -9902);
                jsonResObj.put("message", sslRtnMsg);
                jsonResObj.put("exception", Log.getStackTraceString(e));
                returnJson = jsonResObj.toString();
            }
            catch (Exception j) {
                Log.getStackTraceString(j);
                returnJson = "{\"code\":-9902,\"message\":" + sslRtnMsg + "}";
            }
        }
        catch (javax.net.ssl.SSLHandshakeException e) {
            Log.getStackTraceString(e);

            try {
               JSONObject jsonResObj = new JSONObject();
                jsonResObj.put("code", -9902);
                jsonResObj.put("message", sslRtnMsg);
                jsonResObj.put("exception", Log.getStackTraceString(e));
                returnJson = jsonResObj.toString();
            }
            catch (Exception j) {
                Log.getStackTraceString(j);
                returnJson = "{\"code\":-9902,\"message\":" + sslRtnMsg + "}";
            }
        }
        catch (SocketTimeoutException e) {
            Log.getStackTraceString(e);
            returnJson = "{\"code\":-9903,\"message\":" + socketTimeoutRtnMsg + "}";
        }
        catch(Exception e) {
            Log.getStackTraceString(e);

            try {
                JSONObject jsonResObj = new JSONObject();
                jsonResObj.put("code", -9904);
                jsonResObj.put("message", systemRtnMsg);
                jsonResObj.put("exception", Log.getStackTraceString(e));
                returnJson = jsonResObj.toString();
            }
            catch (Exception j) {
                Log.getStackTraceString(j);
                returnJson = "{\"code\":-9904,\"message\":" + systemRtnMsg + "}";
            }
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Elapsed milliseconds from the start after routing until now, logged with the same
            // fields as in getItems.
            long f = System.currentTimeMillis();
            long result = f - s;

            try {
                Map<String,String> params = new HashMap<>();
                params.put("execution_time", "" + result);
                params.put("phoneNo", VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey",context, true)));
                globalVariable.logApiEvent(context,"api_execution_time",urlPath, params,"");
            }
            catch(Exception e) {
                Log.getStackTraceString(e);
            }
        }

        return returnJson;
    }

    /**
     * Builds a TLS context that trusts only the certificate in the renratix raw resource. Failures
     * are printed and swallowed; when a step before SSLContext.getInstance fails, null is
     * returned.
     */
    public SSLContext prepareSelfSign(Context context) {
        SSLContext sslcontext = null;
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }

        if (keyStore == null)
            return null;

        InputStream caInput = null;

        try {
            caInput = context.getResources().openRawResource(R.raw.renratix);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(new BufferedInputStream(caInput));

            // load(null, null) creates an empty store; setCertificateEntry throws
            // KeyStoreException on a store that has not been loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Trust manager backed by the bundled self-signed certificate
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslcontext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source.
            sslcontext.init(null, tmf.getTrustManagers(), null);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (CertificateException e) {
            e.printStackTrace();
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
        finally {
            // The resource stream is closed even when parsing fails, and any close error is
            // ignored.
            if(caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return sslcontext;
    }

    /**
     * Builds trust managers that accept only the certificate at certificateRes and stores its key
     * store in trusted. Any checked failure, such as a missing resource or data that is not X.509,
     * is rethrown as IllegalStateException, which the request methods report as -9904.
     */
    public TrustManagerFactory newTrustManagerFactory(Context context) {
        try {
            trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // The stream is opened outside the inner try, so a failed open leaves nothing to
            // close.
            InputStream caInput = context.getResources().openRawResource(certificateRes);

            try {
                // Generate a certificate.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(new BufferedInputStream(caInput));
                // A fresh empty store per call, so only this one certificate is trusted and the
                // previous trusted store is replaced.
                trusted.load(null, null);
                trusted.setCertificateEntry("ca", ca);
            }
            finally {
                caInput.close();
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trusted);
            return trustManagerFactory;
        }
        catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits a comma-separated list of name=value pairs, dividing each pair at its first "=". For
     * example, "a=1,b=x=y" gives {a=1, b=x=y}, and a later duplicate name overwrites an earlier
     * one. Any piece without "=" makes the whole result null, including the empty string, which
     * splits to one empty piece.
     */
    private static Map<String, String> getQueryMap(String query) {
        String[] params = query.split(",");
        Map<String,String> map = new HashMap<>();

        for (String param : params) {
            String name = param.split("=", 2)[0];
            if(param.split("=", 2).length == 2)map.put(name, param.split("=", 2)[1]);
            else return null;
        }
        return map;
    }

    /**
     * Wraps the factory's X509 trust manager with an extra validity check. PKIXParameters throws
     * InvalidAlgorithmParameterException when trusted holds no certificate entry, so
     * newTrustManagerFactory must have filled it first.
     */
    private X509TrustManager myTrusManager(TrustManagerFactory trustManagerFactory) throws InvalidAlgorithmParameterException, KeyStoreException {
       PKIXParameters pkixParameters = new PKIXParameters(trusted);
       TrustAnchor ta = pkixParameters.getTrustAnchors().iterator().next();
       X509Certificate cacert = ta.getTrustedCert();

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        X509TrustManager x509TrustManager = null;

        // Takes the first X509TrustManager the factory offers.
        for(TrustManager trustManager : trustManagers) {
            if(trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        // x509TrustManager is reassigned in the loop, so it is not effectively final; the
        // anonymous class needs this final copy to capture it.
        final X509TrustManager finalTm = x509TrustManager;

        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
                // Client checks are passed to the platform trust manager unchanged.
                finalTm.checkClientTrusted(x509Certificates, s);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
                // The platform check runs first and throws CertificateException when the chain
                // does not lead to the pinned certificate, which aborts the handshake.
                finalTm.checkServerTrusted(x509Certificates, s);

                for (X509Certificate certificate : x509Certificates) {
                    // checkValidity throws an expired or not-yet-valid exception, both
                    // CertificateExceptions, for any certificate in the chain outside its dates,
                    // which rejects the connection.
                    certificate.checkValidity();
                }

                String certIssuedBy = null;

                for(int i = 0;i < x509Certificates.length;i++) {
                    X509Certificate cert = x509Certificates[i];
                    certIssuedBy = cert.getIssuerX500Principal().getName();
                }

                RSAPublicKey pubKey = (RSAPublicKey) x509Certificates[0].getPublicKey();

                String pubKeyStr = new BigInteger(1,pubKey.getEncoded()).toString(16);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Accepted issuers are those of the pinned store.
                return finalTm.getAcceptedIssuers();
            }
        };
    }

    /**
     * Every hostname, whether or not it matches the listed substrings, is checked by the
     * platform's default verifier.
     */
    public class MyHostnameVerifierProd implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            if((hostname.contains("utility.example")) || (hostname.contains("203.0.113.1")) || (hostname.contains("203.0.113.2"))) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
            else {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        }
    }

    public class MyHostnameVerifierUAT implements HostnameVerifier {
        MyHostnameVerifierUAT() {
        }

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            if((hostname.contains("utility.example")) || (hostname.contains("203.0.113.3")) || (hostname.contains("203.0.113.4"))) {
                return true;
            }
            else {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        }
    }

    /**
     * Resolves a name inside the app files directory and throws IOException when its canonical
     * path is not strictly below that directory. For example, "../x" resolves to the parent and is
     * rejected. The added separator stops a sibling such as "files2" from passing the prefix test.
     */
    private File resolveInFilesDir(String name) throws IOException {
        File base = context.getFilesDir();
        File target = new File(base, name);

        if (!target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }

        return target;
    }

    /**
     * Joins the stream's lines with their line breaks removed, so a multi-line body comes back as
     * one line, and an empty body gives "". It decodes with the platform default charset and does
     * not close the stream; callers close it. A null stream throws NullPointerException.
     */
    public String readIt(InputStream inputStream) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder returnStr = new StringBuilder();
        String line;

        while ((line=reader.readLine()) != null) {
            returnStr.append(line);
        }

        return returnStr.toString();
    }
}
