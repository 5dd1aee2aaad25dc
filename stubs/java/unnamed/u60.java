package unnamed;

import java.net.InetSocketAddress;

import okhttp3.Route;

/** Stand-in for okhttp3.Route. */
public final class u60 {
    final Route real;

    u60(Route real) {
        this.real = real;
    }

    public InetSocketAddress d() {
        return real.socketAddress();
    }
}
