package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** Stand-in for okhttp3.OkHttpClient: hands every call on to the real client. */
public final class r10 {
    final OkHttpClient real;

    public r10() {
        this(new OkHttpClient());
    }

    r10(OkHttpClient real) {
        this.real = real;
    }

    public a z() {
        return new a(real.newBuilder());
    }

    public v8 A(p70 request) {
        return new v8(real.newCall(request.real));
    }

    public rl0 B(p70 request, tl0 listener) {
        return new rl0(real.newWebSocket(request.real, listener.real()));
    }

    /** Stand-in for okhttp3.OkHttpClient.Builder. */
    public static final class a {
        final OkHttpClient.Builder real;

        a(OkHttpClient.Builder real) {
            this.real = real;
        }

        public a i(boolean follow) {
            real.followRedirects(follow);
            return this;
        }

        public a j(boolean follow) {
            real.followSslRedirects(follow);
            return this;
        }

        public a e(ae jar) {
            real.cookieJar(jar.real);
            return this;
        }

        /** Each call's listener comes from the factory; cl.NONE gives OkHttp's own NONE. */
        public a h(Function<v8, cl> factory) {
            real.eventListenerFactory(call -> factory.apply(new v8(call)).real());
            return this;
        }

        public a c(long timeout, TimeUnit unit) {
            real.callTimeout(timeout, unit);
            return this;
        }

        public a b(n8 cache) {
            real.cache(cache.real);
            return this;
        }

        public a f(yh dispatcher) {
            real.dispatcher(dispatcher.real);
            return this;
        }

        public a Q(SSLSocketFactory factory, X509TrustManager trust) {
            real.sslSocketFactory(factory, trust);
            return this;
        }

        public r10 a() {
            return new r10(real.build());
        }
    }
}
