package unnamed;

import okhttp3.HttpUrl;

/** Stand-in for okhttp3.HttpUrl. */
public final class wr {
    final HttpUrl real;

    wr(HttpUrl real) {
        this.real = real;
    }

    /** Null when the text is no URL. */
    public static wr l(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? new wr(parsed) : null;
    }

    public String h() {
        return real.host();
    }

    @Override public String toString() {
        return real.toString();
    }
}
