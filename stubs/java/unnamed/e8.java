package unnamed;

import lombok.SneakyThrows;
import okio.BufferedSink;

/** Stand-in for okio.BufferedSink. */
public final class e8 {
    final BufferedSink real;

    e8(BufferedSink real) {
        this.real = real;
    }

    @SneakyThrows
    public void write(byte[] source, int offset, int count) {
        real.write(source, offset, count);
    }

    @SneakyThrows
    public void write(byte[] source) {
        real.write(source);
    }
}
