/*
 * Robolectric tests that drive the bridge's native entry points and check, in order, the text
 * lines that DayHost records for each exchange ("exchange N") or socket ("socket N"). Each test
 * gets a fresh MockWebServer from the rule, except where it opens a raw ServerSocket itself. The
 * bridge calls are made with ids taken from a shared counter, and next() then waits on that id's
 * queue for the frames that follow. The helpers fill in defaults for client_native and
 * exchange_native. rest() grants demand and collects the lines up to DONE, so a test can check a
 * whole exchange at once.
 */
package dev.privovio.day.bridge.day_part_http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.privovio.day.bridge.DayBridge;
import host.DayHost;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class DayPartHttpBridgeTest {
    /**
     * Exchanges and sockets both draw ids from this counter, and DayHost keeps its queues in a
     * static map that lasts across tests, so a fresh id keeps each test's lines apart.
     */
    private static final AtomicLong IDS = new AtomicLong(1);
    /**
     * Passed wherever no body bytes, PKCS#12 data or header block is wanted.
     */
    private static final byte[] NONE = new byte[0];

    @Rule public final MockWebServer server = new MockWebServer();

    @Before public void load() {
        DayHost.load();
    }

    /**
     * All four leading ints are zero here; the timeout test instead sets the second to 200, and
     * the cache test sets the third to 1 << 20.
     */
    private static long client(boolean trustUi, byte[] pkcs12, String password) throws Exception {
        return DayPartHttpBridge.client_native(0, 0, 0, 0, trustUi, pkcs12, password);
    }

    /**
     * Sends an empty header block and cache policy 0. The kind argument picks the body source, as
     * requestBodies shows: 0 for none, 1 for bytes, 2 for the file at path, and 3 for a body
     * pulled through NEED_BODY and body_native. The returned id names the queue to read.
     */
    private long exchange(long client, String method, String url, int kind, byte[] bytes, String path, long length, int readTimeout) {
        long id = IDS.getAndIncrement();
        DayPartHttpBridge.exchange_native(client, method, url, "", kind, bytes, path, length, readTimeout, 0, id);
        return id;
    }

    /**
     * A plain GET of the server root with a 5000 read timeout, where only the cache policy varies.
     */
    private long get(long client, int cachePolicy) {
        long id = IDS.getAndIncrement();
        DayPartHttpBridge.exchange_native(client, "GET", server.url("/").toString(), "", 0, NONE, "", 0, 5000, cachePolicy, id);
        return id;
    }

    /**
     * Waits at most ten seconds, so a missing frame fails and names the stalled exchange or socket
     * instead of hanging the run.
     */
    private static String next(String who) throws InterruptedException {
        String line = DayHost.lines(who).poll(10, TimeUnit.SECONDS);
        assertNotNull("no line for " + who, line);
        return line;
    }

    private static String next(long exchange) throws InterruptedException {
        return next("exchange " + exchange);
    }

    /// Grants demand and gives every line up to the end.
    private static List<String> rest(long exchange) throws InterruptedException {
        // No CHUNK is emitted until demand is granted (see the 300 ms poll in
        // exchangeSendsHeadersAndStreamsByDemand), so demand has to come first. The list that is
        // returned ends with DONE.
        DayPartHttpBridge.demand_native(exchange, 100);
        List<String> lines = new ArrayList<>();
        while (!lines.contains("DONE")) lines.add(next(exchange));
        return lines;
    }

    /**
     * Two clients get distinct handles. Once one is released, an exchange on it gives FAILED with
     * -5 (DayHttp.OTHER) followed by DONE, and a socket open on it gives WS_FAILED with the same
     * code.
     */
    @Test public void releasedClientFailsExchangesAndSockets() throws Exception {
        long released = client(false, NONE, "");
        assertNotEquals(released, client(false, NONE, ""));
        DayPartHttpBridge.client_release_native(released);
        long e = exchange(released, "GET", server.url("/").toString(), 0, NONE, "", 0, 5000);
        assertEquals(List.of("FAILED -5 the client was released", "DONE"), rest(e));
        DayPartHttpBridge.ws_open_native(released, server.url("/").toString(), "", "", 99);
        assertEquals("WS_FAILED -5 the client was released", next("socket 99"));
    }

    /**
     * The id is drawn here rather than through exchange(), which always sends an empty header
     * block. "X-Ask\none" alternates name and value, the same layout DayHttp.headerBlock produces.
     */
    @Test public void exchangeSendsHeadersAndStreamsByDemand() throws Exception {
        server.enqueue(new MockResponse().setHeader("X-Reply", "yes").setBody("hello"));
        long e = IDS.getAndIncrement();
        String url = server.url("/a").toString();
        DayPartHttpBridge.exchange_native(client(false, NONE, ""), "GET", url, "X-Ask\none", 0, NONE, "", 0, 5000, 0, e);
        String head = next(e);
        // HEAD carries status, URL, the response headers (with newlines shown as \n) and the
        // length, which is 5 for "hello".
        assertTrue(head, head.startsWith("HEAD 200 " + url + " ") && head.contains("X-Reply\\nyes") && head.endsWith(" 5"));
        assertEquals("one", server.takeRequest().getHeader("X-Ask"));
        // A 300 ms poll that comes back empty shows the body is held back until demand arrives.
        assertNull(DayHost.lines("exchange " + e).poll(300, TimeUnit.MILLISECONDS));
        List<String> rest = rest(e);
        assertEquals("CHUNK hello", rest.get(0));
        assertTrue(rest.get(1).startsWith("METRICS "));
        assertEquals(List.of("END", "DONE"), rest.subList(2, 4));
    }

    @Test public void requestBodies() throws Exception {
        long c = client(false, NONE, "");
        String url = server.url("/").toString();
        // One response is queued for each of the four requests below.
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse());

        byte[] big = new byte[150000];
        // A non-zero last byte makes a truncated body fail the array comparison.
        big[149999] = 7;
        long e = exchange(c, "POST", url, 1, big, "", 0, 5000);
        // Progress is reported per 64 KiB: 65536, then 131072, then the total of 150000.
        assertEquals(List.of("SENT 65536 150000", "SENT 131072 150000", "SENT 150000 150000"),
                List.of(next(e), next(e), next(e)));
        assertArrayEquals(big, server.takeRequest().getBody().readByteArray());

        File file = File.createTempFile("body", ".txt");
        Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
        e = exchange(c, "PUT", url, 2, NONE, file.getPath(), 0, 5000);
        // Kind 2 reads the 11 bytes of "from a file" from the temp file, so both sent and total
        // are 11.
        assertEquals("SENT 11 11", next(e));
        assertEquals("from a file", server.takeRequest().getBody().readUtf8());

        // With length -1 the size is unknown, so SENT reports a total of -1. The bridge asks for
        // up to 65536 bytes at a time, and answering with an empty array ends the body.
        e = exchange(c, "POST", url, 3, NONE, "", -1, 5000);
        assertEquals("NEED_BODY 65536", next(e));
        DayPartHttpBridge.body_native(e, "pulled".getBytes(StandardCharsets.UTF_8));
        assertEquals("SENT 6 -1", next(e));
        assertEquals("NEED_BODY 65536", next(e));
        DayPartHttpBridge.body_native(e, NONE);
        assertEquals("pulled", server.takeRequest().getBody().readUtf8());

        // Even a kind 0 POST carries Content-Length 0. Only the server side is checked here, so
        // the id is ignored.
        exchange(c, "POST", url, 0, NONE, "", 0, 5000);
        RecordedRequest empty = server.takeRequest();
        assertEquals("POST", empty.getMethod());
        assertEquals("0", empty.getHeader("Content-Length"));
    }

    /**
     * A cancel while the exchange waits for demand yields FAILED -1 (DayHttp.CANCELLED) and DONE.
     * The empty 300 ms poll shows that no CHUNK or END follows.
     */
    @Test public void cancelWhileWaitingForDemandEndsTheExchange() throws Exception {
        server.enqueue(new MockResponse().setBody("never read"));
        long e = get(client(false, NONE, ""), 0);
        assertTrue(next(e).startsWith("HEAD 200"));
        DayPartHttpBridge.exchange_cancel_native(e);
        assertTrue(next(e).startsWith("FAILED -1 "));
        assertEquals("DONE", next(e));
        assertNull(DayHost.lines("exchange " + e).poll(300, TimeUnit.MILLISECONDS));
    }

    @Test public void cacheServesRepeatsUntilForcedOrCleared() throws Exception {
        // The client gets a cache only while DayBridge.ctx is set.
        DayBridge.ctx = RuntimeEnvironment.getApplication();
        long c = DayPartHttpBridge.client_native(0, 0, 1 << 20, 0, false, NONE, "");
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=600").setBody("kept"));
        // Index 2 is the METRICS line, after HEAD and CHUNK. The first GET goes to the network;
        // the second is answered from the cache, so the server has seen only one request. Policy 1
        // bypasses the cache, and cache_clear_native(0) makes the next policy 0 GET reach the
        // server, for three requests in all.
        assertTrue(rest(get(c, 0)).get(2).contains(" fromCache 0 "));
        assertTrue(rest(get(c, 0)).get(2).contains(" fromCache 1 "));
        assertEquals(1, server.getRequestCount());
        assertTrue(rest(get(c, 1)).get(2).contains(" fromCache 0 "));
        assertEquals(2, server.getRequestCount());
        DayPartHttpBridge.cache_clear_native(0);
        rest(get(c, 0));
        assertEquals(3, server.getRequestCount());
    }

    private static HeldCertificate localhost() {
        // A self-signed certificate for localhost, which the platform trust store does not accept.
        return new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    }

    @Test public void untrustedServerIsAQuestion() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost()).build().sslSocketFactory(), false);
        // With trustUi set, the untrusted server certificate becomes a QUESTION frame. Answering 1
        // lets the request through to HEAD 200, while 2 and 0 both fail with -3 (DayHttp.TLS).
        int[] answers = {1, 2, 0};
        String[] outcomes = {"HEAD 200 ", "FAILED -3 ", "FAILED -3 "};
        for (int i = 0; i < answers.length; i++) {
            server.enqueue(new MockResponse());
            long e = get(client(true, NONE, ""), 0);
            String[] question = next(e).split(" ");
            // The string field after these four may contain spaces, so only the leading four words
            // and the final int are compared.
            assertEquals(List.of("QUESTION", "1", "localhost", "0"), List.of(question).subList(0, 4));
            assertEquals("1", question[question.length - 1]);
            DayPartHttpBridge.answer_native(e, 1, answers[i]);
            assertTrue(outcomes[i], next(e).startsWith(outcomes[i]));
        }
    }

    /**
     * The server requires a client certificate and trusts only mine. The PKCS#12 store is built in
     * memory, with "secret" protecting both the key entry and the store.
     */
    @Test public void clientCertificateReachesTheServer() throws Exception {
        HeldCertificate mine = new HeldCertificate.Builder().build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost())
                .addTrustedCertificate(mine.certificate()).build().sslSocketFactory(), false);
        server.requireClientAuth();
        server.enqueue(new MockResponse());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("me", mine.keyPair().getPrivate(), "secret".toCharArray(), new Certificate[] {mine.certificate()});
        ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
        store.store(pkcs12, "secret".toCharArray());
        long e = get(client(true, pkcs12.toByteArray(), "secret"), 0);
        // The server certificate is still self-signed, so a QUESTION comes before the request can
        // proceed.
        assertTrue(next(e).startsWith("QUESTION 1 "));
        DayPartHttpBridge.answer_native(e, 1, 1);
        assertTrue(next(e).startsWith("HEAD 200 "));
        // The first peer certificate the server saw is mine, so the client certificate was
        // actually presented.
        assertEquals(mine.certificate(), server.takeRequest().getHandshake().peerCertificates().get(0));
    }

    @Test public void failuresCarryTheirSentinel() throws Exception {
        long c = client(false, NONE, "");
        // An unparsable URL yields -6 (DayHttp.BAD_REQUEST).
        assertTrue(next(exchange(c, "GET", "not a url", 0, NONE, "", 0, 5000)).startsWith("FAILED -6 "));

        int closed;
        // Binding port 0 and then closing the socket leaves a local port with no listener, so the
        // connect fails with -4 (DayHttp.NO_CONNECTION).
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertTrue(next(exchange(c, "GET", "http://127.0.0.1:" + closed + "/", 0, NONE, "", 0, 5000)).startsWith("FAILED -4 "));

        // Headers are delayed 3 s against a client whose second setting is 200, which gives -2
        // (DayHttp.TIMED_OUT).
        server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
        long timed = DayPartHttpBridge.client_native(0, 200, 0, 0, false, NONE, "");
        assertTrue(next(get(timed, 0)).startsWith("FAILED -2 "));

        // The pulled body is never supplied, so after NEED_BODY the exchange's 200 read timeout
        // also ends it with -2.
        long e = exchange(c, "POST", server.url("/").toString(), 3, NONE, "", -1, 200);
        assertEquals("NEED_BODY 65536", next(e));
        assertTrue(next(e).startsWith("FAILED -2 "));
    }

    @Test public void webSocketTalksBothWays() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The server answers with "chat" out of the offered "chat, superchat", sends text "hi" and
        // binary 01 02 on open, and echoes any close it receives.
        server.enqueue(new MockResponse().setHeader("Sec-WebSocket-Protocol", "chat").withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                ws.send("hi");
                ws.send(ByteString.of((byte) 1, (byte) 2));
            }

            @Override public void onMessage(WebSocket ws, String text) {
                heard.add(text);
            }

            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                heard.add(bytes.hex());
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, reason);
            }
        }));
        long s = IDS.getAndIncrement();
        String who = "socket " + s;
        DayPartHttpBridge.ws_open_native(client(false, NONE, ""), "ws" + server.url("/").toString().substring(4), "", "chat, superchat", s);
        assertEquals(List.of("WS_OPEN chat", "WS_TEXT hi", "WS_BINARY 0102"), List.of(next(who), next(who), next(who)));
        // The boolean picks the frame type: false sends text, heard as "yo", and true sends
        // binary, heard as hex "03".
        assertTrue(DayPartHttpBridge.ws_send_native(s, false, "yo".getBytes(StandardCharsets.UTF_8)));
        assertTrue(DayPartHttpBridge.ws_send_native(s, true, new byte[] {3}));
        assertEquals(List.of("yo", "03"), List.of(heard.poll(10, TimeUnit.SECONDS), heard.poll(10, TimeUnit.SECONDS)));
        DayPartHttpBridge.ws_close_native(s, 1000, "bye");
        // The echoed close reports 1000 "bye" and then DONE, and a send to an id that was never
        // opened returns false.
        assertEquals(List.of("WS_CLOSED 1000 bye", "DONE"), List.of(next(who), next(who)));
        assertFalse(DayPartHttpBridge.ws_send_native(IDS.getAndIncrement(), false, NONE));
    }

    @Test public void serverCloseWithoutCodeIsAClose() throws Exception {
        try (ServerSocket raw = new ServerSocket(0)) {
            long s = IDS.getAndIncrement();
            String who = "socket " + s;
            DayPartHttpBridge.ws_open_native(client(false, NONE, ""), "ws://localhost:" + raw.getLocalPort() + "/", "", "", s);
            // The server side of the upgrade is done by hand: the accept value is the base64 SHA-1
            // of the client's key plus the RFC 6455 GUID.
            try (Socket peer = raw.accept()) {
                Scanner in = new Scanner(peer.getInputStream(), "ISO-8859-1");
                in.findWithinHorizon("Sec-WebSocket-Key: (\\S+)", 0);
                String key = in.match().group(1);
                String accept = ByteString.encodeUtf8(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64();
                peer.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // A close frame with no status code.
                peer.getOutputStream().write(new byte[] {(byte) 0x88, 0});
                // No subprotocol was offered, so WS_OPEN carries an empty one. A close frame
                // without a status is reported as 1005 with an empty reason, followed by DONE.
                assertEquals(List.of("WS_OPEN ", "WS_CLOSED 1005 ", "DONE"), List.of(next(who), next(who), next(who)));
            }
        }
    }
}
