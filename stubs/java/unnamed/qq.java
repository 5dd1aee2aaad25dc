package unnamed;

import okhttp3.Handshake;

/** Stand-in for okhttp3.Handshake. */
public final class qq {
    final Handshake real;

    qq(Handshake real) {
        this.real = real;
    }

    public ik0 e() {
        return new ik0(real.tlsVersion());
    }
}
