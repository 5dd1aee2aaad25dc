package dev.privovio.day.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

public final class DayHttp {
    // The negative codes that FAILED and WS_FAILED frames carry.
    public static final int CANCELLED = -1, TIMED_OUT = -2, TLS = -3,
            NO_CONNECTION = -4, OTHER = -5, BAD_REQUEST = -6;

    /// One base client per platform value, so the clients derived from
    /// it share its connection pool and threads.
    private static final ConcurrentHashMap<Integer, OkHttpClient> BASES = new ConcurrentHashMap<>();

    private DayHttp() {}

    public static OkHttpClient client(int platform) {
        return BASES.computeIfAbsent(platform, p -> new OkHttpClient());
    }

    public static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new KeyStoreException("no X509TrustManager");
    }

    /// `call` is null for WebSocket failures. A call timeout also
    /// cancels its call, so timeouts are told apart first.
    public static int sentinel(Call call, Exception error) {
        if (error instanceof InterruptedIOException) return TIMED_OUT;
        if ((call != null && call.isCanceled())
                || (error instanceof IOException && "Canceled".equals(error.getMessage()))) {
            return CANCELLED;
        }
        if (error instanceof SSLException) return TLS;
        if (error instanceof UnknownHostException || error instanceof ConnectException) return NO_CONNECTION;
        if (error instanceof IllegalArgumentException) return BAD_REQUEST;
        return OTHER;
    }

    /// Names and values alternate, one per line.
    public static String headerBlock(Headers headers) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            lines.add(headers.name(i));
            lines.add(headers.value(i));
        }
        return String.join("\n", lines);
    }
}
