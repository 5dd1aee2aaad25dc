/*
 * Bridges a platform caller to OkHttp. It builds clients, runs HTTP exchanges and WebSockets, and
 * reports every event back as binary frames through two native emitters. Clients are kept in
 * CLIENTS under handles counted up from 1. Exchanges and sockets are kept in EXCHANGES and SOCKETS
 * under ids the caller supplies, and those ids also address every frame. A response is handed to
 * the READERS pool and streamed out chunk by chunk only as the caller grants demand. When trust_ui
 * is set, TLS checks go through AskingTrust, which sends a QUESTION frame and blocks the handshake
 * until answer_native, a cancel or a ten-minute timeout.
 */
package dev.privovio.day.bridge.day_part_http;

import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.http.DayHttp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;

public final class DayPartHttpBridge {
    /// Clients by the handle handed out by `client_native`.
    private static final ConcurrentHashMap<Long, OkHttpClient> CLIENTS = new ConcurrentHashMap<>();
    /**
     * Live exchanges by caller-chosen id, added once the client is found and removed by
     * Exchange.finish; answer, body, demand and cancel calls for an unknown id do nothing.
     */
    private static final ConcurrentHashMap<Long, Exchange> EXCHANGES = new ConcurrentHashMap<>();
    /**
     * Open WebSockets by caller-chosen id, removed by Ws.finish; an entry exists before its socket
     * field is set.
     */
    private static final ConcurrentHashMap<Long, Ws> SOCKETS = new ConcurrentHashMap<>();
    /**
     * Starts at 1, so 0 is never a client handle.
     */
    private static final AtomicLong NEXT_CLIENT = new AtomicLong(1);
    /// Response bodies are read here, off the callback thread.
    private static final ExecutorService READERS = Executors.newCachedThreadPool();
    /// An untrusted server is a question for the human, asked from
    /// inside the handshake. The handshaking thread carries its
    /// exchange so the trust manager knows where to send the question.
    private static final ThreadLocal<Exchange> HANDSHAKING = new ThreadLocal<Exchange>();
    /// ONE cache for every client, over one directory.
    private static Cache sharedCache;

    private DayPartHttpBridge() {}

    /**
     * The kind argument is 0 for a frame in bytes, 1 for a failure message in text and 2 for the
     * end of the stream, as the exchange_native_* wrappers use it.
     */
    private static native void dayEmit_exchange_native(long em, int kind, byte[] bytes, String text);

    /**
     * Same contract as the exchange emitter, addressed by WebSocket id.
     */
    private static native void dayEmit_ws_open_native(long em, int kind, byte[] bytes, String text);

    // Frame kinds.
    private static final int HEAD = 1, CHUNK = 2, SENT = 3, QUESTION = 4,
            METRICS = 5, END = 6, FAILED = 7, NEED_BODY = 8,
            WS_OPEN = 16, WS_TEXT = 17, WS_BINARY = 18, WS_CLOSED = 19,
            WS_FAILED = 20;
    /**
     * Also what a ten-minute silence yields; AskingTrust then keeps the platform's verdict, as it
     * does for any value not listed here.
     */
    private static final int ANSWER_DEFAULT = 0;
    /**
     * Either one fails the handshake even when the platform trusted the chain.
     */
    private static final int ANSWER_REJECT = 2, ANSWER_CANCEL = 3;
    /**
     * Accepts the chain even when the platform rejected it.
     */
    private static final int ANSWER_ACCEPT = 1;

    /// Answer a TLS question asked from inside the handshake.
    public static void answer_native(long exchange, int question, int choice) {
        Exchange e = EXCHANGES.get(exchange);
        if (e == null) return;
        // The channel exists only while Exchange.ask waits, so an answer to an unknown or expired
        // question is dropped; it holds one value, so a second answer is not taken.
        ArrayBlockingQueue<Integer> q = e.questions.get(question);
        if (q != null) q.offer(choice);
    }

    /**
     * Raw view of EXCHANGES, through which Exchange.finish unregisters itself.
     */
    public static ConcurrentHashMap exchanges() {
        return EXCHANGES;
    }

    /**
     * Feeds the Exchange.pull that asked with NEED_BODY; an empty array makes the streamed body
     * writer stop.
     */
    public static void body_native(long exchange, byte[] chunk) {
        Exchange e = EXCHANGES.get(exchange);
        if (e != null) e.body.offer(chunk);
    }

    /**
     * Raw view of the thread-local through which Timing hands the exchange to AskingTrust.
     */
    public static ThreadLocal handshaking() {
        return HANDSHAKING;
    }

    /**
     * Evicts every entry of the one cache shared by all clients, if it was ever built.
     */
    public static void cache_clear_native(long max_bytes) {
        Cache c = sharedCache;
        if (c == null) return;
        try { c.evictAll(); } catch (IOException ignored) {}
    }

    /**
     * Derives a client from DayHttp's base client for the platform, with redirects and cookies off
     * so redirect responses and cookie headers reach the caller unhandled, registers it and
     * returns its handle.
     */
    public static long client_native(int platform, int call_timeout_ms, long cache_bytes, int max_connections, boolean trust_ui, byte[] client_cert_pkcs12, String client_cert_password) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        OkHttpClient.Builder b = DayHttp.client(platform)
                .newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                // Each call is timed by the listener of its own exchange.
                .eventListenerFactory(c -> {
                    // A call whose request carries no Exchange gets EventListener.NONE.
                    Exchange e = c.request().tag(Exchange.class);
                    return e != null ? e.timing : EventListener.NONE;
                });
        // Zero or less keeps the base client's call timeout.
        if (call_timeout_ms > 0) b.callTimeout(call_timeout_ms, TimeUnit.MILLISECONDS);
        // The first positive size creates the shared cache; without an application context no
        // cache exists and the client runs uncached.
        if (cache_bytes > 0) {
            Cache cache = sharedCache(cache_bytes);
            if (cache != null) b.cache(cache);
        }
        // A new Dispatcher per client, so the per-host limit covers only this client's calls; zero
        // or less keeps the base dispatcher.
        if (max_connections > 0) {
            Dispatcher pool = new Dispatcher();
            pool.setMaxRequestsPerHost(max_connections);
            b.dispatcher(pool);
        }
        // Both knobs need the platform's trust manager: an asking
        // trust for the human's verdict, an identity for the
        // server's demand. Everything else builds the client as-is.
        if (trust_ui || client_cert_pkcs12.length > 0) {
            X509TrustManager tm = DayHttp.platformTrustManager();
            if (trust_ui) tm = new AskingTrust(tm);
            KeyManager[] keys = null;
            // The same password opens the PKCS#12 store and recovers its private key.
            if (client_cert_pkcs12.length > 0) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(client_cert_pkcs12), client_cert_password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, client_cert_password.toCharArray());
                keys = kmf.getKeyManagers();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keys, new TrustManager[] { tm }, null);
            // OkHttp gets the same trust manager the context uses, so AskingTrust decides every
            // server when trust_ui is set.
            b.sslSocketFactory(ctx.getSocketFactory(), tm);
        }
        long id = NEXT_CLIENT.getAndIncrement();
        CLIENTS.put(id, b.build());
        return id;
    }

    public static void client_release_native(long client) {
        // Running calls keep their client; only later exchange_native and ws_open_native calls
        // with this handle fail with the released message.
        CLIENTS.remove(client);
    }

    /**
     * Raw view of the pool that runs pump.
     */
    public static ExecutorService readers() {
        return READERS;
    }

    /// Credit the response reader with more chunks it may send.
    public static void demand_native(long exchange, int bodies) {
        Exchange e = EXCHANGES.get(exchange);
        if (e == null) return;
        // Each unit lets pump perform one more read; see Exchange.takeDemand.
        e.addDemand(bodies);
    }

    /**
     * Raw view of SOCKETS, through which Ws.finish unregisters itself.
     */
    public static ConcurrentHashMap sockets() {
        return SOCKETS;
    }

    /**
     * See Exchange.cancel for what this wakes; an unregistered id is ignored.
     */
    public static void exchange_cancel_native(long exchange) {
        Exchange e = EXCHANGES.get(exchange);
        if (e != null) e.cancel();
    }

    /**
     * Starts one HTTP call under a caller-chosen id and reports every outcome as frames rather
     * than throwing. body_kind 1 sends body_bytes, 2 the file at body_path, 3 chunks pulled from
     * the platform, and anything else no body.
     */
    public static void exchange_native(long client, String method, String url, String header_block, int body_kind, byte[] body_bytes, String body_path, long body_length, int read_timeout, int cache_policy, long exchange) {
        // The host only feeds the QUESTION frame; an unparsable URL gives an empty host here and
        // then fails below as BAD_REQUEST.
        Exchange e = new Exchange(exchange, hostOf(url), read_timeout);
        OkHttpClient c = CLIENTS.get(client);
        if (c == null) {
            // The exchange was never registered, but finish still emits the FAILED frame and the
            // end signal.
            e.finish(failure(exchange, DayHttp.OTHER, "the client was released"));
            return;
        }
        // Registered before the call exists so answer, body, demand and cancel calls can already
        // find it.
        EXCHANGES.put(exchange, e);
        Request request;
        try {
            Request.Builder rb = new Request.Builder()
                    .url(url)
                    // The exchange rides on the request so the event
                    // listener built out of this same client can find
                    // it.
                    .tag(Exchange.class, e);
            // Header names and values alternate, one per line.
            String[] headers = header_block.split("\n", -1);
            // For "Accept\ntext/html\nX-Empty\n" the pairs are Accept: text/html and X-Empty with
            // an empty value, kept by the -1 limit; an unpaired last line is skipped.
            for (int i = 0; i + 1 < headers.length; i += 2) rb.addHeader(headers[i], headers[i + 1]);
            // Policy 1 bypasses the cache.
            if (cache_policy == 1) rb.cacheControl(CacheControl.FORCE_NETWORK);
            // Policy 2 takes a cached response however stale; any other value leaves caching to
            // the headers.
            if (cache_policy == 2) {
                rb.cacheControl(new CacheControl.Builder()
                        .maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS)
                        .build());
            }
            RequestBody body = requestBody(e, body_kind, body_bytes, body_path, body_length);
            // OkHttp refuses POST, PUT and PATCH without a body, so those get an empty one; a body
            // on a method that forbids one throws and is reported as BAD_REQUEST.
            if (body == null && requiresBody(method)) body = RequestBody.create(new byte[0], null);
            request = rb.method(method, body).build();
        } catch (IllegalArgumentException ex) {
            // Also covers invalid URLs and header names or values the builder rejects.
            e.finish(failure(exchange, DayHttp.BAD_REQUEST, ex.toString()));
            return;
        }
        e.call = c.newCall(request);
        // A cancel that arrived before the call existed takes effect now.
        if (e.isCancelled()) e.call.cancel();
        // Callbacks run on OkHttp's threads; reading is moved to READERS so a reader waiting for
        // demand does not block the callback.
        e.call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // DayHttp.sentinel turns the call and error into the failure code of the FAILED
                // frame.
                e.finish(failure(exchange, DayHttp.sentinel(call, error), String.valueOf(error)));
            }

            @Override public void onResponse(Call call, Response response) {
                READERS.execute(() -> pumpResponse(e, call, response));
            }
        });
    }

    public static void exchange_native_emit(long exchange, byte[] frame) {
        // Kind 0 carries one finished frame.
        dayEmit_exchange_native(exchange, 0, frame, null);
    }

    public static void exchange_native_end(long exchange) {
        // Kind 2 marks that no frame follows.
        dayEmit_exchange_native(exchange, 2, null, null);
    }

    public static void exchange_native_fail(long exchange, String message) {
        // Kind 1 carries a failure message instead of a frame.
        dayEmit_exchange_native(exchange, 1, null, message);
    }

    /**
     * FAILED carries an i32 failure code, then the detail string.
     */
    private static Frame failure(long exchange, int sentinel, String detail) {
        return new Frame(FAILED, exchange).i32(sentinel).str(detail);
    }

    private static void pumpResponse(Exchange e, Call call, Response response) {
        pump(e, call, response);
    }

    /**
     * Returns the URL's host name, or empty when HttpUrl cannot parse it.
     */
    private static String hostOf(String url) {
        try {
            HttpUrl u = HttpUrl.parse(url);
            return u != null ? u.host() : "";
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /**
     * Streams one response as HEAD, any number of CHUNK frames, METRICS and END; any exception on
     * the way, including a cancel, ends it with FAILED instead, and the response is closed in
     * every case.
     */
    private static void pump(Exchange e, Call call, Response response) {
        try (response) {
            ResponseBody body = response.body();
            // -1 when ResponseBody reports the length unknown or there is no body.
            long length = body == null ? -1 : body.contentLength();
            // HEAD carries status code, the response's request URL, the header block and the body
            // length.
            e.send(new Frame(HEAD, e.emit)
                    .i32(response.code())
                    .str(response.request().url().toString())
                    .str(DayHttp.headerBlock(response.headers()))
                    .i64(length));
            if (body != null) {
                BufferedSource source = body.source();
                byte[] buffer = new byte[READ];
                int read;
                // Every read, including the last one that finds the end of the stream, spends one
                // unit of demand: a body read in two chunks needs three units before END goes out.
                while (true) {
                    // Demand first, THEN the read: a producer never
                    // frames more than it was granted.
                    e.takeDemand();
                    // read returns whatever is ready, up to READ bytes, so chunk sizes vary.
                    if ((read = source.read(buffer)) == -1) break;
                    e.timing.received += read;
                    e.send(new Frame(CHUNK, e.emit).raw(buffer, read));
                }
            }
            // A response served from the cache has no network
            // response behind it.
            e.timing.fromCache |= response.cacheResponse() != null && response.networkResponse() == null;
            // METRICS follows the body so its total span covers the whole read.
            e.send(e.timing.frame());
            e.finish(new Frame(END, e.emit));
        } catch (Exception error) {
            // A cancel arrives here through takeDemand or the read and is reported as FAILED; if
            // the exchange already finished, finish ignores this call.
            e.finish(failure(e.emit, DayHttp.sentinel(call, error), String.valueOf(error)));
        }
    }

    /**
     * Builds the body for the kind, or null for none; each variant reports progress as SENT
     * frames.
     */
    private static RequestBody requestBody(Exchange e, int kind, byte[] bytes, String path, long length) {
        switch (kind) {
            case 1:
                return new ProgressBody(e, bytes.length, false) {
                    @SneakyThrows
                    @Override public void write(BufferedSink sink) {
                        var offset = 0;
                        while (offset < bytes.length) {
                            // Written in READ-sized slices: 150000 bytes go out as 65536, 65536
                            // and 18928, giving SENT totals of 65536, 131072 and 150000.
                            int n = Math.min(READ, bytes.length - offset);
                            sink.write(bytes, offset, n);
                            offset += n;
                            progress(n);
                        }
                    }
                };
            case 2:
                // File.length() is 0 for a missing file; opening it in write then throws and the
                // call fails.
                File file = new File(path);
                return new ProgressBody(e, file.length(), false) {
                    @SneakyThrows
                    @Override public void write(BufferedSink sink) {
                        try (var in = new FileInputStream(file)) {
                            byte[] buffer = new byte[READ];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                sink.write(buffer, 0, read);
                                progress(read);
                            }
                        }
                    }
                };
            case 3:
                // A body_length of -1 tells OkHttp the length is unknown; one-shot keeps OkHttp
                // from writing pulled chunks a second time, since they cannot be replayed.
                return new ProgressBody(e, length, true) {
                    @SneakyThrows
                    @Override public void write(BufferedSink sink) {
                        // Pulled from the platform one body at a time;
                        // an empty body ends it.
                        while (true) {
                            // Blocks until body_native delivers or the exchange's read timeout
                            // passes.
                            byte[] bytes = exchange.pull();
                            if (bytes.length == 0) break;
                            sink.write(bytes);
                            progress(bytes.length);
                        }
                    }
                };
            default:
                return null;
        }
    }

    private static boolean requiresBody(String method) {
        return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
    }

    /**
     * Synchronized so concurrent client builds create only one Cache, in day-http under the
     * context's cache directory; the first caller's size wins, and while DayBridge.ctx is unset it
     * returns null and a later call may still build it.
     */
    private static synchronized Cache sharedCache(long maxSize) {
        if (sharedCache == null && DayBridge.ctx != null) {
            sharedCache = new Cache(new File(DayBridge.ctx.getCacheDir(), "day-http"), maxSize);
        }
        return sharedCache;
    }

    /**
     * OkHttp rejects an invalid close code or reason with IllegalArgumentException, and the socket
     * is then cancelled outright; unknown ids and unbuilt sockets are ignored.
     */
    public static void ws_close_native(long socket, int code, String reason) {
        Ws w = SOCKETS.get(socket);
        if (w == null || w.socket == null) return;
        try {
            w.socket.close(code, reason);
        } catch (IllegalArgumentException e) {
            w.socket.cancel();
        }
    }

    /**
     * Opens a WebSocket under a caller-chosen id, reports WS_OPEN, WS_TEXT and WS_BINARY as they
     * come, then at most one WS_CLOSED or WS_FAILED through Ws.finish; a released client or
     * rejected request is reported the same way.
     */
    public static void ws_open_native(long client, String url, String header_block, String protocols, long socket) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        Ws w = new Ws(socket);
        OkHttpClient c = CLIENTS.get(client);
        if (c == null) {
            w.finish(new Frame(WS_FAILED, socket)
                    .i32(DayHttp.OTHER)
                    .str("the client was released"));
            return;
        }
        // Registered before newWebSocket returns, so until the socket field is set, send and close
        // treat the id as unknown.
        SOCKETS.put(socket, w);
        Request request;
        try {
            Request.Builder rb = new Request.Builder().url(url);
            // Header names and values alternate, one per line.
            String[] headers = header_block.split("\n", -1);
            for (int i = 0; i + 1 < headers.length; i += 2) rb.addHeader(headers[i], headers[i + 1]);
            // The protocols string is sent as given; an empty one sends no header.
            if (!protocols.isEmpty()) rb.header("Sec-WebSocket-Protocol", protocols);
            request = rb.build();
        } catch (IllegalArgumentException e) {
            w.finish(new Frame(WS_FAILED, socket).i32(DayHttp.BAD_REQUEST).str(e.toString()));
            return;
        }
        w.socket = c.newWebSocket(request, new WebSocketListener() {
            // Emits only if onClosing has not finished the socket already.
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                w.finish(new Frame(WS_CLOSED, socket).i32(code).str(reason));
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) {
                // The same code and reason are echoed back before reporting; a close without a
                // status code (1005, which may not be sent) gets 1000. Ws.finish runs once
                // only, so a later onClosed emits nothing more.
                ws.close(code == 1005 ? 1000 : code, reason);
                w.finish(new Frame(WS_CLOSED, socket).i32(code).str(reason));
            }

            @Override public void onFailure(WebSocket ws, Throwable error, Response response) {
                // Throwables that are not Exceptions get the generic OTHER code.
                int sentinel = error instanceof Exception
                        ? DayHttp.sentinel(null, (Exception) error) : DayHttp.OTHER;
                w.finish(new Frame(WS_FAILED, socket).i32(sentinel).str(String.valueOf(error)));
            }

            @Override public void onMessage(WebSocket ws, String text) {
                w.send(new Frame(WS_TEXT, socket).str(text));
            }

            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                byte[] data = bytes.toByteArray();
                w.send(new Frame(WS_BINARY, socket).raw(data, data.length));
            }

            @Override public void onOpen(WebSocket ws, Response response) {
                // The protocol the server picked, or empty when it picked none.
                String accepted = response.header("Sec-WebSocket-Protocol");
                w.send(new Frame(WS_OPEN, socket).str(accepted != null ? accepted : ""));
            }
        });
    }

    public static void ws_open_native_emit(long socket, byte[] frame) {
        dayEmit_ws_open_native(socket, 0, frame, null);
    }

    public static void ws_open_native_end(long socket) {
        dayEmit_ws_open_native(socket, 2, null, null);
    }

    public static void ws_open_native_fail(long socket, String message) {
        dayEmit_ws_open_native(socket, 1, null, message);
    }

    /**
     * False for an unknown id or unbuilt socket, otherwise OkHttp's own result, which is false
     * once the socket is closing or its outgoing queue is full; text payloads are decoded as
     * UTF-8.
     */
    public static boolean ws_send_native(long socket, boolean bytes, byte[] payload) {
        Ws w = SOCKETS.get(socket);
        if (w == null || w.socket == null) return false;
        WebSocket s = w.socket;
        return bytes ? s.send(ByteString.of(payload)) : s.send(new String(payload, StandardCharsets.UTF_8));
    }

    /** The frame: a u8 kind and the i64 id, then values written big-endian. */
    public static final class Frame {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Every frame opens with nine bytes: the kind in one byte, then the id in eight.
         */
        public Frame(int kind, long exchange) {
            u8(kind);
            i64(exchange);
        }

        /**
         * Returns a copy of the bytes so far; the frame may still be extended.
         */
        public byte[] done() {
            return bytes.toByteArray();
        }

        public Frame i32(int value) {
            // Writes into a ByteArrayOutputStream do not throw IOException, so these catches are
            // never taken.
            try {
                out.writeInt(value);
            } catch (IOException notPossible) {}
            return this;
        }

        public Frame i64(long value) {
            try {
                out.writeLong(value);
            } catch (IOException notPossible) {}
            return this;
        }

        public Frame raw(byte[] bytes, int length) {
            try {
                out.write(bytes, 0, length);
            } catch (IOException notPossible) {}
            return this;
        }

        /**
         * An i32 byte count, then the UTF-8 bytes; null is written as empty. "héllo" becomes 6 and
         * six bytes, since é takes two.
         */
        public Frame str(String text) {
            byte[] raw = (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
            return i32(raw.length).raw(raw, raw.length);
        }

        /**
         * Only the low eight bits are written.
         */
        public Frame u8(int value) {
            try {
                out.writeByte(value);
            } catch (IOException notPossible) {}
            return this;
        }
    }

    /** A request body that counts the bytes as they go. */
    public abstract static class ProgressBody extends RequestBody {
        /**
         * Running total for SENT frames, reset by writeTo so a body written again counts from
         * zero.
         */
        private long sent;
    final Exchange exchange;
    final long length;
    final boolean oneShot;

        public ProgressBody(Exchange exchange, long length, boolean oneShot) {
            this.exchange = exchange;
            this.length = length;
            this.oneShot = oneShot;
        }

        public long contentLength() {
            return length;
        }

        /**
         * The body adds no Content-Type; any type comes from the caller's headers.
         */
        public MediaType contentType() {
            return null;
        }

        public boolean isOneShot() {
            return oneShot;
        }

        /**
         * SENT carries the running total and the declared length, e.g. 131072 and 150000 after two
         * slices.
         */
        public void progress(int bytes) {
            sent += bytes;
            exchange.send(new Frame(SENT, exchange.emit).i64(sent).i64(length));
        }

        public void writeTo(BufferedSink sink) {
            sent = 0;
            write(sink);
        }

        /**
         * Variants write their bytes and call progress after each piece.
         */
        public abstract void write(BufferedSink sink);
    }

    /// The most a body chunk carries, asked for or read at once.
    private static final int READ = 65536;

    /** Asks the human about every server chain; without an answer the
        platform's verdict stands. */
    public static final class AskingTrust extends X509ExtendedTrustManager {
        /**
         * Every server check is first put to this manager; client checks pass straight to it.
         */
        final X509TrustManager platform;

        public AskingTrust(X509TrustManager platform) {
            this.platform = platform;
        }

        /**
         * Answers: ACCEPT returns even for a rejected chain, REJECT or CANCEL throw even for a
         * trusted one, and DEFAULT, a timeout or any other value keeps the platform's verdict.
         */
        private void decide(
            X509Certificate[] chain,
            String algorithm,
            Socket socket,
            SSLEngine engine
        ) throws CertificateException {
            boolean trusted;
            String reason = "";
            try {
                // The extended overloads give the platform this handshake's socket or engine;
                // without either the plain check runs.
                if (platform instanceof X509ExtendedTrustManager && socket != null) {
                    ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, algorithm, socket);
                } else if (platform instanceof X509ExtendedTrustManager && engine != null) {
                    ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, algorithm, engine);
                } else {
                    platform.checkServerTrusted(chain, algorithm);
                }
                trusted = true;
            } catch (CertificateException error) {
                trusted = false;
                reason = String.valueOf(error.getMessage());
            }
            Exchange e = HANDSHAKING.get();
            // Outside an exchange there is nobody TO ask: an
            // untrusted verdict must stand.
            if (e == null) {
                if (!trusted) throw new CertificateException(reason);
                return;
            }
            // Question ids count from 1 within each exchange.
            int question = e.nextQuestion.incrementAndGet();
            // After the header: i32 question id, a u8 of 1, host, u8 platform verdict (1 trusted),
            // reason, i32 certificate count, then each certificate as i32 length and DER bytes.
            Frame frame = new Frame(QUESTION, e.emit)
                    .i32(question)
                    .u8(1)
                    .str(e.host)
                    .u8(trusted ? 1 : 0)
                    .str(reason)
                    .i32(chain.length);
            for (X509Certificate certificate : chain) {
                byte[] der = certificate.getEncoded();
                frame.i32(der.length).raw(der, der.length);
            }
            // Blocks this handshake thread until answer_native, a cancel, finish or ten minutes.
            int answer = e.ask(frame, question);
            // Whatever the platform thought of the chain.
            if (answer == ANSWER_ACCEPT) return;
            if (answer == ANSWER_REJECT || answer == ANSWER_CANCEL) {
                throw new CertificateException("the server is not trusted");
            }
            if (!trusted) throw new CertificateException(reason);
        }

        @Override
        @SuppressWarnings("TrustAllX509TrustManager")
        public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
            platform.checkClientTrusted(c, a);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String algorithm) throws CertificateException {
            decide(chain, algorithm, null, null);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String algorithm, Socket socket) throws CertificateException {
            decide(chain, algorithm, socket, null);
        }

        @Override
        @SuppressWarnings("TrustAllX509TrustManager")
        public void checkClientTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
            // The socket and engine variants fall back to the two-argument platform check.
            platform.checkClientTrusted(c, a);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String algorithm, SSLEngine engine) throws CertificateException {
            decide(chain, algorithm, null, engine);
        }

        @Override
        @SuppressWarnings("TrustAllX509TrustManager")
        public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) throws CertificateException {
            platform.checkClientTrusted(c, a);
        }
    }

    /** One live call, and everything that can happen to it. */
    public static final class Exchange {
        /**
         * Null until exchange_native makes the call; volatile because cancel reads it from another
         * thread.
         */
        volatile Call call;
        /**
         * Open question channels by id, each present only while ask waits.
         */
        final ConcurrentHashMap<Integer, ArrayBlockingQueue<Integer>> questions = new ConcurrentHashMap<>();
        final AtomicInteger nextQuestion = new AtomicInteger();
        // Demand-driven: the reader sends no more chunks than were
        // granted.
        private int demand;
        /**
         * cancelled and finished are guarded by this object's monitor, which takeDemand waits on.
         */
        private boolean cancelled;
        private boolean finished;
        final Timing timing = new Timing(this);
        /**
         * Streamed request body chunks from body_native, waiting for pull.
         */
        final ArrayBlockingQueue<byte[]> body = new ArrayBlockingQueue<>(4);
        /**
         * The caller-chosen id: map key and address of every frame.
         */
        final long emit;
        final String host;
        /**
         * Milliseconds pull waits per chunk; zero or less makes poll return at once, so an empty
         * queue times out immediately.
         */
        final int readTimeout;

        public Exchange(long emit, String host, int readTimeout) {
            this.emit = emit;
            this.host = host;
            this.readTimeout = readTimeout;
        }

        /**
         * Credits add up, so grants of 2 and 3 let five reads proceed; notifyAll wakes a reader
         * blocked in takeDemand.
         */
        public synchronized void addDemand(int bodies) {
            demand += bodies;
            notifyAll();
        }

        /**
         * The channel is registered before the cancel check, so a cancel either finds the channel
         * and answers CANCEL or ran earlier and is seen by isCancelled.
         */
        public int ask(Frame frame, int question) {
            ArrayBlockingQueue<Integer> channel = new ArrayBlockingQueue<>(1);
            questions.put(question, channel);
            try {
                if (isCancelled()) return ANSWER_CANCEL;
                send(frame);
                Integer a = channel.poll(10, TimeUnit.MINUTES);
                return a != null ? a : ANSWER_DEFAULT;
            } catch (InterruptedException e) {
                return ANSWER_CANCEL;
            } finally {
                // Removed so a late answer for this question is dropped.
                questions.remove(question);
            }
        }

        /**
         * Wakes each wait the exchange may be in: takeDemand, the call, open questions and a
         * pending pull; the woken side then reports the failure, since cancel itself sends
         * nothing.
         */
        public void cancel() {
            synchronized (this) {
                cancelled = true;
                notifyAll();
            }
            Call call = this.call;
            if (call != null) call.cancel();
            for (ArrayBlockingQueue<Integer> channel : questions.values()) {
                channel.offer(ANSWER_CANCEL);
            }
            // Only wakes a waiting poll; pull then sees the cancel and throws.
            body.offer(new byte[0]);
        }

        /**
         * Runs once, so later outcomes emit nothing; setting cancelled too releases a reader still
         * waiting for demand.
         */
        public void finish(Frame frame) {
            synchronized (this) {
                if (finished) return;
                finished = true;
                cancelled = true;
                notifyAll();
            }
            // Unregistered before emitting so calls for this id stop finding it.
            exchanges().remove(emit);
            for (ArrayBlockingQueue<Integer> channel : questions.values()) {
                channel.offer(ANSWER_CANCEL);
            }
            // Emitted directly, since send drops frames once finished is set.
            exchange_native_emit(emit, frame.done());
            exchange_native_end(emit);
        }

        public synchronized boolean isCancelled() {
            return cancelled;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        /**
         * Asks the platform with NEED_BODY for up to READ bytes; a timeout throws
         * SocketTimeoutException and a cancel IOException, each failing the call.
         */
        @SneakyThrows
        public byte[] pull() {
            send(new Frame(NEED_BODY, emit).i32(READ));
            byte[] next;
            try {
                next = body.poll(readTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
            if (next == null) throw new SocketTimeoutException("timeout");
            if (isCancelled()) throw new IOException("Canceled");
            return next;
        }

        /**
         * Dropped after finish, so nothing follows END or FAILED.
         */
        public void send(Frame inner) {
            if (!isFinished()) exchange_native_emit(emit, inner.done());
        }

        /**
         * A cancel wins even when demand remains; each normal return spends one unit.
         */
        public synchronized void takeDemand() throws IOException {
            try {
                while (demand == 0 && !cancelled) wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
            if (cancelled) throw new IOException("Canceled");
            demand--;
        }
    }

    /** The event listener of one exchange: it times the call for the
        METRICS frame. */
    public static final class Timing extends EventListener {
        final Exchange exchange;
        /**
         * System.nanoTime marks; 0 means the event was not seen.
         */
        long callStart, dnsStart, dnsEnd;
        long connectStart, connectEnd;
        long tlsStart, tlsEnd;
        long responseStart;
        long received;
        // 2 until known: a connect makes it 0 (fresh), a connection
        // acquired without one makes it 1 (reused).
        int reused = 2;
        String protocol = "", remote = "", tls = "";
        /**
         * -1 until OkHttp reports the request body finished.
         */
        long sent = -1;
        boolean fromCache;

        public Timing(Exchange exchange) {
            this.exchange = exchange;
        }

        /**
         * dnsStart 1_000_000 and dnsEnd 3_500_000 give 2500; a missing or inverted mark gives -1.
         */
        private static long micros(long from, long to) {
            if (from == 0 || to == 0 || to < from) return -1;
            return (to - from) / 1000L;
        }

        @Override public void cacheHit(Call call, Response response) {
            // Either this event or the check in pump marks a cached response.
            fromCache = true;
        }

        @Override public void callStart(Call call) {
            callStart = System.nanoTime();
        }

        @Override public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocolUsed) {
            connectEnd = System.nanoTime();
        }

        @Override public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocolUsed, IOException error) {
            // Cleared so a failed connect leaves no exchange on this thread for a later handshake.
            HANDSHAKING.remove();
        }

        @Override public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
            connectStart = System.nanoTime();
            // A new connection, not a reused one.
            reused = 0;
        }

        @Override public void connectionAcquired(Call call, Connection connection) {
            // Only a call that never connected is marked reused.
            if (reused == 2) reused = 1;
            protocol = connection.protocol().toString();
            InetAddress ip = connection.route().socketAddress().getAddress();
            if (ip != null) remote = ip.getHostAddress();
            Handshake handshake = connection.handshake();
            // Plain connections have no handshake and leave tls empty.
            if (handshake != null) tls = handshake.tlsVersion().javaName();
        }

        @Override public void dnsEnd(Call call, String domain, List<InetAddress> addresses) {
            dnsEnd = System.nanoTime();
        }

        @Override public void dnsStart(Call call, String domain) {
            dnsStart = System.nanoTime();
        }

        /// The METRICS frame: microsecond spans as i64, -1 for a span
        /// that was not seen.
        public Frame frame() {
            // The total span ends now, after the body was read.
            long end = System.nanoTime();
            // Spans for DNS, connect, TLS, time to response headers and total, then protocol,
            // reuse state, remote address, TLS version, cache flag, bytes sent and bytes received.
            return new Frame(METRICS, exchange.emit)
                .i64(micros(dnsStart, dnsEnd))
                .i64(micros(connectStart, connectEnd))
                .i64(micros(tlsStart, tlsEnd))
                .i64(micros(callStart, responseStart))
                .i64(micros(callStart, end))
                .str(protocol)
                .u8(reused)
                .str(remote)
                .str(tls)
                .u8(fromCache ? 1 : 0)
                .i64(sent)
                .i64(received);
        }

        @Override public void requestBodyEnd(Call call, long byteCount) {
            sent = byteCount;
        }

        @Override public void responseHeadersStart(Call call) {
            responseStart = System.nanoTime();
        }

        @Override public void secureConnectEnd(Call call, Handshake handshake) {
            tlsEnd = System.nanoTime();
            // Cleared after the handshake so later trust checks on this thread find no exchange.
            HANDSHAKING.remove();
            if (handshake != null) tls = handshake.tlsVersion().javaName();
        }

        @Override public void secureConnectStart(Call call) {
            tlsStart = System.nanoTime();
            // The trust manager runs SYNCHRONOUSLY below this:
            // here is where it learns the question has an owner.
            HANDSHAKING.set(exchange);
        }
    }

    /** One live socket: the handle the platform calls talk to. */
    public static final class Ws {
        /**
         * Set only once newWebSocket returns; volatile because platform calls read it from other
         * threads.
         */
        volatile WebSocket socket;
        final long emit;
        /**
         * Guarded by this object's monitor so finish runs once.
         */
        private boolean finished;

        public Ws(long emit) {
            this.emit = emit;
        }

        /**
         * Later calls return without emitting.
         */
        public void finish(Frame frame) {
            synchronized (this) {
                if (finished) return;
                finished = true;
            }
            // Unregistered first so send and close for this id stop finding it.
            sockets().remove(emit);
            ws_open_native_emit(emit, frame.done());
            ws_open_native_end(emit);
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public void send(Frame inner) {
            // Dropped after finish, so nothing follows WS_CLOSED or WS_FAILED.
            if (!isFinished()) ws_open_native_emit(emit, inner.done());
        }
    }
}
