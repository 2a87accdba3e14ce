/*
 * Checks how RequestTask turns each kind of server answer into the callback a screen receives. A
 * local HttpServer on the app's host answers three paths with a fixed status and body. post()
 * sends one request and waits until either callback has filled result, and callback records which
 * one ran.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the app's request client (RequestTask over ApiClient) turns server answers into what the screens' callbacks get. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private HttpServer server;
    /**
     * Written by the anonymous handler; it stays null until a callback runs, and post() waits on
     * that.
     */
    private final Map<String, Object>[] result = new Map[1];
    private String callback;

    @Before
    public void startServer() throws Exception {
        Screens.prepareDevice();
        // a server on the app's host that answers each path with a fixed status and body
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        answer("list", 200, "[{\"id\":1},{\"id\":2}]");
        answer("expired", 200, "{\"code\":-9900,\"message\":\"token失效\"}");
        answer("gateway", 502, "<html>Bad Gateway</html>");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(String path, int status, String body) {
        server.createContext("/" + path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, and closing the stream ends the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void post(String path) {
        // The arguments are method, path, token, an empty parameter map, the context and the
        // handler.
        new RequestTask().execute("POST", path, "token", new HashMap<String, Object>(), RuntimeEnvironment.getApplication(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> response) {
                        callback = "onPostExecute";
                        result[0] = response;
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> response) {
                        callback = "loginTimeOut";
                        result[0] = response;
                    }
                });
        Screens.waitUntil(path, () -> result[0] != null);
    }

    @Test
    public void aListAnswerReachesTheScreenUnderList() {
        post("list");
        assertEquals("onPostExecute", callback);
        // A top-level JSON array is handed on under the key "list", here with 2 entries.
        assertEquals(2, ((List<?>) result[0].get("list")).size());
    }

    @Test
    public void anExpiredTokenGoesToLoginTimeOut() {
        post("expired");
        // Status 200 is not enough: a body with code -9900 goes to loginTimeOut instead of
        // onPostExecute.
        assertEquals("loginTimeOut", callback);
    }

    @Test
    public void gatewayAndNetworkFailuresBecomeTheAppsOwnCodes() {
        post("gateway");
        assertEquals("onPostExecute", callback);
        // A 502 with an HTML body still reaches onPostExecute, but as code -9903.
        assertEquals(-9903, result[0].get("code"));

        // Cleared so that the next wait only ends on the new answer.
        result[0] = null;
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network the client answers -9901 and no list, even though /list would
        // have answered.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        post("list");
        assertEquals(-9901, result[0].get("code"));
        assertNull(result[0].get("list"));
    }
}
