package unnamed;

import okhttp3.WebSocket;

/** Stand-in for okhttp3.WebSocket. */
public final class rl0 {
    final WebSocket real;

    rl0(WebSocket real) {
        this.real = real;
    }

    public boolean a(int code, String reason) {
        return real.close(code, reason);
    }

    public void cancel() {
        real.cancel();
    }

    public boolean b(String text) {
        return real.send(text);
    }

    public boolean d(m8 bytes) {
        return real.send(bytes.real);
    }
}
