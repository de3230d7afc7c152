package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One unit on the stream: id (2 bytes, big-endian), type (1 byte), payload length (4 bytes,
 * big-endian), payload. Types: 0 hello, 4 request, 5 reply, 7 heartbeat; a hello and a heartbeat
 * are answered with a frame of the same id, a request with a type-5 frame of the same id.
 */
public class Frame {
    public char id;
    public int type;
    public byte[] payload;

    public Frame() {
    }

    public Frame( char id, int type, byte[] payload ) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    public void write( DataOutputStream out ) throws IOException {
        out.writeChar( id );
        out.writeByte( type );
        out.writeInt( payload.length );
        out.write( payload );
        out.flush();
    }

    public void read( DataInputStream in ) throws IOException {
        id = in.readChar();
        type = in.readUnsignedByte();
        int length = in.readInt();
        if ( length < 0 ) {
            throw new IOException( "Bad frame length " + length );
        }
        payload = new byte[length];
        in.readFully( payload );
    }
}
