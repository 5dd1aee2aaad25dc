package unnamed;

import lombok.SneakyThrows;
import okio.BufferedSource;

/** Stand-in for okio.BufferedSource. */
public final class f8 {
    final BufferedSource real;

    f8(BufferedSource real) {
        this.real = real;
    }

    @SneakyThrows
    public int read(byte[] sink) {
        return real.read(sink);
    }
}
