package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

/** Stand-in for okhttp3.CacheControl. */
public final class p8 {
    public static final p8 o = new p8(CacheControl.FORCE_NETWORK);

    final CacheControl real;

    p8(CacheControl real) {
        this.real = real;
    }

    /** Stand-in for okhttp3.CacheControl.Builder. */
    public static final class a {
        final CacheControl.Builder real = new CacheControl.Builder();

        public a c(int maxStale, TimeUnit unit) {
            real.maxStale(maxStale, unit);
            return this;
        }

        public p8 a() {
            return new p8(real.build());
        }
    }
}
