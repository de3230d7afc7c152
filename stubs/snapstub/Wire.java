// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in SNAP server: the wire format shared by every handler, the same as the client's
 * (unnamed.Frame, unnamed.Codec, unnamed.QueryEncoder, unnamed.ResponseParser).
 *
 * Frame: id (2 bytes), type (1 byte), payload length (4 bytes), payload; big-endian.
 * Types: 0 hello and 7 heartbeat (answered with the same type and id), 4 request (answered with a
 * type-5 frame of the same id). Request and reply payloads are UTF-8 text.
 *
 * Percent-encoding: A-Z a-z 0-9 and "-_.~" stand as they are, every other byte is %XX.
 * Request text: "t=<type>&k=<key index>[&s=<session id>][&v=<version>][&p<n>=<value>]...",
 * values percent-encoded (text as UTF-8, byte arrays raw, numbers decimal).
 * Reply text: "name=T:value&..." with T = s text, i integer, b boolean, d time in ms since 1970
 * UTC, y raw bytes, l list (elements are reply texts, each percent-encoded, joined with ',').
 */
public final class Wire {
    public static final int HELLO = 0;
    public static final int REQUEST = 4;
    public static final int REPLY = 5;
    public static final int HEARTBEAT = 7;

    private static final String HEX = "0123456789ABCDEF";

    private Wire() {
    }

    /** One frame as read from the stream. */
    public static final class Frame {
        public final char id;
        public final int type;
        public final byte[] payload;

        public Frame(char id, int type, byte[] payload) {
            this.id = id;
            this.type = type;
            this.payload = payload;
        }
    }

    public static Frame readFrame(DataInputStream in) throws IOException {
        char id = in.readChar();
        int type = in.readUnsignedByte();
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Frame(id, type, payload);
    }

    /** Writes one whole frame; callers sharing a stream synchronize on it. */
    public static void writeFrame(DataOutputStream out, char id, int type, byte[] payload) throws IOException {
        out.writeChar(id);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public static String encode(byte[] data) {
        StringBuilder buf = new StringBuilder(data.length + 16);
        for (byte d : data) {
            int b = d & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                buf.append((char) b);
            } else {
                buf.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
            }
        }
        return buf.toString();
    }

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decodeBytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                if (i + 2 >= text.length()) {
                    throw new IllegalArgumentException("Bad escape in " + text);
                }
                int hi = Character.digit(text.charAt(i + 1), 16);
                int lo = Character.digit(text.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("Bad escape in " + text);
                }
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    public static String decode(String text) {
        return new String(decodeBytes(text), StandardCharsets.UTF_8);
    }

    /**
     * Splits "name=value&..." into names and still-encoded values, in order.
     */
    public static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('&', start);
            if (end < 0) {
                end = text.length();
            }
            String field = text.substring(start, end);
            int eq = field.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Bad field " + field);
            }
            fields.put(decode(field.substring(0, eq)), field.substring(eq + 1));
            start = end + 1;
        }
        return fields;
    }
}
