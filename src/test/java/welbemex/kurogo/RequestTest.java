/*
 * Tests the request layer. ResponseParser reads the response/error envelope and hands the response
 * node to a listener whose return value becomes success. ApiException sorts missing and 401
 * responses. ApiRequest.pendingUrls keeps a second identical request from being sent while the
 * first is still out. The hello stores the root URL, the home URL and the device id, and
 * Network.requestBuilder sends that device id as a header.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

import app.config.AppConfig;
import app.request.ApiException;
import app.request.ApiRequest;
import app.request.Network;
import app.request.OutboundLinkRequest;
import app.request.ResponseParser;

/** The rules the requests of jobs 1 and 2 rest on: envelope, errors, de-duplication, hello values. */
public class RequestTest extends SiteTest {

    @Test
    public void envelopeErrorsAndSuccessReachTheParserAndListener() {
        ResponseParser parser = new ResponseParser();
        // An error object gives a false result with its code, title and message copied onto
        // parser.error.
        assertFalse(parser.parse("{\"response\":null,\"error\":{\"code\":7,\"title\":\"T\",\"message\":\"M\"}}", n -> true));
        assertEquals(7, parser.error.code);
        assertEquals("T", parser.error.title);
        assertEquals("M", parser.error.message);

        parser = new ResponseParser();
        // Malformed JSON also gives false, with some error set.
        assertFalse(parser.parse("{bad", n -> true));
        assertNotNull(parser.error);

        // The array lets the lambda store the node; the listener then returns false, since the
        // node is not null.
        JsonNode[] got = new JsonNode[1];
        // parse returns true because the envelope was read, yet success is false because the
        // listener refused, so the two results differ.
        assertTrue(parser.parse("{\"response\":{\"a\":1},\"error\":null}", n -> (got[0] = n) == null));
        assertFalse(parser.success);
        assertEquals(1, got[0].get("a").asInt());
        assertTrue(parser.parse("{\"response\":{},\"error\":null}", n -> true) && parser.success);

        // A null response is counted as an error response, yet handleError does not treat it as
        // handled; a 401 is handled.
        assertFalse(ApiException.handleError(null));
        assertTrue(ApiException.isErrorResponse(null));
        assertTrue(ApiException.handleError(new Response.Builder().request(new Request.Builder().url(url("x")).build())
                .protocol(Protocol.HTTP_1_1).code(401).message("").body(ResponseBody.create(null, "")).build()));
    }

    @Test
    public void aPendingUrlIsSentOnceAndReleasedByItsAnswer() {
        ApiRequest request = new OutboundLinkRequest();
        request.execute();
        // The second call finds the URL still pending and sends nothing.
        request.execute();
        // The pending URL is released only by its answer, so both conditions are waited for.
        waitFor("answer", () -> !server.outboundLinks.isEmpty() && ApiRequest.pendingUrls.isEmpty());
        settle();
        assertEquals(1, server.outboundLinks.size());
        // With the URL released, the same request is sent again and reaches the server a second
        // time.
        request.execute();
        waitFor("second request", () -> server.outboundLinks.size() == 2);
    }

    @Test
    public void helloValuesAreStoredAndSentWithLaterRequests() {
        launchHome();
        assertEquals(server.rootUrl(), AppConfig.getString("rootURL", null));
        assertEquals(url("home/index.html"), AppConfig.getHomeUrl());
        assertEquals(server.deviceHeader, AppConfig.deviceId);
        // Every later request built by Network carries the device id from the hello in
        // X-Kurogo-Device.
        assertEquals(server.deviceHeader, Network.requestBuilder(url("x")).build().header("X-Kurogo-Device"));
    }
}
