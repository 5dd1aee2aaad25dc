package unnamed;

import okhttp3.CookieJar;

/** Stand-in for okhttp3.CookieJar. */
public final class ae {
    public static final ae b = new ae(CookieJar.NO_COOKIES);

    final CookieJar real;

    ae(CookieJar real) {
        this.real = real;
    }
}
