package unnamed;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** Stand-in for okhttp3.RequestBody: OkHttp asks a subclass's members what to send. */
public abstract class q70 {
    public long contentLength() {
        return -1;
    }

    public ny contentType() {
        return null;
    }

    public boolean isOneShot() {
        return false;
    }

    public void writeTo(e8 sink) {}

    public static q70 create(byte[] content, ny type) {
        RequestBody created = RequestBody.create(content, type != null ? type.real : null);
        return new q70() {
            @Override RequestBody real() {
                return created;
            }
        };
    }

    RequestBody real() {
        return new RequestBody() {
            @Override public MediaType contentType() {
                ny type = q70.this.contentType();
                return type != null ? type.real : null;
            }

            @Override public long contentLength() {
                return q70.this.contentLength();
            }

            @Override public boolean isOneShot() {
                return q70.this.isOneShot();
            }

            @Override public void writeTo(BufferedSink sink) {
                q70.this.writeTo(new e8(sink));
            }
        };
    }
}
