package dev.privovio.day.bridge;

import android.content.Context;

public final class DayBridge {
    /// The context that the app hosting the runtime sets. While it is
    /// null, clients go without a cache.
    public static Context ctx;

    private DayBridge() {}
}
