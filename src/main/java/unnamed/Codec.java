package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding of the wire text (see QueryEncoder and ResponseParser): the letters A-Z a-z,
 * the digits and "-_.~" stand as they are; every other byte becomes '%' and two upper-case hex
 * digits. Text is taken as its UTF-8 bytes. An encoded value holds no '&', '=', ',' or ':'.
 */
public class Codec {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Escapes a text value, e.g. one of several values joined with ','.
     */
    public static String encode( String value ) {
        try {
            return encode( value.getBytes( "UTF-8" ) );
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException( e.toString() );
        }
    }

    public static String encode( byte[] data ) {
        StringBuffer buf = new StringBuffer( data.length + 16 );
        for ( int i = 0; i < data.length; i++ ) {
            int b = data[i] & 0xFF;
            if ( ( b >= 'A' && b <= 'Z' ) || ( b >= 'a' && b <= 'z' ) || ( b >= '0' && b <= '9' )
                    || b == '-' || b == '_' || b == '.' || b == '~' ) {
                buf.append( (char) b );
            } else {
                buf.append( '%' ).append( HEX.charAt( b >> 4 ) ).append( HEX.charAt( b & 0x0F ) );
            }
        }
        return buf.toString();
    }

    /**
     * @throws IllegalArgumentException on a '%' not followed by two hex digits
     */
    public static byte[] decodeBytes( String text ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream( text.length() );
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if ( c == '%' ) {
                if ( i + 2 >= text.length() ) {
                    throw new IllegalArgumentException( "Bad escape in " + text );
                }
                int hi = Character.digit( text.charAt( i + 1 ), 16 );
                int lo = Character.digit( text.charAt( i + 2 ), 16 );
                if ( hi < 0 || lo < 0 ) {
                    throw new IllegalArgumentException( "Bad escape in " + text );
                }
                out.write( ( hi << 4 ) | lo );
                i += 2;
            } else {
                out.write( c );
            }
        }
        return out.toByteArray();
    }

    public static String decode( String text ) {
        try {
            return new String( decodeBytes( text ), "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException( e.toString() );
        }
    }
}
