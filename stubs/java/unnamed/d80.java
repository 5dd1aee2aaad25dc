package unnamed;

import okhttp3.ResponseBody;

/** Stand-in for okhttp3.ResponseBody. */
public final class d80 {
    final ResponseBody real;

    d80(ResponseBody real) {
        this.real = real;
    }

    public long a() {
        return real.contentLength();
    }

    public f8 d() {
        return new f8(real.source());
    }
}
