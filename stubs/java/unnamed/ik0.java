package unnamed;

import okhttp3.TlsVersion;

/** Stand-in for okhttp3.TlsVersion. */
public final class ik0 {
    final TlsVersion real;

    ik0(TlsVersion real) {
        this.real = real;
    }

    /** The Java name, such as "TLSv1.3". */
    public String b() {
        return real.javaName();
    }
}
