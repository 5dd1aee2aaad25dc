package unnamed;

import okhttp3.Connection;
import okhttp3.Handshake;

/** Stand-in for okhttp3.Connection. */
public final class rc {
    final Connection real;

    rc(Connection real) {
        this.real = real;
    }

    public t40 a() {
        return new t40(real.protocol());
    }

    public qq b() {
        Handshake handshake = real.handshake();
        return handshake != null ? new qq(handshake) : null;
    }

    public u60 c() {
        return new u60(real.route());
    }
}
