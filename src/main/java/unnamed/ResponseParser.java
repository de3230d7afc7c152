package unnamed;

import com.nokia.sm.net.ItemList;

import java.util.Date;
import java.util.Vector;

/**
 * Reads the text of a reply into an ItemList.
 *
 * Reply text: items joined with '&', each "name=T:value", the value percent-encoded by Codec,
 * T one letter giving the value's kind:
 * <pre>
 *   s  text (UTF-8)                                    String
 *   i  integer, decimal                                Integer
 *   b  "true" or "false"                               Boolean
 *   d  time, milliseconds since 1970-01-01 UTC         java.util.Date
 *   y  raw bytes                                       byte[]
 *   l  list: each element is itself a reply text,      Vector of ItemList
 *      percent-encoded; elements joined with ','; "l:" is an empty list
 * </pre>
 * An empty text has no items. A failed request carries errorCode (i) and errorMessage (s).
 * Example: <code>errorCode=i:200&amp;buddyList=l:name%3Ds%3Aann%26status%3Ds%3Aboth,name%3Ds%3Abob%26status%3Ds%3Aboth</code>.
 * The request text is described in QueryEncoder.
 */
public class ResponseParser {
    /**
     * @param type the request type, keyIndex the request's key index; the reply text stands on
     *             its own, so neither changes how it is read
     * @return the items, never null
     * @throws IllegalArgumentException when the text does not follow the rules above
     */
    public static ItemList parse( int type, int keyIndex, String reply ) {
        ItemList list = new ItemList();
        int start = 0;
        while ( start < reply.length() ) {
            int end = reply.indexOf( '&', start );
            if ( end < 0 ) {
                end = reply.length();
            }
            parseItem( list, reply.substring( start, end ) );
            start = end + 1;
        }
        return list;
    }

    private static void parseItem( ItemList list, String item ) {
        int eq = item.indexOf( '=' );
        if ( eq <= 0 || item.length() < eq + 3 || item.charAt( eq + 2 ) != ':' ) {
            throw new IllegalArgumentException( "Bad reply item " + item );
        }
        String name = Codec.decode( item.substring( 0, eq ) );
        char kind = item.charAt( eq + 1 );
        String value = item.substring( eq + 3 );
        switch ( kind ) {
            case 's':
                list.setItem( name, Codec.decode( value ) );
                break;
            case 'i':
                list.setItem( name, new Integer( Integer.parseInt( value ) ) );
                break;
            case 'b':
                list.setItem( name, new Boolean( "true".equals( value ) ) );
                break;
            case 'd':
                list.setItem( name, new Date( Long.parseLong( value ) ) );
                break;
            case 'y':
                list.setItem( name, Codec.decodeBytes( value ) );
                break;
            case 'l':
                Vector elements = new Vector();
                int start = 0;
                while ( start < value.length() ) {
                    int end = value.indexOf( ',', start );
                    if ( end < 0 ) {
                        end = value.length();
                    }
                    elements.addElement( parse( 0, 0, Codec.decode( value.substring( start, end ) ) ) );
                    start = end + 1;
                }
                list.setItem( name, elements );
                break;
            default:
                throw new IllegalArgumentException( "Bad reply item " + item );
        }
    }
}
