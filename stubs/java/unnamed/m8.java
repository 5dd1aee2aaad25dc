package unnamed;

import okio.ByteString;

/** Stand-in for okio.ByteString. */
public final class m8 {
    final ByteString real;

    m8(ByteString real) {
        this.real = real;
    }

    public byte[] w() {
        return real.toByteArray();
    }

    public static m8 m(byte[] bytes) {
        return new m8(ByteString.of(bytes));
    }
}
