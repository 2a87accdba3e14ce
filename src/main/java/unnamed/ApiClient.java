/*
 * Sends GET and POST requests to backend hosts configured in resources and returns the response
 * body as a string, or a short error string with a negative code when connecting or reading fails.
 * The constructor loads hosts, salt and messages and prepares the native logic bytes and token
 * provider that the request methods later use for the Basic credential and integrity headers.
 * sendGet and sendPost each turn the endpoint into a full URL, set headers by URL substring, run
 * the request, and in a finally block close the stream and log the elapsed time. Cookies from
 * Set-Cookie responses go into one static CookieManager shared by all instances and are replayed
 * on GET requests and plain-HTTP POST requests. The instance field connection is replaced by every
 * call, so concurrent calls on one instance share it.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;
import com.renratix.mobilecounter.android.security.AndroidSecureUtil;
import com.renratix.mobilecounter.android.security.NativeSecurityUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

/**
 * HTTP API client for the mobile backend.
 */
public class ApiClient {

    /**
     * Log tag passed to logLongString when the plain-HTTP POST branch logs the full response body.
     */
    public static final String TAG = "Ep";

    /**
     * Context used for resources, preferences, the files directory and native data lookups; the
     * constructor casts its application context to GlobalVariable, so that cast throws
     * ClassCastException if the application class is anything else.
     */
    public Context context;
    public GlobalVariable globalVariable;
    /**
     * Connection opened by the most recent request; after the body is read, Set-Cookie headers are
     * read back through this field rather than the cast local variable.
     */
    public URLConnection connection;

    /**
     * Read and connect timeout in milliseconds, used only by sendPost (30000 ms = 30 s); sendGet
     * uses a fixed 60 * 1000 ms instead.
     */
    public int timeoutMillis = 30000;
    public int maxRetries = 30;
    /**
     * Base prefix joined with each endpoint; empty until the constructor reads it from resources,
     * and also the text swapped out when announcement paths are moved to another host.
     */
    public String hostUrl = "";
    /**
     * Base prefix used by sendPost for endpoints whose URL contains "Webhook".
     */
    public String chatHostUrl = "";
    /**
     * Message for generic exceptions (code -9904) and for 502/504 responses on the HTTPS POST path
     * and 502 on the HTTP POST path (code -9903).
     */
    public String networkErrorMessage = "因網路異常等因素，致系統無法正常運作，請稍後再試(A9)";
    /**
     * Message for socket timeouts (code -9903) and for 504 responses on the plain-HTTP POST path.
     */
    public String systemErrorMessage = "因相關系統忙錄等異常因素，影響此功能無法正常運作，敬請見諒或稍後再試(T1)";
    /**
     * Message returned with code -9902 when SSL peer verification or the handshake fails.
     */
    public String contactServiceMessage = "偵測無法正常連線，請至PLAY商店或APP Store檢查是否有更新版本，\n" +
            "若更新後仍無法使用，請洽詢客服專線0800-000-000或Email至 service@support.example 。";
    /**
     * Static, so every ApiClient reads and writes the same cookie store; cookies are added with a
     * null URI, which keeps them unattached to any host.
     */
    public static CookieManager cookieManager = new CookieManager();
    /**
     * Response header name looked up in getHeaderFields to collect cookies.
     */
    public String setCookieHeader = "Set-Cookie";
    // 安全相關
    public String nativeSecretA;
    public String nativeSecretB;
    /**
     * Salt read from resources in the constructor; it must be loaded before the IdHasher is built,
     * because the constructor passes it to IdHasher at creation.
     */
    public String requestBodySalt = "";
    /**
     * Loaded from the token_expired string resource in the constructor.
     */
    public String tokenExpiredMessage = "";

    // 簽章器與 token provider（在 constructor 初始化）
    public IdHasher signer;
    /**
     * Source of an integrity token for the integrity verify endpoints when neither an access token
     * nor an App Check token is supplied.
     */
    public TokenProvider tokenProvider;
    /**
     * Used once, in the constructor, to produce nativeLogicData.
     */
    public NativeSecurityUtil nativeSecurity;
    /**
     * Bytes from startNativeLogic, passed to AndroidSecureUtil.build each time a Basic credential
     * is needed, so the native logic runs once per instance rather than once per request.
     */
    public byte[] nativeLogicData;

    /**
     * All resource and native lookups happen here, so an instance is fully configured before any
     * request; the salt is read before the signer is built because IdHasher takes it as a
     * constructor argument.
     */
    public ApiClient(Context context) {
        this.context = context;
        globalVariable = (GlobalVariable) context.getApplicationContext();
        globalVariable.getStringPreference("httpTimeout", context);
        this.tokenExpiredMessage = context.getResources().getString(R.string.token_expired);

        // 增加抓取salt 值
        this.requestBodySalt = context.getResources().getString(R.string.requestbody_salt);

        // 安全相關
        this.nativeSecretA = NativeSecurityUtil.getNativeData(context, "5");
        this.nativeSecretB = NativeSecurityUtil.getNativeData(context, "6");

        // Resource values replace the empty defaults; routing in sendGet and sendPost depends on
        // these prefixes.
        this.hostUrl = context.getResources().getString(R.string.host_url);
        this.chatHostUrl = context.getResources().getString(R.string.chathost_url);

        // 初始化 signer 與 token provider
        this.signer = new IdHasher(this.requestBodySalt);
        this.tokenProvider = new TokenProvider(context);

        this.nativeSecurity = new NativeSecurityUtil();
        // Run last, after the security helper exists; the result is kept for building Basic
        // credentials on later requests.
        this.nativeLogicData = nativeSecurity.startNativeLogic(context);
    }

    /**
     * Builds hostUrl + apiEndpoint, moves announcement CDN paths to the announce host, sends a GET
     * with cookies, Content-Type and Authorization, and returns the body. A 401 gives a fixed
     * rtnCode -9900 string, and failures give code -9902, -9903 or -9904 strings. If the URL opens
     * neither an HTTPS nor an HTTP connection, neither branch runs and null is returned.
     */
    public String sendGet(String apiEndpoint, String accessToken) {
        InputStream in = null;
        String contentAsString = null;
        String url = null;

        // Taken before URL building, so the logged execution time includes the rewriting steps.
        long startTime = System.currentTimeMillis();

        try {
            url = this.hostUrl + apiEndpoint;

            if (url.contains("homeAnnouncement/cdn")
                    || url.contains("homeAnnouncement/dev/cdn")) {
                url = url.replace(this.hostUrl, "https://announce.example/");
            }
            // The literal prefix serves only as a marker; any URL carrying it, whether rewritten
            // above or built that way, ends up on the configured announce host.
            url = url.replace("https://announce.example/", context.getResources().getString(R.string.announce_url)); // 公告主機由設定值決定

            URL w = new URL(url);
            connection = w.openConnection();
            // HttpsURLConnection extends HttpURLConnection, so this check must come first or HTTPS
            // requests would fall into the plain-HTTP branch.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                // Every stored cookie, in HttpCookie's toString form, is joined with ";" into a
                // single Cookie header; no header is sent when the store is empty.
                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpsConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                // The substring is checked anywhere in the full URL, so any URL containing "oauth"
                // gets a form-encoded Content-Type even though GET sends no body.
                if (url.contains("oauth")) {
                    httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                } else {
                    httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                // 無 accessToken 時以 Basic credential 設定到 header，否則以 Bearer token 設定
                if (accessToken == null || "".equals(accessToken)) {
                    // The native credential string is Base64-encoded with NO_WRAP so no line break
                    // ends up inside the header value.
                    byte[] textBytes = Base64.encode(AndroidSecureUtil.build(context, this.nativeLogicData).getBytes(), Base64.NO_WRAP);
                    String credential = new String(textBytes);
                    httpsConnection.setRequestProperty("Authorization", "Basic " + credential);
                } else {
                    httpsConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }

                // 設定 READ TIMEOUT
                httpsConnection.setReadTimeout(60 * 1000);
                // 設定 CONNECT_TIMEOUT
                httpsConnection.setConnectTimeout(60 * 1000);
                // 設定 REQUEST METHOD
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setDoInput(true);
                // Redirects are not followed, so a 3xx response body is read as the result. Any
                // status of 400 or above other than 401 makes getInputStream throw, which reaches
                // the generic catch and gives -9904.
                httpsConnection.setInstanceFollowRedirects(false);
                httpsConnection.connect();

                // Returns before reading the body or storing cookies; the finally block still
                // closes nothing (in is null) and still logs timing.
                if (httpsConnection.getResponseCode() == 401) {
                    return "{\"rtnCode\":-9900,\"rtnMsg\":token失效}";
                } else {
                    in = httpsConnection.getInputStream();
                    contentAsString = readAsString(in);

                    // Header names are matched against setCookieHeader; no matching header gives
                    // null and the loop is skipped.
                    List<String> cookieList = connection.getHeaderFields().get(setCookieHeader);

                    if (cookieList != null) {
                        for (String cookie : cookieList) {
                            // HttpCookie.parse can return several cookies, but only the first one
                            // from each header line is stored.
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                }
            } else if (connection instanceof HttpURLConnection) {
                // Same steps as the HTTPS branch, for plain http URLs.
                HttpURLConnection httpConnection = (HttpURLConnection) connection;

                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                if (url.contains("oauth")) {
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                } else {
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                // Holds the full header value, with its scheme prefix, rather than only the
                // encoded part.
                String credential;
                if (accessToken == null || "".equals(accessToken)) {
                    byte[] textBytes = Base64.encode(AndroidSecureUtil.build(context, this.nativeLogicData).getBytes(), Base64.NO_WRAP);
                    credential = "Basic " + new String(textBytes);
                    httpConnection.setRequestProperty("Authorization", credential);
                } else {
                    credential = "Bearer " + accessToken;
                    httpConnection.setRequestProperty("Authorization", credential);
                }

                // 設定 READ TIMEOUT
                httpConnection.setReadTimeout(60 * 1000);
                // 設定 CONNECT_TIMEOUT
                httpConnection.setConnectTimeout(60 * 1000);
                // 設定 REQUEST METHOD
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoInput(true);
                httpConnection.setInstanceFollowRedirects(false);
                httpConnection.connect();

                if (httpConnection.getResponseCode() == 401) {
                    return "{\"rtnCode\":-9900,\"rtnMsg\":token失效}";
                } else {
                    in = httpConnection.getInputStream();
                    contentAsString = readAsString(in);
                    List<String> cookieList = connection.getHeaderFields().get(setCookieHeader);

                    if (cookieList != null) {
                        for (String cookie : cookieList) {
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            Log.getStackTraceString(e);
            try {
                // The error is returned as a JSON object whose "exception" field carries the full
                // stack trace text.
                JSONObject exceptionObject = new JSONObject();
                exceptionObject.put("code", -9902);
                exceptionObject.put("message", this.contactServiceMessage);
                exceptionObject.put("exception", Log.getStackTraceString(e));
                return exceptionObject.toString();
            }catch (Exception ex) {
                Log.getStackTraceString(ex);
                return "{\"code\":-9902,\"message\":" + this.contactServiceMessage + "}";
            }
        } catch (SSLHandshakeException e) {
            Log.getStackTraceString(e);
            try {
                JSONObject exceptionObject = new JSONObject();
                exceptionObject.put("code", -9902);
                exceptionObject.put("message", this.contactServiceMessage);
                exceptionObject.put("exception", Log.getStackTraceString(e));
                return exceptionObject.toString();
            }catch (Exception ex) {
                Log.getStackTraceString(ex);
                return "{\"code\":-9902,\"message\":" + this.contactServiceMessage + "}";
            }
        } catch (SocketTimeoutException e) {
            // Timeouts return code -9903 with the system message and no stack trace.
            Log.getStackTraceString(e);
            return "{\"code\":-9903,\"message\":" + this.systemErrorMessage + "}";
        } catch (Exception e) {
            Log.getStackTraceString(e);
            try {
                JSONObject exceptionObject = new JSONObject();
                exceptionObject.put("code", -9904);
                exceptionObject.put("message", this.networkErrorMessage);
                exceptionObject.put("exception", Log.getStackTraceString(e));
                return exceptionObject.toString();
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
                return "{\"code\":-9904,\"message\":" + this.networkErrorMessage + "}";
            }
        } finally {
            // Runs after every return in the try and catch blocks, so the stream is closed and the
            // timing is logged even for the 401 and error results.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }

            //user 取得回應時間
            long executionTime = System.currentTimeMillis() - startTime;

            try {
                HashMap<String, String> otherParameters = new HashMap<String, String>();
                otherParameters.put("execution_time", "" + executionTime);
                // The stored encrypted preference is hashed with IdHasher.hash before logging; any
                // exception here is swallowed, so logging never changes the returned value.
                otherParameters.put("phoneNo", IdHasher.hash(globalVariable.getEncryptedPreference("mmMyKey", context, true)));
                globalVariable.logApiEvent(context, "api_execution_time", apiEndpoint, otherParameters, "");
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }


        // Still null when the connection was neither HTTPS nor HTTP.
        return contentAsString;
    }

    /**
     * Executes a POST request with the given API endpoint, body, and access token.
     *
     * @param apiEndpoint the API path
     * @param body        the request body
     * @param accessToken the access token, or null for a Basic credential
     * @return the response string, or an error JSON with code and message on failure
     */
    public String sendPost(String apiEndpoint, String body, String accessToken) {
        // The connectivity check comes before the try/finally, so an offline call returns code
        // -9901 right away and logs no execution time.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return "{\"code\":-9901,\"message\":" + context.getResources().getString(R.string.network_alert_dialog_network_not_available_message) + ",\"error_description\":" + context.getResources().getString(R.string.network_alert_dialog_network_not_available_message) + "}";
        }

        InputStream in = null;
        String contentAsString = null;
        String url = null;

        // Routing runs in order: base host, then Webhook to the chat host with "Webhook/"
        // rewritten to "smartrobot/", then member/oauth/tppip to the account host (overriding
        // earlier choices), then announcement rules, then the final announce-host swap. Example:
        // endpoint "Webhook/x" gives chatHostUrl + "smartrobot/x".
        url = this.hostUrl + apiEndpoint;
        if (url.contains("Webhook")) {
            url = (this.chatHostUrl + apiEndpoint).replace("Webhook/", "smartrobot/");
        }

        // "member/" is tested on the raw endpoint but "oauth/" and "tppip/" on the built URL; the
        // whole URL is replaced, so the later hostUrl replacements no longer match it.
        if (apiEndpoint.contains("member/") || url.contains("oauth/") || url.contains("tppip/")) {
            url = context.getResources().getString(R.string.tpaccthost_url) + apiEndpoint;
        }
        // Bulletin and tempLog URLs are replaced outright, so any extra path or query after the
        // match is dropped.
        if (url.contains("homeAnnouncement/bulletin")
        ) {
            url = "https://announce.example/homeAnnouncement/bulletin";
        }
        // These announcement rules keep the rest of the path and swap only the hostUrl prefix for
        // the announce marker.
        if (url.contains("homeAnnouncement/integrity")
        ) {
            url = url.replace(this.hostUrl, "https://announce.example/");
        }

        if (url.contains("homeAnnouncement/captcha_dev")
                || url.contains("homeAnnouncement/captcha")) {
            url = url.replace(this.hostUrl, "https://announce.example/");
        }

        if (url.contains("homeAnnouncement/proExchange_dev")
                || url.contains("homeAnnouncement/proExchange")) {
            url = url.replace(this.hostUrl, "https://announce.example/");
        }
        if (url.contains("homeAnnouncement/proRegist_dev")
                || url.contains("homeAnnouncement/proRegist")) {
            url = url.replace(this.hostUrl, "https://announce.example/");
        }
        if (url.contains("homeAnnouncement/lottery_dev")
                || url.contains("homeAnnouncement/lottery")) {
            url = url.replace(this.hostUrl, "https://announce.example/");
        }
        if (url.contains("homeAnnouncement/imgUrl_dev")
                || url.contains("homeAnnouncement/imgUrl")) {
            url = url.replace(this.hostUrl, "https://announce.example/");
        }
        if (url.contains("homeAnnouncement/tempLog")) {
            url = "https://announce.example/homeAnnouncement/tempLog";
        }
        // Converts the announce marker into the configured announce host, as in sendGet.
        url = url.replace("https://announce.example/", context.getResources().getString(R.string.announce_url)); // 公告主機由設定值決定

        // Taken after routing, unlike sendGet, so only connection work is timed.
        long startTime = System.currentTimeMillis();

        try {
            URL w = new URL(url);
            connection = w.openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                cookieManager.getCookieStore().getCookies().size();

                // Content-Type: oauth URLs with "other-client-token" get JSON, other oauth URLs
                // get form encoding, and all other URLs get JSON without a charset.
                if (url.contains("oauth")) {
                    if (url.contains("other-client-token")) {
                        httpsConnection.setRequestProperty("Content-Type",
                                "application/json;");
                    } else {
                        httpsConnection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                    }
                }else{
                    httpsConnection.setRequestProperty("Content-Type",
                            "application/json;");
                }

                // A later setRequestProperty replaces the earlier value, so chat host URLs always
                // end with JSON and UTF-8, whatever was set above.
                if (url.contains("smartrobot") || url.contains("chatuat")) {
                    httpsConnection.setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");
                }

                // Announcement URLs carry no Authorization header at all, whether or not a token
                // is given.
                if (url.contains("homeAnnouncement")) {
                    // homeAnnouncement 不帶 Authorization
                } else {
                    // A non-empty access token becomes a Bearer header; a null or empty one falls
                    // back to the Base64 Basic credential from the native data.
                    if (accessToken != null && !"".equals(accessToken)) {
                        String authToken = "Bearer " + accessToken;
                        httpsConnection.setRequestProperty("Authorization", authToken);
                    } else {
                        String credential = AndroidSecureUtil.build(context, this.nativeLogicData);
                        byte[] textBytes = Base64.encode(credential.getBytes(), Base64.NO_WRAP);
                        credential = new String(textBytes);
                        httpsConnection.setRequestProperty("Authorization", "Basic " + credential);
                    }
                }

                // 設定 READ TIMEOUT
                httpsConnection.setReadTimeout(this.timeoutMillis);
                // 設定 CONNECT_TIMEOUT
                httpsConnection.setConnectTimeout(this.timeoutMillis);
                // 設定 REQUEST METHOD
                httpsConnection.setRequestMethod("POST");
                httpsConnection.setDoInput(true);

                // Fixed headers sent on every HTTPS POST, whatever the endpoint.
                httpsConnection.setRequestProperty("User-Agent", "Android");
                httpsConnection.setRequestProperty("Accept", "*");
                httpsConnection.setRequestProperty("Cache-Control", "no-cache");
                httpsConnection.setRequestProperty("Connection", "Keep-Alive");
                httpsConnection.setRequestProperty("Keep-Alive", "header");

                // The device id goes on every HTTPS POST, including Webhook calls, which skip the
                // signing headers below.
                httpsConnection.setRequestProperty("X-Install-Id", globalVariable.getDeviceId(context));
                // Webhook 不帶簽章相關 header
                if (!apiEndpoint.contains("Webhook")) {
                    // Falls back to the device id when no integrity token is stored or it is
                    // empty, so the key header is always built from some identifier.
                    String integrityToken = globalVariable.getEncryptedPreference("integrityToken", context, true);
                    if (integrityToken == null || "".equals(integrityToken)) {
                        integrityToken = globalVariable.getDeviceId(context);
                    }
                    // Value has the form token@seconds; for example getTime() 12345678 gives
                    // "token@12345". That seconds value is reused as X-Timestamp and as the suffix
                    // of every encrypted integrity header, so all headers in one request share one
                    // timestamp.
                    String savePassGetCertificate = integrityToken + "@" + ((TimeSource.getInstance().getTime() / 1000));
                    // X-API-Key is the AES-encrypted token@seconds string, with an empty third
                    // argument.
                    httpsConnection.setRequestProperty("X-API-Key", "" + AndroidAesUtil.encrypt(savePassGetCertificate, context, ""));
                    String timeStampValue = savePassGetCertificate.split("@")[1];
                    httpsConnection.setRequestProperty("X-Timestamp", timeStampValue);
                    httpsConnection.setRequestProperty("X-Os", "" + android.os.Build.VERSION.RELEASE);
                    httpsConnection.setRequestProperty("X-Device", "" + android.os.Build.MODEL);

                    // Integrity verify: the access token is not sent as Authorization on
                    // announcement URLs, so here it is used as the Play Integrity token. Otherwise
                    // the limited App Check token is sent as FIREBASE_APP_CHECK; failing that, the
                    // provider's token; failing that, an empty X-Play-Integrity.
                    if (url.contains("homeAnnouncement/integrity/verify")) {
                        String deviceInfo = AndroidAesUtil.encrypt(InputValidator.getDeviceInfo(context) + "@" + savePassGetCertificate.split("@")[1], context, "");
                        httpsConnection.setRequestProperty("X-Device-Info", deviceInfo);

                        if (accessToken != null && !"".equals(accessToken)) {
                            String playIntegrityToken = AndroidAesUtil.encrypt(accessToken + "@" + savePassGetCertificate.split("@")[1], context, "");
                            httpsConnection.setRequestProperty("X-Platform", "ANDROID");
                            httpsConnection.setRequestProperty("X-Integrity-Type", "PLAY_INTEGRITY");
                            httpsConnection.setRequestProperty("X-Play-Integrity", playIntegrityToken);

                        } else {
                            String appCheckToken = globalVariable.getLimitedAppCheckToken();
                            if (appCheckToken != null) {
                                String appCheckTokenSign = AndroidAesUtil.encrypt(appCheckToken + "@" + savePassGetCertificate.split("@")[1], context, "");
                                httpsConnection.setRequestProperty("X-Platform", "ANDROID");
                                httpsConnection.setRequestProperty("X-Integrity-Type", "FIREBASE_APP_CHECK");
                                httpsConnection.setRequestProperty("X-Firebase-AppCheck", appCheckTokenSign);
                            } else {
                                String integrityToken2 = this.tokenProvider.getToken();
                                if (integrityToken2 != null) {
                                    integrityToken2 = AndroidAesUtil.encrypt(integrityToken2 + "@" + savePassGetCertificate.split("@")[1], context, "");
                                    httpsConnection.setRequestProperty("X-Platform", "ANDROID");
                                    httpsConnection.setRequestProperty("X-Integrity-Type", "PLAY_INTEGRITY");
                                    httpsConnection.setRequestProperty("X-Play-Integrity", integrityToken2);
                                } else {
                                    httpsConnection.setRequestProperty("X-Platform", "ANDROID");
                                    httpsConnection.setRequestProperty("X-Integrity-Type", "PLAY_INTEGRITY");
                                    httpsConnection.setRequestProperty("X-Play-Integrity", "");
                                }
                            }
                        }
                    } else if (url.contains("homeAnnouncement/integrity/android/play-integrity/verify")) {
                        String deviceInfo = AndroidAesUtil.encrypt(InputValidator.getDeviceInfo(context) + "@" + savePassGetCertificate.split("@")[1], context, "");
                        httpsConnection.setRequestProperty("X-Device-Info", deviceInfo);

                        String integrityToken2 = this.tokenProvider.getToken();
                        if (integrityToken2 != null) {
                            integrityToken2 = AndroidAesUtil.encrypt(integrityToken2 + "@" + savePassGetCertificate.split("@")[1], context, "");
                            httpsConnection.setRequestProperty("X-Platform", "ANDROID");
                            httpsConnection.setRequestProperty("X-Integrity-Type", "PLAY_INTEGRITY");
                            httpsConnection.setRequestProperty("X-Play-Integrity", integrityToken2);
                        } else {
                            httpsConnection.setRequestProperty("X-Platform", "ANDROID");
                            httpsConnection.setRequestProperty("X-Integrity-Type", "PLAY_INTEGRITY");
                            httpsConnection.setRequestProperty("X-Play-Integrity", "");
                        }
                    } else {
                        // 僅 common/hello 不帶 X-Firebase-AppCheck
                        String appCheckToken = globalVariable.getAppCheckToken();
                        // For all other endpoints the App Check header is added only when a token
                        // exists and the URL is not common/hello.
                        if (appCheckToken != null) {
                            if (!url.contains("common/hello")) {
                                String appCheckTokenSign = AndroidAesUtil.encrypt(appCheckToken + "@" + savePassGetCertificate.split("@")[1], context, "");
                                httpsConnection.setRequestProperty("X-Firebase-AppCheck", appCheckTokenSign);
                            }
                        }
                    }
                }

                // Chunk length 0 selects the default chunk size, so the body streams without a
                // Content-Length; this must be set before getOutputStream.
                httpsConnection.setChunkedStreamingMode(0);

                // Output must be enabled before getOutputStream is called.
                httpsConnection.setDoOutput(true);

                // The body is written as UTF-8; a null body makes write throw, which ends in the
                // generic -9904 result. getOutputStream already opens the connection, so the later
                // connect() has no further effect.
                OutputStream os = httpsConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();

                httpsConnection.connect();

                // 200 reads the normal stream, 502 and 504 return code -9903 without reading a
                // body, and every other status reads the error stream. If the server sent no error
                // body, getErrorStream returns null and the read fails into -9904.
                int responseCode = httpsConnection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    in = httpsConnection.getInputStream();
                } else if (responseCode == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {// 504
                    return "{\"code\":-9903,\"message\":" + this.networkErrorMessage + "}";
                } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN
                        || responseCode == HttpsURLConnection.HTTP_NOT_FOUND
                        || responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR
                        || responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {// 403 // 404 // 500 // 503
                    in = httpsConnection.getErrorStream();
                } else if (responseCode == HttpsURLConnection.HTTP_BAD_GATEWAY) {// 502
                    return "{\"code\":-9903,\"message\":" + this.networkErrorMessage + "}";
                } else if (responseCode == 400) {// 400
                    in = httpsConnection.getErrorStream();
                } else {
                    in = httpsConnection.getErrorStream();
                }
                // Download endpoints: on 200 the body is saved to a file and a JSON-like string
                // with the file name is returned; on any other handled status the error body is
                // read and a fixed code 9999 string is returned.
                if (url.contains("getPayCert") || url.contains("pay/records/detail/paycert") || (url.contains("/pdf/ebpps") && !url.contains("info"))) {
                    // 下載檔案並回傳 filename
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String fileName = "";
                        String disposition = httpsConnection.getHeaderField("Content-Disposition");
                        String contentTypeFile = httpsConnection.getContentType();
                        int contentLengthFile = httpsConnection.getContentLength();
                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("fileName=");
                            if (index > 0) {
                                int len = index + 9;
                                fileName = disposition.substring(len,
                                        disposition.length());
                            }
                        } else {
                            // default file name
                            fileName = "paycert_receipt.pdf";
                        }
                        // The file goes under the app's internal files directory, and the path is
                        // passed through FileUtil.getSafePath before it is opened.
                        String finalPdfPath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
                        finalPdfPath = FileUtil.getSafePath(finalPdfPath);
                        // opens an output stream to save into file
                        FileOutputStream outputStream = new FileOutputStream(finalPdfPath);

                        // Copies the body in 4096-byte chunks until read returns -1.
                        int bytesRead = -1;
                        byte[] buffer = new byte[4096];
                        while ((bytesRead = in.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        outputStream.close();
                        in.close();
                        contentAsString = "{\"code\":1,\"message\":下載成功,\"fileName\":" + fileName + "}";
                    } else {
                        contentAsString = readAsString(in);
                        contentAsString = "{\"code\":9999,\"message\":下載失敗}";
                    }
                } else {
                    contentAsString = readAsString(in);
                }
                List<String> cookieList = connection.getHeaderFields().get(setCookieHeader);

                if (cookieList != null) {
                    for (String cookie : cookieList) {
                    }
                }
                // Disconnects only after the body and headers have been read.
                httpsConnection.disconnect();
            } else if (connection instanceof HttpURLConnection) {
                // The plain-HTTP branch sends cookies, a Content-Type chosen only by "oauth", and
                // Authorization on every URL, announcement ones included; it sends none of the X-
                // or integrity headers and does not use chunked mode.
                HttpURLConnection httpConnection = (HttpURLConnection) connection;

                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                if (url.contains("oauth")) {
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                } else {
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }

                if (accessToken != null && !"".equals(accessToken)) {
                    String authToken = "Bearer " + accessToken;
                    httpConnection.setRequestProperty("Authorization", authToken);
                } else {
                    String credential = AndroidSecureUtil.build(context, this.nativeLogicData);
                    byte[] textBytes = Base64.encode(credential.getBytes(), Base64.NO_WRAP);
                    credential = new String(textBytes);
                    httpConnection.setRequestProperty("Authorization", "Basic " + credential);
                }
                // 設定 READ TIMEOUT
                httpConnection.setReadTimeout(this.timeoutMillis);
                // 設定 CONNECT_TIMEOUT
                httpConnection.setConnectTimeout(this.timeoutMillis);
                // 設定 REQUEST METHOD
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);

                OutputStream os = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();

                httpConnection.connect();

                int responseCode = httpConnection.getResponseCode();

                // The constants are inherited from HttpURLConnection, so the values match the
                // HTTPS branch; here, though, 504 returns the system message instead of the
                // network message.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    in = httpConnection.getInputStream();
                } else if (responseCode == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {// 504
                    return "{\"code\":-9903,\"message\":" + this.systemErrorMessage + "}";
                } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN
                        || responseCode == HttpsURLConnection.HTTP_NOT_FOUND
                        || responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR
                        || responseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {// 403 // 404 // 500 // 503
                    in = httpConnection.getErrorStream();
                } else if (responseCode == HttpsURLConnection.HTTP_BAD_GATEWAY) {// 502
                    return "{\"code\":-9903,\"message\":" + this.networkErrorMessage + "}";
                } else if (responseCode == 400) {// 400
                    in = httpConnection.getErrorStream();
                } else {
                    in = httpConnection.getErrorStream();
                }

                // 下載檔案並回傳 filename
                if (url.contains("getPayCert") || url.contains("pay/records/detail/paycert") || (url.contains("/pdf/ebpps") && !url.contains("info"))) {
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String fileName = "";
                        String disposition = httpConnection.getHeaderField("Content-Disposition");
                        String contentTypeFile = httpConnection.getContentType();
                        int contentLengthFile = httpConnection.getContentLength();
                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("fileName=");
                            if (index > 0) {
                                int len = index + 9;
                                fileName = disposition.substring(len,
                                        disposition.length());
                            }
                        } else {
                            // default file name
                            fileName = "paycert_receipt.pdf";
                        }
                        String finalPdfPath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
                        finalPdfPath = FileUtil.getSafePath(finalPdfPath);
                        // opens an output stream to save into file
                        FileOutputStream outputStream = new FileOutputStream(finalPdfPath);

                        int bytesRead = -1;
                        byte[] buffer = new byte[4096];
                        while ((bytesRead = in.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        outputStream.close();
                        in.close();
                        contentAsString = "{\"code\":1,\"message\":下載成功,\"fileName\":" + fileName + "}";
                    } else {
                        contentAsString = readAsString(in);
                        contentAsString = "{\"code\":9999,\"message\":下載失敗}";
                    }
                }else{
                    contentAsString = readAsString(in);
                }

                // The full response body, or the download result string, is logged under TAG.
                this.globalVariable.logLongString(TAG, "contentAsString is " + contentAsString);

                List<String> cookieList = connection.getHeaderFields().get(setCookieHeader);

                if (cookieList != null) {
                    for (String cookie : cookieList) {
                        // As in sendGet, only the first cookie parsed from each Set-Cookie line is
                        // stored in the shared store.
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            Log.getStackTraceString(e);
            try {
                JSONObject exceptionObject = new JSONObject();
                exceptionObject.put("code", -9902);
                exceptionObject.put("message", this.contactServiceMessage);
                exceptionObject.put("exception", Log.getStackTraceString(e));
                return exceptionObject.toString();
            }catch (Exception ex) {
                Log.getStackTraceString(ex);
                return "{\"code\":-9902,\"message\":" + this.contactServiceMessage + "}";
            }
        } catch (SSLHandshakeException e) {
            Log.getStackTraceString(e);
            try {
                JSONObject exceptionObject = new JSONObject();
                exceptionObject.put("code", -9902);
                exceptionObject.put("message", this.contactServiceMessage);
                exceptionObject.put("exception", Log.getStackTraceString(e));
                return exceptionObject.toString();
            }catch (Exception ex) {
                Log.getStackTraceString(ex);
                return "{\"code\":-9902,\"message\":" + this.contactServiceMessage + "}";
            }
        } catch (SocketTimeoutException e) {
            Log.getStackTraceString(e);
            return "{\"code\":-9903,\"message\":" + this.systemErrorMessage + "}";
        } catch (Exception e) {
            Log.getStackTraceString(e);
            try {
                JSONObject exceptionObject = new JSONObject();
                exceptionObject.put("code", -9904);
                exceptionObject.put("message", this.networkErrorMessage);
                exceptionObject.put("exception", Log.getStackTraceString(e));
                return exceptionObject.toString();
            }catch (Exception ex) {
                Log.getStackTraceString(ex);
                return "{\"code\":-9904,\"message\":" + this.networkErrorMessage + "}";
            }
        } finally {
            // Runs after every return inside the try, so even the 502/504 and error results are
            // timed and logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
            //user 取得回應時間
            long executionTime = System.currentTimeMillis() - startTime;

            try {
                HashMap<String, String> otherParameters = new HashMap<String, String>();
                otherParameters.put("execution_time", "" + executionTime);
                // The hash of the stored preference is logged with the timing; failures are
                // swallowed and do not affect the result.
                otherParameters.put("phoneNo", IdHasher.hash(globalVariable.getEncryptedPreference("mmMyKey", context, true)));
                globalVariable.logApiEvent(context, "api_execution_time", apiEndpoint, otherParameters, "");
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }

        // Null when the opened connection was neither HTTPS nor HTTP.
        return contentAsString;
    }

    /**
     * Reads line by line and appends with no separator, so line breaks are dropped ("a\nb" becomes
     * "ab"). The platform default charset is used. The stream is not closed here, since callers
     * close it in their finally blocks; a null stream throws NullPointerException.
     */
    public String readAsString(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String current_read = null;
        while ((current_read = reader.readLine()) != null) {
            sb.append(current_read);
        }
        return sb.toString();
    }
}
