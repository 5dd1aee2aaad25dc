package unnamed;

import java.io.Closeable;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Stand-in for okhttp3.Response. */
public final class c80 implements Closeable {
    final Response real;

    c80(Response real) {
        this.real = real;
    }

    public d80 a() {
        ResponseBody body = real.body();
        return body != null ? new d80(body) : null;
    }

    public int k() {
        return real.code();
    }

    public p70 L() {
        return new p70(real.request());
    }

    public Headers t() {
        return real.headers();
    }

    public c80 e() {
        Response cached = real.cacheResponse();
        return cached != null ? new c80(cached) : null;
    }

    public c80 A() {
        Response network = real.networkResponse();
        return network != null ? new c80(network) : null;
    }

    public String o(String name) {
        return real.header(name);
    }

    @Override public void close() {
        real.close();
    }
}
