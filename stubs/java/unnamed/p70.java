package unnamed;

import okhttp3.Request;

/** Stand-in for okhttp3.Request. */
public final class p70 {
    final Request real;

    p70(Request real) {
        this.real = real;
    }

    public wr k() {
        return new wr(real.url());
    }

    public <T> T j(Class<? extends T> type) {
        return real.tag(type);
    }

    /** Stand-in for okhttp3.Request.Builder. */
    public static final class a {
        final Request.Builder real = new Request.Builder();

        public a j(String url) {
            real.url(url);
            return this;
        }

        public <T> a h(Class<? super T> type, T tag) {
            real.tag(type, tag);
            return this;
        }

        public a a(String name, String value) {
            real.addHeader(name, value);
            return this;
        }

        public a d(String name, String value) {
            real.header(name, value);
            return this;
        }

        public a c(p8 cacheControl) {
            real.cacheControl(cacheControl.real);
            return this;
        }

        public a f(String method, q70 body) {
            real.method(method, body != null ? body.real() : null);
            return this;
        }

        public p70 b() {
            return new p70(real.build());
        }
    }
}
