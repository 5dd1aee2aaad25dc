package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Stand-in for okhttp3.Call. */
public final class v8 {
    final Call real;

    v8(Call real) {
        this.real = real;
    }

    public p70 a() {
        return new p70(real.request());
    }

    public void d(y8 callback) {
        real.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                callback.onFailure(v8.this, error);
            }

            @Override public void onResponse(Call call, Response response) {
                callback.onResponse(v8.this, new c80(response));
            }
        });
    }

    public void cancel() {
        real.cancel();
    }

    public boolean isCanceled() {
        return real.isCanceled();
    }
}
