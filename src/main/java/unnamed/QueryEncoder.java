package unnamed;

import java.util.Hashtable;

/**
 * Builds the text of one request.
 *
 * Request text: fields joined with '&', each "name=value", values percent-encoded by Codec:
 * <pre>
 *   t=&lt;request type, decimal&gt;&amp;k=&lt;key index&gt;[&amp;s=&lt;session id&gt;][&amp;v=&lt;version&gt;][&amp;p&lt;n&gt;=&lt;parameter n&gt;]...
 * </pre>
 * Parameters follow in ascending n. A text parameter is sent as its UTF-8 bytes, a byte array as
 * its raw bytes, a number as its decimal text; a null parameter is not sent. Example, fetchAsset:
 * <code>t=251&amp;k=7&amp;s=w12&amp;v=1.4.4&amp;p1=1&amp;p2=userInfo&amp;p3=bob&amp;p4=42</code>.
 * The reply text is described in ResponseParser.
 */
public class QueryEncoder {
    /** Not retryable: never sent a second time. */
    public static final int NO_RETRY = 0x400;
    /** Short-term: failed rather than resent when its connection is lost. */
    public static final int SHORT_TERM = 0x800;

    /** Request types with flags; every other type has none (-1). */
    private static final int[][] FLAGS = {
        { 0x05, NO_RETRY },                // gameStart
        { 0x06, NO_RETRY },                // randomStart
        { 0x08, NO_RETRY },                // gameStop
        { 0x09, SHORT_TERM },              // gameStartCancel
        { 0x0A, NO_RETRY },                // sortStart
        { 0x62, SHORT_TERM },              // getTime
        { 0x63, SHORT_TERM },              // echo
        { 0x79, NO_RETRY },                // sendTextChat
        { 0x83, SHORT_TERM },              // sendEchoPacket
        { 0x84, SHORT_TERM | NO_RETRY },   // sendGamePacket
        { 0x85, SHORT_TERM | NO_RETRY },   // sendGamePacketToGameServer
        { 0xCA, NO_RETRY },                // createUser
        { 0xCB, NO_RETRY },                // changePassword
        { 0xFD, NO_RETRY },                // uploadAsset
        { 0x12F, NO_RETRY },               // sendBuddyMessage
        { 0x132, NO_RETRY },               // requestBuddy
        { 0x13B, NO_RETRY },               // reportScores
    };

    public int requestType;
    public int keyIndex;
    public String session;
    public String version;

    /** Parameter number (Integer) to its encoded value. */
    private final Hashtable params = new Hashtable();
    private int highest;

    public QueryEncoder( int type ) {
        requestType = type;
    }

    /**
     * @return 0x800 (short-term) and 0x400 (not retryable) bits, or -1 when the type has none
     */
    public static int getFlags( int type ) {
        for ( int i = 0; i < FLAGS.length; i++ ) {
            if ( FLAGS[i][0] == type ) {
                return FLAGS[i][1];
            }
        }
        return -1;
    }

    public void setParam( int index, String value ) {
        put( index, value == null ? null : Codec.encode( value ) );
    }

    public void setParam( int index, byte[] value ) {
        put( index, value == null ? null : Codec.encode( value ) );
    }

    public void setIntParam( int index, int value ) {
        put( index, String.valueOf( value ) );
    }

    private void put( int index, String encoded ) {
        if ( encoded == null ) {
            params.remove( new Integer( index ) );
            return;
        }
        params.put( new Integer( index ), encoded );
        if ( index > highest ) {
            highest = index;
        }
    }

    public String buildQuery() {
        StringBuffer buf = new StringBuffer();
        buf.append( "t=" ).append( requestType ).append( "&k=" ).append( keyIndex );
        if ( session != null ) {
            buf.append( "&s=" ).append( Codec.encode( session ) );
        }
        if ( version != null ) {
            buf.append( "&v=" ).append( Codec.encode( version ) );
        }
        for ( int i = 0; i <= highest; i++ ) {
            String value = (String) params.get( new Integer( i ) );
            if ( value != null ) {
                buf.append( "&p" ).append( i ).append( '=' ).append( value );
            }
        }
        return buf.toString();
    }
}
