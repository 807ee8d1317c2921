/*
 * Tests the app's request path against a local HttpServer whose reply depends only on the URL
 * path. The tests cover form encoding of name/value pairs, JSON replies parsed into
 * NetworkResponseModel, the mapping of HTTP statuses and refused connections to the project's
 * error types, and the disk cache reloaded from its directory. Each request goes through
 * RequestBuilder and VolleyManager after AppDriver.pointAt redirects the app's base URLs. The main
 * looper is then idled until one of the two listeners fires.
 */
package com.dalvazo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.start.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The core that every call and stored state goes through: encoding, parsing, errors, the cache. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCoreTest {
    private static HttpServer sServer;

    /** A server on 127.0.0.1 that answers /STATUS with that status, and /bad with no JSON. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which local() reads back.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/", exchange -> {
            // Strips the leading slash, so "/401" becomes "401". That string is then used as the
            // status code unless it is "bad".
            String path = exchange.getRequestURI().getPath().substring(1);
            // Every numeric path gets the same failed-signup JSON whatever the status, so only the
            // status decides success or error.
            byte[] body = (path.equals("bad") ? "not json" : "{\"success\":false,\"errors\":{\"email\":[\"Email taken\"]}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("bad") ? 200 : Integer.parseInt(path), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop(0);
    }

    @Test
    public void encodingKeepsOrderRepeatedNamesAndNullValues() {
        // Expects null to become an empty value, a space to become '+', '&' and '=' to be
        // percent-escaped, and the repeated "question-7" name and the pair order to be kept.
        String encoded = UrlEncoder.encode(Arrays.asList(new RbNameValuePair("question-7", 1L),
                new RbNameValuePair("notes", null), new RbNameValuePair("question-7", "a b&c=d")));
        assertEquals("question-7=1&notes=&question-7=a+b%26c%3Dd", encoded);
        assertEquals("", UrlEncoder.encode(Arrays.<RbNameValuePair>asList()));
    }

    @Test
    public void replyIsParsedIntoTheModel() {
        // A 200 reply is delivered to the listener. getErrorString yields the first message under
        // errors, here the email one.
        Object[] result = send(local(), Request.Method.GET, "/200");
        NetworkResponseModel model = (NetworkResponseModel) result[0];
        assertEquals(false, model.getSuccess());
        assertEquals("Email taken", model.getErrorString());
    }

    @Test
    public void statusAndConnectionFailuresBecomeTheProjectsErrors() {
        // Each status maps to its own type. 401 becomes AuthFailureError, 503 becomes ServerError,
        // and a 200 whose body is not JSON becomes Volley's ParseError.
        assertTrue(send(local(), Request.Method.GET, "/401")[1] instanceof AuthFailureError);
        assertTrue(send(local(), Request.Method.POST, "/503")[1] instanceof ServerError);
        assertTrue(send(local(), Request.Method.GET, "/bad")[1] instanceof com.android.volley.ParseError);
        // Nothing listens on port 1, so the connection is refused.
        String closed = "http://127.0.0.1:1";
        // A refused GET gets its own NoConnectionGetError, while a refused POST gets
        // NoConnectionError with a user-facing message.
        assertTrue(send(closed, Request.Method.GET, "/200")[1] instanceof NoConnectionGetError);
        VolleyError post = (VolleyError) send(closed, Request.Method.POST, "/200")[1];
        assertTrue(post instanceof NoConnectionError);
        assertEquals("Please check your internet connection", post.getMessage());
    }

    @Test
    public void cacheIsKeptAcrossInstances() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "core-test");
        DiskBasedCache.init(dir);
        DiskBasedCache.getIsntance().put("USER_MODEL", "{\"username\":\"ann\"}");
        DiskBasedCache.getIsntance().put("bid/1", "x");
        // Initialising again on the same directory forces reads to come from disk, which shows the
        // entries outlive the instance.
        DiskBasedCache.init(dir);
        assertEquals("{\"username\":\"ann\"}", DiskBasedCache.getIsntance().get("USER_MODEL"));
        DiskBasedCache.getIsntance().remove("USER_MODEL");
        assertNull(DiskBasedCache.getIsntance().get("USER_MODEL"));
        // clear drops every key, including "bid/1", which was never removed on its own.
        DiskBasedCache.getIsntance().clear();
        assertNull(DiskBasedCache.getIsntance().get("bid/1"));
    }

    private static String local() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    /** Sends through the app's own builder and queue; returns {reply, error}. */
    private Object[] send(String base, int method, String path) {
        // Every test resets the base URLs here, so a test that pointed them at the closed port
        // does not affect later ones.
        AppDriver.pointAt(base);
        // Slot 0 receives the reply and slot 1 the error. An array is used because the listener
        // lambdas cannot assign local variables.
        Object[] result = new Object[2];
        VolleyManager.addRequest(new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint(path).setMethod(method).addBodyParameter("a", "b")
                .setListener(reply -> result[0] = reply).setErrorListener(error -> result[1] = error)
                .setTag(this).build());
        // Volley delivers on the main looper, so the looper is idled until either slot is set,
        // failing after 10 seconds.
        assertTrue(AppDriver.idleUntil(() -> result[0] != null || result[1] != null, 10000));
        return result;
    }
}
