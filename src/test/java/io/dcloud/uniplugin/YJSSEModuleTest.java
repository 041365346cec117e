/*
 * Checks the server-sent events module against a local MockWebServer. Each open sends one request
 * and reports the stream through a kept-alive callback: onOpen, one onMessage per data event, then
 * onClosed, or onError when the connection fails. The tests cover how method and body shape the
 * request, failure on an error status or a bad URL, and cancelling by a second open or by close. A
 * stream cancelled that way ends in onError instead of its next message.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import host.HostTest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class YJSSEModuleTest extends HostTest {
    /**
     * A fresh server per test, bound to loopback on a free port; server.url() gives the address
     * each call uses.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private static MockResponse events(String body) {
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body);
    }

    private static String event(String event, String result) {
        // Every stream event comes through the same kept-alive callback, so all such lines share
        // YJSSEModule.open as their source.
        return "{'from':'YJSSEModule.open','invokeAndKeepAlive':{'event':'" + event + "','result':'" + result + "'}}";
    }

    @Test
    public void getSendsBodyAsQueryAndStreamsEvents() throws InterruptedException {
        // The second event also has id and event fields, but only its data is reported in
        // onMessage.
        server.enqueue(events("data: one\n\nid: 2\nevent: note\ndata: two\n\n"));
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "','method':'get','headers':{'X-Token':'t'},'body':{'q':5}}]");
        // printed(4) keeps waiting until all four lines are there, since they can arrive after the
        // call returns.
        assertEquals(json(event("onOpen", "已连接"), event("onMessage", "one"), event("onMessage", "two"),
                event("onClosed", "已断开")), printed(4));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        // With GET, the body object becomes the query string, q=5 here.
        assertEquals("/sse?q=5", request.getPath());
        assertEquals("t", request.getHeader("X-Token"));
    }

    @Test
    public void postSendsBodyAsJson() throws InterruptedException {
        server.enqueue(events("data: ok\n\n"));
        // Method is matched regardless of case: both get and POST work.
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "','method':'POST','body':{'a':1}}]");
        assertEquals(json(event("onOpen", "已连接"), event("onMessage", "ok"), event("onClosed", "已断开")), printed(3));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        // With POST, the body is sent as JSON text with a JSON content type.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
    }

    @Test
    public void errorStatusGivesOnError() throws InterruptedException {
        server.enqueue(new MockResponse().setResponseCode(500));
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "','method':'get'}]");
        // A 500 status gives only onError, with no onOpen or onClosed. The result is the failure
        // text, a space, and nothing after it.
        assertEquals(json(event("onError", "连接失败 ")), printed(1));
        // no method: a GET
        server.enqueue(new MockResponse().setResponseCode(500));
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "'}]");
        assertEquals(json(event("onError", "连接失败 ")), printed(1));
        // The first takeRequest consumes the first open's request, so the second one reads the
        // request sent without a method.
        server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET", server.takeRequest(1, TimeUnit.SECONDS).getMethod());
    }

    @Test
    public void badUrlGivesOnError() {
        host.call("YJSSEModule open [{'url':'not a url','method':'get'}]");
        JSONObject error = ((JSONObject) printed(1).get(0)).getJSONObject("invokeAndKeepAlive");
        assertEquals("onError", error.getString("event"));
        // For a URL that fails to parse, the parser's message follows the failure text after the
        // space.
        assertEquals("连接失败 Expected URL scheme 'http' or 'https' but no scheme was found for not a ...", error.getString("result"));
    }

    @Test
    public void secondOpenCancelsTheFirstStream() {
        // throttleBody sends 11 bytes every 4 seconds. The first event, data: one plus the blank
        // line, is exactly 11 bytes and arrives at once, while the second is held back long enough
        // for the next open to cut in.
        server.enqueue(events("data: one\n\ndata: two\n\n").throttleBody(11, 4, TimeUnit.SECONDS));
        server.enqueue(events("data: ok\n\n"));
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "','method':'get'}]");
        assertEquals(json(event("onOpen", "已连接"), event("onMessage", "one")), printed(2));
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "','method':'get'}]");
        // Four lines: the three from the second stream plus the failure that ends the first. They
        // may come in any order, hence containsAll rather than equality.
        List<Object> printed = printed(4);
        assertTrue(printed.containsAll(json(event("onOpen", "已连接"), event("onMessage", "ok"), event("onClosed", "已断开"))));
        // the first stream ends in a failure, not in its next message
        assertTrue(printed.toString(), printed.toString().contains("连接失败"));
        assertEquals(4, printed.size());
    }

    @Test
    public void closeCancelsTheStream() {
        // Close with no stream open still answers onClosed through invoke.
        assertEquals(json("{'from':'YJSSEModule.close','invoke':{'event':'onClosed'}}"), call("YJSSEModule close [{}]"));
        server.enqueue(events("data: one\n\ndata: two\n\n").throttleBody(11, 4, TimeUnit.SECONDS));
        host.call("YJSSEModule open [{'url':'" + server.url("/sse") + "','method':'get'}]");
        assertEquals(json(event("onOpen", "已连接"), event("onMessage", "one")), printed(2));
        List<Object> closed = call("YJSSEModule close [{}]");
        // Both lines are already printed when call returns: the close answer first, then the
        // cancelled stream's failure.
        assertEquals(json("{'from':'YJSSEModule.close','invoke':{'event':'onClosed'}}").get(0), closed.get(0));
        // the cancelled stream ends in a failure, not in the next message
        assertEquals(2, closed.size());
        assertTrue(((JSONObject) closed.get(1)).getJSONObject("invokeAndKeepAlive").getString("result").startsWith("连接失败"));
    }
}
