package unnamed;

import okhttp3.Protocol;

/** Stand-in for okhttp3.Protocol. */
public final class t40 {
    final Protocol real;

    t40(Protocol real) {
        this.real = real;
    }

    /** As Protocol's: "http/1.1", "h2". */
    @Override public String toString() {
        return real.toString();
    }
}
