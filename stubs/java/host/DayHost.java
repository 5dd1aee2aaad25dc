package host;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import dev.privovio.day.bridge.day_part_http.DayPartHttpBridge;

/**
 * Stand-in for the native runtime that hosts DayPartHttpBridge, and the program's start. It
 * receives the frames that the dayEmit natives (stubs/native/day_host.c) hand on, turns each into
 * one line of text, and keeps the lines in order per exchange and per socket. Its main reads
 * bridge calls from standard input, one a line, and prints what they return and every frame.
 */
public final class DayHost {
    private static final ConcurrentHashMap<String, BlockingQueue<String>> LINES = new ConcurrentHashMap<>();
    private static volatile boolean print;

    private DayHost() {}

    /// Loads the dayEmit natives; the build names their path in dayhost.lib.
    public static void load() {
        System.load(System.getProperty("dayhost.lib", new File("target/libdayhost.so").getAbsolutePath()));
    }

    /// The lines of one exchange ("exchange 7") or socket ("socket 7"), in order.
    public static BlockingQueue<String> lines(String who) {
        return LINES.computeIfAbsent(who, k -> new LinkedBlockingQueue<>());
    }

    static void exchange(long id, int kind, byte[] bytes, String text) {
        receive("exchange " + id, kind, bytes, text);
    }

    static void socket(long id, int kind, byte[] bytes, String text) {
        receive("socket " + id, kind, bytes, text);
    }

    private static void receive(String who, int kind, byte[] bytes, String text) {
        String line;
        try {
            line = kind == 0 ? frame(bytes) : kind == 1 ? "FAIL " + text : "DONE";
        } catch (IOException e) {
            line = "BAD FRAME " + e;
        }
        lines(who).add(line);
        if (print) System.out.println(who + ": " + line);
    }

    /// A frame is a u8 kind, the i64 id, then big-endian values.
    private static String frame(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int kind = in.readUnsignedByte();
        in.readLong();
        switch (kind) {
            case 1: return "HEAD " + in.readInt() + " " + str(in) + " " + str(in) + " " + in.readLong();
            case 2: return "CHUNK " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            case 3: return "SENT " + in.readLong() + " " + in.readLong();
            case 4: {
                int question = in.readInt();
                in.readUnsignedByte();
                return "QUESTION " + question + " " + str(in) + " " + in.readUnsignedByte() + " " + str(in) + " " + in.readInt();
            }
            case 5: return "METRICS dns " + in.readLong() + " connect " + in.readLong() + " tls " + in.readLong()
                    + " firstByte " + in.readLong() + " total " + in.readLong() + " protocol " + str(in)
                    + " reused " + in.readUnsignedByte() + " remote " + str(in) + " tlsVersion " + str(in)
                    + " fromCache " + in.readUnsignedByte() + " sent " + in.readLong() + " received " + in.readLong();
            case 6: return "END";
            case 7: return "FAILED " + in.readInt() + " " + str(in);
            case 8: return "NEED_BODY " + in.readInt();
            case 16: return "WS_OPEN " + str(in);
            case 17: return "WS_TEXT " + str(in);
            case 18: {
                StringBuilder hex = new StringBuilder("WS_BINARY ");
                for (byte b : in.readAllBytes()) hex.append(String.format("%02x", b));
                return hex.toString();
            }
            case 19: return "WS_CLOSED " + in.readInt() + " " + str(in);
            case 20: return "WS_FAILED " + in.readInt() + " " + str(in);
            default: return "FRAME " + kind;
        }
    }

    /// An i32 length and UTF-8 bytes; newlines are shown as \n.
    private static String str(DataInputStream in) throws IOException {
        byte[] raw = new byte[in.readInt()];
        in.readFully(raw);
        return new String(raw, StandardCharsets.UTF_8).replace("\n", "\\n");
    }

    /// Reads calls such as `client_native 0 0 0 0 false - -` and prints what they give.
    public static void main(String[] args) throws IOException {
        load();
        print = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                Object result = call(line.trim().split(" +"));
                if (result != null) System.out.println("= " + result);
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    private static Object call(String[] words) throws Exception {
        for (Method m : DayPartHttpBridge.class.getMethods()) {
            if (!m.getName().equals(words[0]) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length != words.length - 1) {
                throw new IllegalArgumentException(words[0] + " takes " + types.length + " arguments");
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = argument(types[i], words[i + 1]);
            return m.invoke(null, values);
        }
        throw new IllegalArgumentException("no bridge call " + words[0]);
    }

    private static Object argument(Class<?> type, String word) throws IOException {
        if (type == long.class) return Long.parseLong(word);
        if (type == int.class) return Integer.parseInt(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (word.equals("-")) return type == byte[].class ? new byte[0] : "";
        if (type == byte[].class) {
            return word.startsWith("@") ? Files.readAllBytes(Paths.get(word.substring(1)))
                    : word.getBytes(StandardCharsets.UTF_8);
        }
        return word.replace("\\n", "\n");
    }
}
