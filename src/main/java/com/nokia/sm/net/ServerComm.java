package com.nokia.sm.net;

import com.nokia.sm.params.Parameters;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.Codec;
import unnamed.Message;
import unnamed.QueryEncoder;
import unnamed.RequestRegistry;
import unnamed.ResponseDispatcher;
import unnamed.RetryingSender;
import unnamed.MessageReceiver;
import unnamed.ResponseParser;

/**
 * The SM server communication interface.
 * 
 */
public class ServerComm implements Runnable, MessageReceiver {
    /**
     * True only from initialize() until the reply to its type-0 request has been received.
     */
    private boolean awaitingFirstReply;
    
    /** Active requests. */    
    public final Vector pendingRequests = new Vector();
    
    /** Completed requests. */
    public final Vector completedRequests = new Vector();
    
    /** Event mask with no bits set. */
    public static final int EVENT_MASK_NONE          = 0x00000000;
    /** Event mask to specify a chat within the current lobby. */    
    public static final int EVENT_MASK_LOBBY_CHAT    = 0x80000000;
    /** Event mask to specify joining a lobby. */    
    public static final int EVENT_MASK_LOBBY_JOIN    = 0x40000000;
    /** Event mask to specify leaving a lobby. */    
    public static final int EVENT_MASK_LOBBY_EXIT    = 0x20000000;
    /** Event mask to specify a chat within the current game room. */
    public static final int EVENT_MASK_GROOM_CHAT    = 0x10000000;
    /** Event mask to specify joining a game room. */
    public static final int EVENT_MASK_GROOM_JOIN    = 0x04000000;
    /** Event mask to specify leaving a game room. */
    public static final int EVENT_MASK_GROOM_EXIT    = 0x02000000;
    /** Event mask to specify changing a user attribute. */
    public static final int EVENT_MASK_ATTR_CHANGE   = 0x01000000;
    /** Event mask to specify the creation of a game room. */
    public static final int EVENT_MASK_GROOM_CREATE  = 0x00800000;
    /** Event mask to specify the deletion of a game room. */
    public static final int EVENT_MASK_GROOM_DELETE  = 0x00400000;
    /** Event mask to specify changing a lobby property. */
    public static final int EVENT_MASK_PROP_CHANGE   = 0x00200000;
    /** Event mask to specify the creation of a lobby. */
    public static final int EVENT_MASK_LOBBY_CREATE  = 0x00000400;
    /** Event mask to specify the deletion of a lobby. */
    public static final int EVENT_MASK_LOBBY_DELETE  = 0x00000100;
    /** Event mask to specify all lobby and game room events. */
    public static final int EVENT_MASK_ALL           = 0xF7E00500;
    
    /**
     * A code in this table is reported as type 1.
     */
    private static final int [] transientErrorCodes = { 700,
                                                        800,
                                                        801,
                                                        802,
                                                        803,
                                                        810,
                                                        811,
                                                        820,
                                                        825,
                                                        900,
                                                        901,
                                                        902,
                                                        903,
                                                        950,
                                                        951,
                                                        952,
                                                        953,
                                                        954,
                                                        961 };
    
    /**
     * A code in this table is reported as type 2 and clears the web, IMPS and SNAP session ids.
     */
    private static final int [] fatalErrorCodes = { 702,
                                                    703,
                                                    706,
                                                    707,
                                                    714,
                                                    732,
                                                    733,
                                                    734,
                                                    739,
                                                    740,
                                                    741,
                                                    758,
                                                    770,
                                                    771,
                                                    772 };
    
    /** Listeners to process asynchronous event notifications. */
    public final Vector listeners = new Vector();
    
    private String webSessionId;
    private String impsSessionId;
    private String snapSessionId;
    
    private int     sku;
    private int     lastErrorCode;
    private int     timeout;
    
    private int     listenMinEvents;
    private int     listenTimeOutSeconds;
    private int     listenLingerMillis;
    
    /**
     * Updated only by executeRequest, and read by getMillisSinceLastReply.
     */
    private long    lastReplyMillis      = 0;
    private long    lastTimeoutWarningMillis      = 0;
    
    private Thread  listenerThread;
    
    /**
     * Serializes event retrieval between the listener thread and retrieveAllEvents.
     */
    private final Object eventLock = new Object();
    private final Object startCancelLock = new Object();
    
    /**
     * Read by the listener thread on every pass and written by other threads, so it is volatile.
     */
    private volatile boolean running;
    
    private RetryingSender transport = null;
    
    private static final String [] SUPPORTED_PROTOCOLS = { "http", "tcp" };

    private int keyIndex;
    
    /**
     * Sets the SNAP Session ID
     * @param id SNAP Session ID
     */
    public void setSnapSessionID( String id ) {
        snapSessionId = id;
    }
    
    /**
     * Sets the Web Session ID
     * @param id Web Session ID
     */
    public void setWebSessionID( String id ) {
        webSessionId = id;
    }

    /**
     * Sets the IMPS Session ID
     * @param id the IMPS Session ID
     */
    public void setImpsSessionID( String id ) {
        impsSessionId = id;
    }
 
    /**
     * Sets up the defaults and sends the initial request.
     */
    private void initialize( int sku ) {
        // The key index is a value from 0 to 15, derived from a time-seeded Random. It stays fixed for
        // the life of the instance and becomes every request's keyIndex.
        keyIndex = 0x0F & (new Random(System.currentTimeMillis()).nextInt());
        
        this.sku = sku;
        
        listenMinEvents = 1;
        // A value of -1 is sent to the server as is. In run() a listen timeout of -1 counts as 20
        // s for the 755 back-off.
        listenTimeOutSeconds = -1;
        listenLingerMillis = -1;
        
        running = false;
        
        lastErrorCode = -1;
        // The default is 40 s, expressed in milliseconds.
        timeout = 40 * 1000;
        
        // Both queues are emptied before the first request, so no message is left over from an
        // earlier session.
        pendingRequests.removeAllElements();
        completedRequests.removeAllElements();
        
        // The transport is created only once and then reused.
        if( transport == null ) {
            transport = new RetryingSender(this);
        }
        
        // This must be set before the type-0 request below, because executeRequest uses it to
        // recognise that request's reply.
        awaitingFirstReply = true;
        
        // send the initial request (type 0)
        QueryEncoder query = new QueryEncoder( 0 );
        sendRequest( query );
    }
    
    /**
     * Construct a ServerComm from the configured parameters.
     * @throws NumberFormatException if the configured SKU is not a number
     */
    public ServerComm() throws NumberFormatException {
        // The host and SKU defaults apply only when no value is configured. A SKU that is not a
        // number makes parseInt throw NumberFormatException from this constructor.
        final Parameters params = Parameters.getInstance();
        params.setDefault( "SNAP-Mobile-Host", "localhost" );
        params.setDefault( "SNAP-Mobile-SKU", "-1" );
        initialize( Integer.parseInt( params.get( "SNAP-Mobile-SKU" ) ) );
    }
    
    /**
     * Construct a ServerComm.
     */
    public ServerComm( final String hostname, final int port, final String protocol, final int sku ) {
        // This delegates with ssl set to true.
        this( hostname, port, protocol, sku, true );
    }
    
    /**
     * Construct a ServerComm.
     */
    public ServerComm( final String hostname, final int port, final String protocol, final int sku, final boolean ssl ) {
        // These values are written into the shared Parameters instance, so they replace any values
        // set earlier in that instance.
        final Parameters params = Parameters.getInstance();
        params.set( "SNAP-Mobile-Host", hostname );
        params.set( "SNAP-Mobile-SKU", String.valueOf( sku ) );
        params.set( "SNAP-Mobile-Port", String.valueOf( port ) );
        params.set( "SNAP-Mobile-Protocol", protocol );
        initialize( sku );
    }
    
    /**
     * Returns the millis elapsed since the last successful server reply.
     */
    public long getMillisSinceLastReply() {
        return System.currentTimeMillis() - lastReplyMillis;
    }
    
    /**
     * Gets the timeout value.
     * @return the timeout value, the default value is <code>40 * 1000</code>.
     * @see #setTimeout
     */
    public int getTimeout() {
        return timeout;
    }
    
    /**
     * Sets the timeout value.
     * @param timeout the timeout value.
     * @see #getTimeout
     */
    public void setTimeout( int timeout ) {
        this.timeout = timeout;
    }
    
    /**
     * Adds a listener.
     * @param listener to process asynchronous event notifications
     */
    public void addSnapEventListener( SnapEventListener listener ) {
        // At most one listener thread is ever created per instance, when the first listener is
        // added. Adding the same listener twice has no effect.
        synchronized ( listeners ) {
            if ( !listeners.contains( listener ) ) {
                listeners.addElement( listener );
            }
            if ( !running ) {
                if ( listenerThread == null ) {
                    running = true;
                    listenerThread = new Thread( this );
                    listenerThread.start();
                    // The yield gives the new thread a chance to start before the caller goes on.
                    Thread.yield();
                }
            }
        }
    }
    
    /**
     * Removes a listener.
     * @param listener to process asynchronous event notifications
     */
    public void removeSnapEventListener( SnapEventListener listener ) {
        synchronized( listeners ) {
            listeners.removeElement( listener );
        }
    } 
    
    /**
    * Returns the number of additional milliseconds to wait after fetching an event and before reporting the event back.
    */
    public int getListenLingerMillis() {
        return listenLingerMillis;
    }
    
    /**
     * Sets the number of additional milliseconds to wait after fetching an event and before reporting the event back.
     * @param listenLingerMillis an additional milliseconds value.
     */
    public void setListenLingerMillis( int listenLingerMillis ) {
        this.listenLingerMillis = listenLingerMillis;
    }
    
    /**
     * Returns the number of min events to wait for when retrieving events.
     */
    public int getListenMinEvents() {
        return listenMinEvents;
    }
    
    /**
     * Sets the number of min events to wait for when retrieving events.
     * @param listenMinEvents
     */
    public void setListenMinEvents( int listenMinEvents ) {
        this.listenMinEvents = listenMinEvents;
    }
    
    /**
     * Returns the number of seconds to wait before the server respond to the retrieveEvents requests.
     */
    public int getListenTimeOutSeconds() {
        return listenTimeOutSeconds;
    }
    
    /**
     * Sets the number of seconds to wait before the server respond to the retrieveEvents requests.
     * @param listenTimeOutSeconds seconds value.
     */
    public void setListenTimeOutSeconds( int listenTimeOutSeconds ) {
        this.listenTimeOutSeconds = listenTimeOutSeconds;
    }
    
    /**
     * Reads the last error code and resets it to -1 (no error), so the listener loop sees each
     * error only once.
     */
    private synchronized int takeErrorCode() {
        final int errorCode = lastErrorCode;
        lastErrorCode = -1;
        return errorCode;
    }
    
    /**
     * Sorts an error code into a type and reports it to every listener. The types are 0 for
     * unclassified, 1 for transient, 2 for fatal, 3 for codes from 300 through 599 and codes above
     * 990, and 4 for warnings from 981 through 989. A code of 200 is ignored completely. Later
     * checks override earlier ones. Examples: 803 gives 1, 703 gives 2 and clears every session
     * id, 450 gives 3, 985 gives 4, and 998 gives 3.
     */
    private void handleServerError( final int errorCode, final String errorMessage ) {
        if ( errorCode == 200 ) {
            return;
        }

        // This is recorded before classification and before the 989 throttle. The listener thread
        // can therefore still pick up the code through takeErrorCode() even when no listener is
        // notified.
        lastErrorCode = errorCode;

        int errType = 0;
        
        for ( int i = 0; i < transientErrorCodes.length; ++i ) {
            if ( errorCode == transientErrorCodes[i] ) {
                // transient error
                errType = 1;
                break;
            }
        }
        
        for ( int i = 0; i < fatalErrorCodes.length; ++i ) {
            if ( errorCode == fatalErrorCodes[i] ) {
                // fatal error: all sessions are dropped
                errType = 2;
                webSessionId = null;
                impsSessionId = null;
                snapSessionId = null;
                break;
            }
        }
        
        if ( ( errorCode >= 300 && errorCode < 600 ) || errorCode > 990 ) {
            errType = 3;
        }
        
        // Repeated 989 timeout warnings are throttled to at most one notification every 10 s. For
        // example, warnings at t=0 s, 4 s and 11 s notify at 0 s and 11 s only.
        if ( errorCode > 980 && errorCode < 990 ) {
            if ( errorCode == 989 ) {
                final long now = System.currentTimeMillis();
                if( now - lastTimeoutWarningMillis < 10 * 1000 ) {
                    // do not send request timeout notification if it is too close
                    return;
                }
                lastTimeoutWarningMillis = now;
            }
            // warning
            errType = 4;
        }
        
        // Listeners are called while the listeners lock is held. A listener that blocks here also
        // blocks addSnapEventListener, removeSnapEventListener and event delivery.
        synchronized ( listeners ) { 
            for ( int i = 0; i < listeners.size(); ++i ) {
                final SnapEventListener listener = (SnapEventListener) listeners.elementAt( i );
                listener.processServerError( errorCode, errorMessage, errType );
            }
        }
    }

    /**
     * Returns the version of the client package.
     */
    public String getVersion() {
        return "1.4.4";
    }
    
    /**
     * Returns a list of supported network protocols.
     */
    public static String [] getSupportedProtocols() {
        return SUPPORTED_PROTOCOLS;
    }
    
    /**
     * Every request of this instance uses the same key index, keyIndex. Any exception is
     * reported as error 998 and produces an empty list, never null and never a thrown exception,
     * so callers can always call getString on the result.
     */
    private ItemList sendRequest( final QueryEncoder query ) {
        query.keyIndex = keyIndex;
                
        ItemList list = new ItemList();
        
        try {        
            list = executeRequest( query );
        } catch ( Exception e ) { 
            handleServerError( 998, "NetworkInterruptedError" );
        }
    
        return list;
    }
    
    private ItemList executeRequest(final QueryEncoder query) throws Exception {
        ItemList list = new ItemList(); 
        
        // create Message -- the query will be encoded at this point
        final Message message = new Message( query.session != null ? query.session : this, query.buildQuery().getBytes( "UTF-8" ) );
        
        // A flags value of -1 or a clear 0x800 bit makes the message long-term. A set 0x800 bit
        // makes it short-term.
        message.longTerm = ( QueryEncoder.getFlags( query.requestType ) == -1 || ( QueryEncoder.getFlags( query.requestType ) & QueryEncoder.SHORT_TERM ) == 0 );
        
        // A flags value of -1 or a clear 0x400 bit makes the message retryable.
        message.retryable = ( QueryEncoder.getFlags( query.requestType ) == -1 || ( QueryEncoder.getFlags( query.requestType ) & QueryEncoder.NO_RETRY ) == 0 );
        
        // register our interest in this request
        synchronized ( pendingRequests ) {
            pendingRequests.addElement( message );
        }
        
        transport.send( message );
        
        // retrieve request
        synchronized ( completedRequests ) {
            // This loop is the only wait for a reply, and it has no timeout. Whoever puts the
            // message into completedRequests must call notify on completedRequests, or this thread
            // blocks for good. The loop re-checks after every wake-up, so a wake-up caused by
            // another message goes back to waiting.
            while ( true ) {
                if ( completedRequests.contains( message ) ) {
                    completedRequests.removeElement( message );
                    break;
                }
                
                completedRequests.wait();
            }
        }
        
        // Only the type-0 request sent by initialize() arrives here while awaitingFirstReply is true. Its
        // reply is not parsed and no error is reported for it; an empty list comes back and
        // awaitingFirstReply becomes false for good.
        if ( awaitingFirstReply ) {
            if ( query.requestType == 0 ) {
                awaitingFirstReply = false;
                
                return list;
            }
        }

        // A transport-level failure is turned into the same errorCode/errorMessage items a parsed
        // reply would carry. This lets the code below treat both cases the same way.
        if ( message.errorCode != 0 ) {
            list.setItem( "errorCode", new Integer( message.errorCode ) );
            list.setItem( "errorMessage", ( message.error != null ) ? ( message.error.getClass().getName() + " " + message.error.getMessage() ) : "NetworkInterruptedError" );
        } else {
            list = ResponseParser.parse( query.requestType, query.keyIndex, new String( message.response, "UTF-8" ) );
        }

        // Only replies that show the server is reachable refresh lastReplyMillis. That means no
        // error code at all, or a code below 300, or a code from 600 through 980. For example, 200
        // and 803 refresh it, while 404, 985 and 998 do not.
        if ( list != null ) {
            Integer errorCode = (Integer) list.getItem( "errorCode" );
            if ( errorCode == null || ( errorCode != null && ( errorCode.intValue() < 300 || errorCode.intValue() >= 600 ) && errorCode.intValue() <= 980 ) ) {
                lastReplyMillis = System.currentTimeMillis();
            }
        }

        final Integer errorCode = (Integer) list.getItem( "errorCode" );
        String errorMessage = (String) list.getItem( "errorMessage" );
        if ( errorMessage == null ) {
            errorMessage = "";
        }
        if ( errorCode != null ) {
            handleServerError( errorCode.intValue(), errorMessage );
        }
        
        return list;
    }
    
    private static QueryEncoder newRequest( final int requestType, final String sessionId ) {
        final QueryEncoder query = new QueryEncoder( requestType );
        query.session = sessionId;
        return query;
    }
    
    /**
     * The version prefix is always sent. For example, "dev42" is sent as "SM2.0.1,dev42", and null
     * is sent as "SM2.0.1,".
     */
    private static void putVersionedString( final QueryEncoder query, final int position, String string ) {
        if ( string == null ) {
            string = "";
        }
        query.setParam( position, "SM2.0.1," + string );
    }
    
    /**
     * Logs in with the buddy list requested.
     */
    public synchronized ItemList extendedLogin( final String alias, final String password, final int locale, final String deviceId ) {
        return extendedLogin( alias, password, null, null, locale, null, null, -1, 1, deviceId, 0, false, null );
    }
    
    /**
     * Logs in with the buddy list requested, optionally as a temporary session.
     */
    public synchronized ItemList extendedLogin( final String alias, final String password, final int locale, final String deviceId, final boolean sessionIsTemp ) {
        return extendedLogin( alias, password, null, null, locale, null, null, -1, 1, deviceId, 0, sessionIsTemp, null );
    }
    
    /**
     * Logs in and stores the web, IMPS and SNAP session ids from the response.
     * @param mode when not <code>1</code>, the buddy list is removed from the result
     * @param maturity sent as is; <code>"en_US"</code> when null
     * @return the server response list
     */
    public synchronized ItemList extendedLogin( final String alias, final String password, final String subId, final String password2, final int locale, final String appKey, final String extId, final int dm, final int mode, final String deviceId, final int gameid, final boolean sessionIsTemp, final String maturity ) {
        final QueryEncoder query = new QueryEncoder( 0x01 );
        query.version = "1.4.4";
        query.setParam( 1, alias );
        query.setParam( 2, password );
        query.setParam( 3, subId );
        query.setParam( 4, password2 );
        query.setIntParam( 5, locale );
        
        // A non-null app key is sent with a leading comma, so "abc" becomes ",abc". Null leaves
        // the parameter as set by setParam(6, null).
        query.setParam( 6, ( appKey != null ? ( ( "," + appKey ) ) : null ) );
        
        query.setParam( 7, extId );
        query.setIntParam( 8, dm );
        // Parameter 9 is sent only for mode 1. For any other mode the buddy list is also removed
        // from the result.
        if ( mode == 1 ) {
            query.setIntParam( 9, 1 );
        }
        putVersionedString( query, 10, deviceId );
        query.setIntParam( 11, gameid );
        // Parameter 12 is sent only for a temporary session.
        if ( sessionIsTemp ) {
            query.setIntParam( 12, 1 );
        }
       
        query.setParam( 13, ( maturity != null ) ? maturity : "en_US" );
    
        query.setIntParam( 14, sku );

        ItemList list = sendRequest( query );
        if ( mode != 1 ) {
            list.removeItem( "buddyList" );
        }
        // All three session ids are replaced with whatever the response holds, even when the login
        // failed.
        webSessionId = list.getString( "webSessionID" );
        impsSessionId = list.getString( "impsSessionID" );
        snapSessionId = list.getString( "snapSessionID" );
        return list;
    }
    
    /**
     * The session ids are cleared and the listener is stopped even if the request fails. Any later
     * call that needs a session is sent with a null session id.
     */
    public synchronized ItemList unifiedLogout() {
        final QueryEncoder query = newRequest( 0x02, snapSessionId );
        try {
            return sendRequest( query );
        } finally {
            webSessionId = null;
            impsSessionId = null;
            snapSessionId = null;
            stop();
        }
    }
    
    public ItemList retrieveAllEvents() {
        return retrieveAllEvents( -1, -1, -1 );
    }

    /**
     * This is the listener thread's version of retrieveAllEvents. It calls executeRequest
     * directly, so it has to set keyIndex itself. Exceptions reach run(), where an IOException
     * becomes a 989 warning instead of a 998 error.
     */
    private ItemList fetchEvents( final int minEvents, final int timeOutSeconds, final int lingerMillis ) throws Exception {
        synchronized ( eventLock ) {
            // The SNAP session is preferred, and the IMPS session is used when no SNAP session
            // exists. retrieveAllEvents uses the same order.
            final QueryEncoder query = newRequest( 0x03, snapSessionId != null ? snapSessionId : impsSessionId );
            query.keyIndex = keyIndex;
            query.setIntParam( 1, minEvents );
            query.setIntParam( 2, timeOutSeconds );
            query.setIntParam( 3, lingerMillis );
            return executeRequest( query );
        }
    }
    
    /**
     * This shares eventLock with fetchEvents, so a manual fetch and the listener thread's fetch
     * never run at the same time.
     */
    public ItemList retrieveAllEvents( final int minEvents, final int timeOutSeconds, final int lingerMillis ) {
        synchronized ( eventLock ) {
            final QueryEncoder query = newRequest( 0x03, snapSessionId != null ? snapSessionId : impsSessionId );
            query.setIntParam( 1, minEvents );
            query.setIntParam( 2, timeOutSeconds );
            query.setIntParam( 3, lingerMillis );
            return sendRequest( query );
        }
    }

    /**
     * Starts a game.
     * @return server response list
     * @see #gameStop(int)
     */
    public synchronized ItemList gameStart( final String gameId, final int locale, final String attributes, final int maxQueue ) {
        return gameStart(gameId, null, locale, -1, attributes, null, maxQueue, -1, -1, -1, 0, -1, null, -1);
    }
    
    /**
     * Starts a game with a match group.
     * @return server response list
     * @see #gameStop(int)
     */
    public synchronized ItemList gameStart( final String gameId, final int locale, final String attributes, final int maxQueue, final int matchGroupId, final int levelId ) {
        return gameStart(gameId, null, locale, -1, attributes, null, maxQueue, -1, -1, matchGroupId, levelId, -1, null, -1);
    }
    
    /**
     * Starts a game.
     * @param levelId      only sent when <code>matchGroupId</code> is <code>1</code>
     * @return server response list
     * @see #gameStop(int)
     */
    public synchronized ItemList gameStart( final String gameId, final String rallyId, final int locale, final int platformId, final String attributes, final String region, final int maxQueue, 
            final int differentGroupCount, final int anyGroupCount, final int matchGroupId, final int levelId, final int matchElo, final String aliasId, final int dm ) {
        // Parameter 11 (levelId) is sent only when matchGroupId is 1.
        final QueryEncoder query = newRequest( 0x05, snapSessionId );
        query.setParam( 1, gameId );
        query.setParam( 2, rallyId );
        
        query.setIntParam( 3, locale );
        query.setIntParam( 4, platformId );
        query.setParam( 5, attributes );
        query.setParam( 6, region );
        
        query.setIntParam( 7, maxQueue );
        query.setIntParam( 8, differentGroupCount );
        query.setIntParam( 9, anyGroupCount );
        query.setIntParam( 10, matchGroupId );
        if( matchGroupId == 1 ) {
            query.setIntParam( 11, levelId );
        }
        query.setIntParam( 12, matchElo );
        putVersionedString( query, 13, aliasId );
        query.setIntParam( 14, dm );
        
        return sendRequest( query );
    }
    
    /**
     * Starts a random game.
     * @return             server response list
     * @see #gameStop(int)
     */
    public synchronized ItemList randomStart( final String gameId, int locale, int maxQueue ) {
        return randomStart(gameId, null, locale, -1, maxQueue, -1, -1, -1, null, -1);
    }
    
    /**
     * Starts a random game.
     * @return             server response list
     * @see #gameStop(int)
     */
    public synchronized ItemList randomStart( final String gameId, final String rallyId, int locale, int platformId, int maxQueue, int matchElo, int eloOffset, int matchGroupId, String aliasId, int dm ) {
        final QueryEncoder query = newRequest( 0x06, snapSessionId );
        query.setParam( 1, gameId );
        query.setParam( 2, rallyId );
        query.setIntParam( 3, locale );
        query.setIntParam( 4, platformId );
        query.setIntParam( 5, maxQueue );
        query.setIntParam( 6, matchElo );
        query.setIntParam( 7, eloOffset );
        query.setIntParam( 8, matchGroupId );
        
        putVersionedString( query, 9, aliasId );
        query.setIntParam( 10, dm );
        return sendRequest( query );
    }

    /**
     * Sends the top-level request.
     */
    public synchronized ItemList topLevel() {
        return sendRequest( newRequest( 0x07, snapSessionId ) );
    }
    
    /**
     * Stops a game.
     * @param gameId       ID of the game in the catalog
     */
    public synchronized ItemList gameStop( int gameId ) {  
        return gameStop( gameId, null, null, null, null, null, null, null, null, null );
    } 
    
    /**
     * Stops a game.
     * @param gameId       ID of the game in the catalog
     */
    public synchronized ItemList gameStop( int gameId, String attributes, String tkn, String rt, String number, String status, String scoreTitle, String scores, String scoreMetaData, String eventMetaData ) {  
        final QueryEncoder query = newRequest( 0x08, impsSessionId );
        query.setIntParam( 1, gameId );
        query.setParam( 2, attributes );
        query.setParam( 3, tkn );
        query.setParam( 4, rt );
        query.setParam( 5, number );
        query.setParam( 6, status );
        query.setParam( 7, scoreTitle );
        query.setParam( 8, scores );
        query.setParam( 9, scoreMetaData );
        putVersionedString( query, 10, eventMetaData );
        return sendRequest( query );
    } 
    
    /**
     * Cancels an existing gameStart request.
     */
    public void gameStartCancel() {
        final QueryEncoder query = newRequest( 0x09, impsSessionId );
        synchronized ( startCancelLock ) {
            sendRequest( query );
        }
    }
    
    /**
     * Registers your request for a sorted gaming session.
     * @return             server response list
     */
    public synchronized ItemList sortStart( final String gameId, int locale, int maxQueue, int matchGroupId ) {
        return sortStart( gameId, null, locale, -1, maxQueue, -1, -1, matchGroupId, null, -1 );
    }
    
    /**
     * Registers your request for a sorted gaming session.
     * @return             server response list
     */
    public synchronized ItemList sortStart( final String gameId, final String rallyId, int locale, int platformId, int maxQueue, 
            int differentGroupCount, int anyGroupCount, int matchGroupId, String aliasId, int dm ) {
        final QueryEncoder query = newRequest( 0x0A, snapSessionId );
        query.setParam( 1, gameId );
        query.setParam( 2, rallyId );
        query.setIntParam( 3, locale );
        query.setIntParam( 4, platformId );
        query.setIntParam( 5, maxQueue );
        query.setIntParam( 6, differentGroupCount );
        query.setIntParam( 7, anyGroupCount );
        query.setIntParam( 8, matchGroupId );
        putVersionedString( query, 9, aliasId );
        query.setIntParam( 14, dm );
        return sendRequest( query );
    }
    
    /**
     * Retrieves information regarding a game; a null id is sent as an empty string.
     */
    public synchronized ItemList getGameInfo( String gameId ) {
        final QueryEncoder query = newRequest( 0x0104, snapSessionId );
        if ( gameId != null ) {
            query.setParam( 1, gameId );
        } else {
            query.setParam( 1, "" );
        }
        return sendRequest( query );
    }
    
    /**
     * Retrieves current timestamp from the server.
     */
    public synchronized ItemList getTime() {
        return sendRequest( newRequest( 0x62, snapSessionId ) );
    }
    
    /**
     * Checks the server's response/signal.
     */
    public synchronized ItemList echo( final int parm1, final String parm2 ) {
        final QueryEncoder query = newRequest( 0x63, snapSessionId );
        query.setIntParam( 1, parm1 );
        query.setParam( 2, parm2 );
        return sendRequest( query );
    }
    
    /**
     * Logs in a client and stores the SNAP session id from the response.
     */
    public synchronized ItemList loginClient( final String loginName, final String password, final String appendTo, final String appendID, final int ppMode, 
            final String language, final String country, final int dm, final int isService ) {
        final QueryEncoder query = newRequest( 0x67, impsSessionId );
        query.version = "1.4.4";
        query.setParam( 1, loginName );
        query.setParam( 2, password );
        query.setParam( 3, appendTo );
        query.setParam( 4, appendID );
        query.setIntParam( 5, ppMode );
        query.setParam( 6, language );
        query.setParam( 7, country );
        query.setIntParam( 8, dm );
        query.setIntParam( 9, isService);
        query.setIntParam( 10, sku );
        final ItemList list = sendRequest(query);
        // The SNAP session id is replaced with whatever the response holds, even when the login
        // failed.
        snapSessionId = list.getString( "snapSessionID" );
        return list;
    }
    
    /**
     * Logs out the client and clears the SNAP session id.
     */
    public synchronized ItemList logoutClient() {
        final QueryEncoder query = newRequest( 0x68, snapSessionId );
        // The SNAP session id is cleared even if the logout request fails.
        try {
            return sendRequest( query );
        } finally {
            snapSessionId = null;
        }
    }

    /**
     * Creates a lobby.
     * @param lobbyName    name of the lobby to be created
     * @param attributes   text string 
     * @param matchGroupId the group ID, only sent when positive
     * @param dm           data mask, only sent when positive
     */
    public synchronized ItemList createLobby( String lobbyName, String attributes, int matchGroupId, int dm ) {
        final QueryEncoder query = newRequest( 0x6A, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setParam( 2, attributes );
        // Parameters 3 and 4 are left out when their values are zero or negative.
        if( matchGroupId > 0 ) {
            query.setIntParam( 3, matchGroupId );
        }
        if( dm > 0 ) {
            query.setIntParam( 4, dm );
        }
        return sendRequest( query );
    }
    
    /**
     * Deletes a lobby.
     * @param lobbyName name of the lobby to be deleted
     */
    public synchronized ItemList deleteLobby( String lobbyName ) {
        final QueryEncoder query = newRequest( 0x6B, snapSessionId );
        query.setParam( 1, lobbyName );
        return sendRequest( query );
    }
    
    /**
     * Join a lobby.
     * @param lobbyName name of the lobby to be joined
     * @param attributes user attributes (can be null)
     */
    public synchronized ItemList joinLobby( String lobbyName, String attributes ) {
        final QueryEncoder query = newRequest( 0x6D, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setParam( 2, attributes );
        return sendRequest( query );
    }
    
    /**
     * Leave the current lobby.
     */
    public synchronized ItemList leaveLobby() {
        return sendRequest( newRequest( 0x6E, snapSessionId ) );
    }
    
    /**
     * Queries the attribute of a lobby.
     * @param lobbyName name of the lobby
     * @param key the attribute
     */
    public synchronized ItemList getLobbyAttribute( String lobbyName, String key ) {
        final QueryEncoder query = newRequest( 0x70, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setParam( 2, key );
        return sendRequest( query );
    }
    
    /**
     * Retrieves a set of game rooms for a lobby.
     * @param lobbyName name of the lobby
     * @param maxReq    maximum number of records to be retrieved
     */
    public synchronized ItemList selectGameRooms( String lobbyName, int maxReq ) {
        final QueryEncoder query = newRequest( 0x71, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setIntParam( 2, maxReq );
        return sendRequest( query );
    }
    
    /**
     * Retrieves a set of lobbies.
     * @param gameName name of the game
     * @param maxReq   maximum number of records to be retrieved
     */
    public synchronized ItemList selectLobbies( String gameName, int maxReq ) {
        final QueryEncoder query = newRequest( 0x72, snapSessionId );
        query.setParam( 1, gameName );
        query.setIntParam( 2, maxReq );
        return sendRequest( query );
    }
    
    /**
     * Changes a lobby attribute.
     * @param lobbyName  name of the lobby
     * @param attributes the attributes
     */
    public synchronized ItemList changeLobbyAttribute( String lobbyName, String attributes ) {
        final QueryEncoder query = newRequest( 0x86, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setParam( 2, attributes );
        return sendRequest( query );
    }
    
    /**
     * Changes a game room attribute.
     * @param roomName   name of the game room
     * @param attributes the attributes
     */
    public synchronized ItemList changeGameRoomAttribute( String roomName, String attributes ) {
        final QueryEncoder query = newRequest( 0x87, snapSessionId );
        query.setParam( 1, roomName );
        query.setParam( 2, attributes );
        return sendRequest( query );
    }
    
    /**
     * Creates a game room.
     * @param lobbyName    name of the lobby
     * @param roomName     name of the game room to be created
     */
    public synchronized ItemList createGameRoom( String lobbyName, String roomName, int maxPlayerCnt, int turnTime, int roomType ) {
        final QueryEncoder query = newRequest( 0x74, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setParam( 2, roomName );
        query.setIntParam( 3, maxPlayerCnt );
        query.setIntParam( 4, turnTime );
        query.setIntParam( 5, roomType );
        return sendRequest( query );
    }
    
    /**
     * Join a game room.
     * @param lobbyName  name of the lobby
     * @param gameRoom   name of the game room 
     */
    public synchronized ItemList joinGameRoom( String lobbyName, String gameRoom ) {
        final QueryEncoder query = newRequest( 0x75, snapSessionId );
        query.setParam( 1, lobbyName );
        query.setParam( 2, gameRoom );
        return sendRequest( query );
    }
   
    /**
     * Leave the current game room.
     */
    public synchronized ItemList leaveGameRoom() {
        return sendRequest( newRequest( 0x76, snapSessionId ) );
    }
    
    /**
     * Retrieves the attribute of a game room.
     * @param roomName name of the game room
     * @param key the attribute
     */
    public synchronized ItemList getGameRoomAttribute( String roomName, String key ) {
        final QueryEncoder query = newRequest( 0x77, snapSessionId );
        query.setParam( 1, roomName );
        query.setParam( 2, key );
        return sendRequest( query );
    }
    
    /**
     * Send a chat message.
     * @param msg       the chat message
     * @param alias     the target user alias
     * @param filterLev filter level
     */
    public synchronized ItemList sendTextChat( String msg, String alias, int filterLev ) {
        final QueryEncoder query = newRequest( 0x79, snapSessionId );
        query.setParam( 1, msg );
        query.setParam( 2, alias );
        query.setIntParam( 3, filterLev );
        return sendRequest( query );
    }
    
    /**
     * Changes user properties.
     * @param props the properties
     */
    public synchronized ItemList changeUserProperty( String props ) {
        final QueryEncoder query = newRequest( 0x7A, snapSessionId );
        query.setParam( 1, props );
        return sendRequest( query );
    }
    
    /**
     * Sets the event mask.
     * @param eventMask the event mask (use EVENT_MASK_* values); sent as 8 hex digits unless -1
     * @param timeout  sent instead of the mask when the mask is -1
     */
    public synchronized ItemList setEventMask( int eventMask, int timeout ) {
        final QueryEncoder query = newRequest( 0x7B, snapSessionId );
        // A mask is sent as eight upper-case hex digits; for example, 0x400 is sent as "00000400"
        // and EVENT_MASK_ALL as "F7E00500". A mask of -1 sends the timeout instead. When the
        // timeout is negative too, a RuntimeException is thrown and no request is sent.
        if ( eventMask != -1 ) {
            final StringBuffer buf = new StringBuffer( Integer.toHexString( eventMask ).toUpperCase() );
            while( buf.length() < 8 ) {
                buf.insert( 0, '0' );
            }
            query.setParam( 1, buf.toString() );
        } else if ( timeout >= 0 ) {
            query.setIntParam( 2, timeout );
        }
        else {
            throw new RuntimeException( "Invalid Parameter in setEventMask()..." );
        }
        return sendRequest( query );
    }

    /**
     * Retrieves the user's age.
     */
    public synchronized ItemList getUserAge() {
        final QueryEncoder query = newRequest( 0x7C, snapSessionId );
        return sendRequest( query );
    }
    
    /**
     * Retrieves game rooms.
     * @param lobbyName name of the lobby
     */
    public synchronized ItemList getGameRooms( String lobbyName ) {
        final QueryEncoder query = newRequest( 0x7D, snapSessionId );
        query.setParam( 1, lobbyName );
        return sendRequest( query );
    }

    /**
     * Retrieve the lobbies.
     */
    public synchronized ItemList getLobbies() {
        final QueryEncoder query = newRequest( 0x7E, snapSessionId );
        return sendRequest( query );
    }
    
    /**
     * List users in a game room.
     * @param roomName name of the game room
     */
    public synchronized ItemList getUsersInGameRoom( String roomName ) {
        final QueryEncoder query = newRequest( 0x7F, snapSessionId );
        query.setParam( 1, roomName );
        return sendRequest( query );
    }
    
    /**
     * List users in a lobby.
     * @param lobbyName name of the lobby
     */
    public synchronized ItemList getUsersInLobby( String lobbyName ) {
        final QueryEncoder query = newRequest( 0x80, snapSessionId );
        query.setParam( 1, lobbyName );
        return sendRequest( query );
    }

    /**
     * Finds users.
     * @param user   name (full string or substring) of user
     * @param maxReq maximum number of records to be retrieved
     */
    public synchronized ItemList findUsers( String user, int maxReq ) {
        final QueryEncoder query = newRequest( 0x81, snapSessionId );
        query.setParam( 1, user );
        query.setIntParam( 2, maxReq );
        return sendRequest( query );
    }
    
    /**
     * Finds up to 10 users.
     * @param user (full string or substring) of user 
     */
    public synchronized ItemList findUsers( String user ) {
        // This defaults to 10 records.
        return findUsers( user, 10 );
    }
    
    /**
     * Receive data packets.
     */
    public synchronized ItemList receiveData( int senderUserId, int maxCount, int timeout ) {
        final QueryEncoder query = newRequest( 0x82, snapSessionId );
        query.setIntParam( 1, senderUserId );
        query.setIntParam( 2, maxCount );
        query.setIntParam( 3, timeout );
        return sendRequest( query );
    }
    
    /**
     * Send an ECHO message.
     * @param message the ECHO message
     */
    public synchronized ItemList sendEchoPacket( String message ) {
        final QueryEncoder query = newRequest( 0x83, snapSessionId );
        query.setParam( 1, message );
        return sendRequest( query );
    }
    
    /**
     * Send a game packet.
     * @param packetData packet data
     */
    public synchronized ItemList sendGamePacket( byte[] packetData ) {
        return sendGamePacket( packetData, null );
    }

    /**
     * Send a game packet.
     * @param packetData packet data
     * @param ids        recipient ids
     */
    public synchronized ItemList sendGamePacket( byte[] packetData, String ids ) {
        final QueryEncoder query = newRequest( 0x84, snapSessionId );
        query.setParam( 1, packetData );
        query.setParam( 2, ids );
        return sendRequest( query );
    }
    
    /**
     * Send a game packet to the game server.
     * @param packetData packet data
     */
    public synchronized ItemList sendGamePacketToGameServer( byte[] packetData ) {
        final QueryEncoder query = newRequest( 0x85, snapSessionId );
        query.setParam( 1, packetData );
        return sendRequest( query );
    }

    /**
     * Verifies the identity of a user and stores the web session id from the response.
     */
    public synchronized ItemList authenticateUser( String name, String subID, String password2 ) {
        final QueryEncoder query = new QueryEncoder( 0xC9 );
        query.version = "1.4.4";
        query.setParam( 1, name );
        query.setParam( 2, subID );
        query.setParam( 3, password2 );
        query.setIntParam( 4, sku );
        final ItemList list = sendRequest( query );
        webSessionId = list.getString( "websessionID" );
        return list;
    }
    
    /**
     * Creates a new user.
     */
    public synchronized ItemList createUser( String name, String password, String gender, String dob, String loc, String email, String last4, String secQues, String secAns ) {
        final QueryEncoder query = new QueryEncoder( 0xCA );
        query.setParam( 1, name );
        query.setParam( 2, password );
        query.setParam( 3, gender );
        query.setParam( 4, dob );
        query.setParam( 5, loc );
        query.setParam( 6, email ); 
        query.setParam( 7, last4 ); 
        query.setParam( 8, secQues );
        query.setParam( 10, secAns );
        return sendRequest( query );
    }
    
    /**
     * Changes the current users password.
     */
    public synchronized ItemList changePassword( String name, String password, String newPassword ) {
        final QueryEncoder query = newRequest( 0xCB, webSessionId );
        query.setParam( 1, name );
        query.setParam( 2, password );
        query.setParam( 3, newPassword ); 
        return sendRequest( query );
    }
    
    /**
     * Updates the security question and answer.
     */
    public synchronized ItemList updateSecurityQA( String password2, String securityQuestion, String securityAnswer, String cookie ) {
        final QueryEncoder query = newRequest( 0xCE, snapSessionId );
        query.setParam( 1, password2 );
        query.setParam( 2, securityQuestion );
        query.setParam( 3, securityAnswer );
        query.setParam( 4, cookie );
        return sendRequest( query );
    }
    
    /**
     * Retrieves a forgotten password.
     */
    public synchronized ItemList retrievePassword( String name, String last4 ) {
        final QueryEncoder query = new QueryEncoder( 0xCC );
        query.setParam( 1, name );
        query.setParam( 2, last4 ); 
        return sendRequest( query );
    }
    
    /**
     * Return the security question for the user
     */
    public synchronized ItemList getSecurityQuestion( String name ) {
        final QueryEncoder query = new QueryEncoder( 0xCD );
        query.setParam( 1, name );
        return sendRequest( query );
    }
    
    /**
     * List assets for the user.
     */
    public synchronized ItemList listAssets( int limit, String kit, String scope, String unit, String state, String location, int samCode, int adminLevel ) {
        return listAssets( limit, kit, scope, new String[][] {{ unit, state, location }}, samCode, adminLevel );
    }
    
    /**
     * List assets for the user.
     * @param units  rows of unit, state and location; null entries are sent as empty strings
     * @param adminLevel only sent when positive
     */
    public synchronized ItemList listAssets( int limit, String kit, String scope, String [][] units, int samCode, int adminLevel ) {
        final QueryEncoder query = newRequest( 0xFA, webSessionId );
        query.version = "1.4.4";
        query.setIntParam( 1, limit );
        query.setParam( 2, kit );
        query.setParam( 3, scope );
        
        // put these into strings of comma separated values
        String unit = "";
        String state = "";
        String location = "";
        
        // Each row must hold at least three entries, and a null row throws. The rows are joined
        // column by column with commas. For example, {{"a",null,"x"},{"b","s",null}} gives unit
        // "a,b", state ",s", and location Codec.encode("x") followed by ",". An empty array sends
        // three empty strings.
        for ( int i = 0; i < units.length; ++i ) {
            String [] row = units[i];
            String separator = ( i + 1 < units.length ) ? "," : "";
            unit = unit + ( ( row[0] != null ) ? row[0] : "" ) + separator;
            state = state + ( ( row[1] != null ) ? row[1] : "" ) + separator;
            location = location + ( ( row[2] != null ) ? Codec.encode( row[2] ) : "" ) + separator;
        }
        
        if ( unit != null && state != null && location != null ) {
            query.setParam( 4, unit );
            query.setParam( 5, state );
            query.setParam( 6, location );
        }

        query.setIntParam( 7, samCode );
        // Parameter 8 is left out unless adminLevel is positive.
        if ( adminLevel > 0 ) {
            query.setIntParam( 8, adminLevel );
        }
        return sendRequest( query );
    }
    
    /**
     * Fetch an asset.
     */
    public synchronized ItemList fetchAsset( int limit, String kit, String scope, String unit ) {
        final QueryEncoder query = newRequest( 0xFB, webSessionId );
        query.version = "1.4.4";
        query.setIntParam( 1, limit );
        query.setParam( 2, kit );
        query.setParam( 3, scope );
        query.setParam( 4, unit );
        return sendRequest( query );
    }
    
    /**
     * Updates the asset.
     */
    public synchronized ItemList updateAsset( int limit, String kit, String scope, String unit, String comment ) {
        final QueryEncoder query = newRequest( 0xFC, webSessionId );
        query.version = "1.4.4";
        query.setIntParam( 1, limit );
        query.setParam( 2, kit );
        query.setParam( 3, scope );
        query.setParam( 4, unit );
        query.setParam( 5, comment );
        return sendRequest( query );
    }
    
    /**
     * Uploads an asset of at most 30720 bytes.
     * @param bytes       the asset to be stored
     * @param timeToLive  the length of time the asset has to live; -1 sends 10
     */
    public synchronized ItemList uploadAsset( int limit, String kit, String scope, String unit, byte[] bytes, int timeToLive ) {
        if ( bytes == null ) {
            throw new RuntimeException( "Null data!" );
        }
        
        // The limit is 30 * 1024 = 30720 bytes. Both checks run before any request is built.
        if ( bytes.length > 30 * 1024 ) {
            throw new RuntimeException( "Asset too big!  Max Size: " + 30 * 1024 + " bytes." );
        }
        
        final QueryEncoder query = newRequest( 0xFD, webSessionId );
        query.version = "1.4.4";
        query.setIntParam( 1, limit );
        query.setParam( 2, kit );
        query.setParam( 3, scope );
        query.setParam( 4, unit );
        query.setParam( 5, bytes );
        // A value of -1 sends 10. Any other value is sent unchanged.
        query.setIntParam( 6, ( timeToLive == -1 ) ? 10 : timeToLive );
        return sendRequest( query );
    }

    /**
     * Fetches an acknowledgement from the server.
     */
    public synchronized ItemList fetchAck( int id, String eventName ) {
        final QueryEncoder query = newRequest( 0xFE, webSessionId );
        query.version = "1.4.4";
        query.setIntParam( 1, id );
        query.setParam( 2, eventName );
        return sendRequest( query );
    }
    
    public synchronized ItemList getMOTD( int lastVersion, String tags ) {
        final QueryEncoder query = newRequest( 0x109, webSessionId );
        query.setIntParam( 1, lastVersion );
        // A null tags value is sent as "en_US".
        query.setParam( 2, tags != null ? tags : "en_US" );
        return sendRequest( query );
    }
    
    // =========================================================================================================================
    // IMPS operations ("Buddy Management")
    // =========================================================================================================================
    
    /**
     * Logs in to the IMPS (Buddy Management) session and stores the IMPS session id from the response.
     */
    public synchronized ItemList loginChat( String alias, String subID, String petName ) {
        final QueryEncoder query = newRequest( 0x12D, snapSessionId );
        query.version = "1.4.4";
        query.setParam( 1, alias );
        query.setParam( 2, subID );
        query.setParam( 6, petName ); 
        query.setIntParam( 7, sku );
        final ItemList list = sendRequest(query);
        // The IMPS session id is replaced with whatever the response holds, even when the login
        // failed.
        impsSessionId = list.getString( "impsSessionID" );
        return list;
    }
    
    /**
     * Retrieves your list of buddies.
     */
    public synchronized ItemList getBuddyList() {
        return sendRequest( newRequest( 0x12E, impsSessionId ) );
    }
    
    /**
     * Message a buddy.
     * @param alias   alias of the buddy to be messaged
     * @param message message to be sent to the buddy
     */
    public synchronized ItemList sendBuddyMessage( String alias, String message ) {
        final QueryEncoder query = newRequest( 0x12F, impsSessionId );
        query.setParam( 1, alias );
        query.setParam( 2, message );
        return sendRequest( query );
    }
    
    /**
     * Changes the user's presence.
     * @param presence presence to be set for the user
     * @param status   user description
     */
    public synchronized ItemList setPresence( int presence, String status ) {
        final QueryEncoder query = newRequest( 0x131, impsSessionId );
        query.setIntParam( 1, presence );
        putVersionedString( query, 2, status );
        return sendRequest( query );
    }
    
    /**
     * Sends a buddy request to the given alias.
     * @param alias   alias of the buddy
     * @param message message to be sent to the buddy
     */
    public synchronized ItemList requestBuddy( String alias, String message ) {
        final QueryEncoder query = newRequest( 0x132, snapSessionId );
        query.setParam( 1, alias );
        query.setParam( 2, message );
        return sendRequest( query );
    }
    
    /**
     * Accepts a buddy request.
     * @param alias alias of the buddy to accept
     */
    public synchronized ItemList acceptBuddyRequest( String alias ) {
        final QueryEncoder query = newRequest( 0x133, impsSessionId );
        query.setParam( 1, alias );
        return sendRequest( query );
    }
    
    /**
     * Declines a buddy request.
     * @param alias alias of the buddy to decline
     */
    public synchronized ItemList declineBuddyRequest( String alias ) {
        final QueryEncoder query = newRequest( 0x134, impsSessionId );
        query.setParam( 1, alias );
        return sendRequest( query );
    }
    
    /**
     * Removes a buddy.
     * @param alias alias of the buddy to remove
     */
    public synchronized ItemList removeBuddy( String alias ) {
        final QueryEncoder query = newRequest( 0x135, impsSessionId );
        query.setParam( 1, alias );
        return sendRequest( query );
    }
    
    /**
     * Terminates the IMPS (Buddy Management) session and clears its id.
     */
    public synchronized ItemList logoutChat() {
        final QueryEncoder query = newRequest( 0x136, impsSessionId );
        // The IMPS session id is cleared even if the logout request fails.
        try {
            return sendRequest( query );
        } finally {
            impsSessionId = null;
        }
    }
    
    /**
     * Retrieves the IMPS events.
     */
    public synchronized ItemList retrieveEvents( int minEvents, int timeout, int delay ) {
        final QueryEncoder query = newRequest( 0x137, impsSessionId );
        query.setIntParam( 1, minEvents );
        query.setIntParam( 2, timeout );
        query.setIntParam( 3, delay );
        return sendRequest( query );
    }
    
    /**
     * Submits scores to the server.
     */
    public synchronized ItemList reportScores( int gameId, String attributes, final String callBackInit, final String scoreName, final String scoreValue, final String schedId, final String status, final String token, final String results ) {
        return reportScores( gameId, attributes, callBackInit, scoreName, scoreValue, schedId, status, token, results, null, null, null, null, null, null, null, null, null, null, null, null );
    }
    
    /**
     * Submits scores to the server; each pair of values is only sent when its first value is not null.
     */
    public synchronized ItemList reportScores( int gameId, String attributes, final String callBackInit, final String scoreName, final String scoreValue, final String schedId, final String status, final String token, final String results,
            final String scoreName2, final String scoreValue2, final String schedId2, final String status2, final String token2, final String results2,
            final String scoreName3, final String scoreValue3, final String schedId3, final String status3, final String token3, final String results3 ) {
        final QueryEncoder query = newRequest( 0x13B, impsSessionId );
        query.setIntParam( 1, gameId );
        query.setParam( 2, attributes );
        query.setParam( 3, callBackInit );
        // Each pair is sent only when its first value is not null. The second value of a pair is
        // sent even when it is null.
        if( scoreName != null ) {
            query.setParam( 4, scoreName );
            query.setParam( 5, scoreValue );
        }
        if( schedId != null ) {
            query.setParam( 6, schedId );
            query.setParam( 7, status );
        }
        if( token != null ) {
            query.setParam( 8, token );
            query.setParam( 9, results );
        }
        if( scoreName2 != null ) {
            query.setParam( 10, scoreName2 );
            query.setParam( 11, scoreValue2 );
        }
        if( schedId2 != null ) {
            query.setParam( 12, schedId2 );
            query.setParam( 13, status2 );
        }
        if( token2 != null ) {
            query.setParam( 14, token2 );
            query.setParam( 15, results2 );
        }
        if( scoreName3 != null ) {
            query.setParam( 16, scoreName3 );
            query.setParam( 17, scoreValue3 );
        }
        if( schedId3 != null ) {
            query.setParam( 18, schedId3 );
            query.setParam( 19, status3 );
        }
        if( token3 != null ) {
            query.setParam( 20, token3 );
            query.setParam( 21, results3 );
        }
        return sendRequest( query );
    }
    
    /**
     * Retrieves the top rankings.
     * @param rankType classification of the ranking list type
     * @param locale   the client's locale
     * @param maxRecs  the maximum number of records
     */
    public synchronized ItemList getTopRankings( int rankType, String locale, int maxRecs, String skuid, String devid ) {
        return getTopRankings( rankType, locale, maxRecs, skuid, devid, null, null, null, null, null, null, null );
    }

    public synchronized ItemList getTopRankings( int rankType, String locale, int maxRecs, String skuid, String devid, 
            String skuid2, String devid2, String skuid3, String devid3, String custom, String custom2, String favgame ) {
        final QueryEncoder query = newRequest( 0x138, impsSessionId );
        
        query.setIntParam( 1, rankType );
        query.setParam( 2, locale );
        query.setIntParam( 3, maxRecs );
        
        // Each skuid/devid pair is sent only when skuid is not null. The custom and favgame
        // parameters are always set.
        if( skuid != null ) {
            query.setParam( 4, skuid );
            query.setParam( 5, devid );
        }
        
        if( skuid2 != null ) {
            query.setParam( 6, skuid2 );
            query.setParam( 7, devid2 );
        }
        
        if( skuid3 != null ) {
            query.setParam( 8, skuid3 );
            query.setParam( 9, devid3 );
        }

        query.setParam( 10, custom );
        query.setParam( 11, custom2 );
        query.setParam( 12, favgame );
        
        return sendRequest( query );
    }
    
    /**
     * Gets the proximity based ranking information.
     */
    public synchronized ItemList getProximityRankings( int rankType, String lat, String lon, int explevel, int maxRecs, String skuid, String devid ) {
        return getProximityRankings( rankType, lat, lon, explevel, maxRecs, skuid, devid, null, null, null, null, null, null, null );
    }

    public synchronized ItemList getProximityRankings( int rankType, String lat, String lon, int explevel, int maxRecs, String skuid, String devid, 
            String skuid2, String devid2, String skuid3, String devid3, String custom, String custom2, String favgame ) {
        final QueryEncoder query = newRequest( 0x139, impsSessionId );
        query.setIntParam( 1, rankType );
        query.setParam( 2, lat );
        query.setParam( 3, lon );
        query.setIntParam( 4, explevel );
        query.setIntParam( 5, maxRecs );
        
        // Each skuid/devid pair is sent only when skuid is not null, in parameters 6 to 11. The
        // custom and favgame parameters are always set.
        if( skuid != null ) {
            query.setParam( 6, skuid );
            query.setParam( 7, devid );
        }
        
        if( skuid2 != null ) {
            query.setParam( 8, skuid2 );
            query.setParam( 9, devid2 );
        }
        
        if( skuid3 != null ) {
            query.setParam( 10, skuid3 );
            query.setParam( 11, devid3 );
        }

        query.setParam( 12, custom );
        query.setParam( 13, custom2 );
        query.setParam( 14, favgame );
        
        return sendRequest( query );
    }
    
    /**
     * Retrieves player statistics.
     * @param rankType the rank type
     * @param locale   the client's locale
     */
    public synchronized ItemList getPlayerStatistics( int rankType, String locale, String alias, String skuid, String devid ) {
        return getPlayerStatistics( rankType, locale, alias, skuid, devid, null, null, null, null, null, null, null );
    }
    
    public synchronized ItemList getPlayerStatistics( int rankType, String locale, String alias, String skuid, String devid, 
            String skuid2, String devid2, String skuid3, String devid3, String custom, String custom2, String favgame ) {
        final QueryEncoder query = newRequest( 0x13A, impsSessionId );
        query.setIntParam( 1, rankType );
        query.setParam( 2, locale );
        query.setParam( 3, alias );

        // Each skuid/devid pair is sent only when skuid is not null. The custom and favgame
        // parameters are always set.
        if( skuid != null ) {
            query.setParam( 4, skuid );
            query.setParam( 5, devid );
        }
        
        if( skuid2 != null ) {
            query.setParam( 6, skuid2 );
            query.setParam( 7, devid2 );
        }
        
        if( skuid3 != null ) {
            query.setParam( 8, skuid3 );
            query.setParam( 9, devid3 );
        }

        query.setParam( 10, custom );
        query.setParam( 11, custom2 );
        query.setParam( 12, favgame );
        
        return sendRequest( query );
    }   
    
    // =========================================================================================================================

    public void run() {
        // This is the listener loop. It polls for events only while a SNAP or IMPS session exists
        // and at least one listener is registered; otherwise it checks again every 500 ms. It
        // keeps running until stop() clears running.
        long lastStart = 0;
        boolean inProcessEvents = false;
        boolean inProcessServerError = false;
        while ( running ) {
            try {
                if ( ( snapSessionId != null || impsSessionId != null ) && !listeners.isEmpty() ) {
                    ItemList list;
                    Vector events;
                    // start keeps the value lastStart held before this pass. It is used only for
                    // the 755 back-off below.
                    long start = lastStart;
                    lastStart = System.currentTimeMillis();
                    if ( ( events = ( list = fetchEvents( listenMinEvents, listenTimeOutSeconds, listenLingerMillis ) ) == null ? null : list.getList( "callbacks" ) ) != null ) {
                        for ( int i = 0; i < events.size(); ++i ) {
                            final ItemList event = (ItemList) events.elementAt( i );
                            // failed buddy messages are reported as server errors
                            if ( event.getInteger( "id" ) == 0x12f ) {
                                if ( event.getInteger( "errorCode" ) != 200 ) {
                                    inProcessServerError = true;
                                    handleServerError( event.getInteger( "errorCode" ), event.getString( "errorMessage" ) );
                                    inProcessServerError = false;
                                }
                            }
                        }
                        
                        synchronized ( listeners ) { 
                            // processEvents is never called with an empty vector.
                            if ( !events.isEmpty() ) {
                                for ( int i = 0; i < listeners.size(); ++i ) {
                                    final SnapEventListener listener = (SnapEventListener) listeners.elementAt( i );
                                    inProcessEvents = true;
                                    listener.processEvents( events );
                                    inProcessEvents = false;
                                }
                            }
                        }
                        
                    } else {
                        // A missing reply or missing callbacks list is handled by error code.
                        // After 803 the loop polls again at once, and after any other code it
                        // waits 500 ms. After 755 it waits out the rest of the listen timeout,
                        // using 20 s when the timeout is -1, and never less than 1000 ms. For
                        // example, with the default timeout and 3000 ms elapsed it sleeps 17000
                        // ms, and with 25000 ms elapsed it sleeps 1000 ms.
                        final int err = takeErrorCode();
                        if ( err != 803 ) {
                            int sleep = 500;
                            if ( err == 755 ) {
                                int duration = (int) ( System.currentTimeMillis() - start );
                                int timeout = ( listenTimeOutSeconds == -1 ) ? 20 * 1000 : listenTimeOutSeconds * 1000;
                                sleep = Math.max( timeout - duration, 1000 );
                            }
                            try {
                                Thread.sleep( sleep );
                            } catch ( InterruptedException ignore ) {
                            }
                        }
                    }
                } else {
                    try {
                        Thread.sleep( 500 );
                    } catch ( InterruptedException ignore ) {
                    }
                }
            } catch ( IOException e ) {
                handleServerError( 989, "NetworkTimeoutWarning: " + e.toString() );
                try {
                    Thread.sleep( 500 );
                } catch ( InterruptedException ignore ) {
                }
            } catch ( Exception e ) {
                handleServerError( 988, "inProcessEvents: " + inProcessEvents + "; inProcessServerError: " + inProcessServerError + "; " + e.toString() );
                try {
                    Thread.sleep( 500 );
                } catch ( InterruptedException ignore ) {
                }
            }
        }
    }

    /**
     * This does nothing unless a listener thread was ever started. Clearing running lets run()
     * finish its current pass and then exit.
     */
    public void stop() {
        if ( listenerThread == null ) {
            return;
        }

        running = false;
        
        // The active connector is disconnected under the sender's sendLock, so this cannot overlap
        // with a send in progress. Any exception while the sender state is torn down is swallowed
        // so the local queues below are still cleared.
        final RetryingSender sender = transport;
        try {
            synchronized ( sender.sendLock ) {
                if ( sender.connected ) {
                    sender.connectors[RetryingSender.activeIndex].disconnect();
                }
                sender.connected = false;
            }
        
            Enumeration e;
            TimerTask task;
            // Pending timer tasks are cancelled first. Then the RequestRegistry entries and
            // waiters for each pending message's owner are removed, and the task table is replaced
            // with an empty one.
            for ( e = sender.pendingTasks.elements(); e.hasMoreElements(); ) {
                task = (TimerTask) e.nextElement();
                task.cancel();
            }
            Object owner;
            for ( e = sender.pendingTasks.keys(); e.hasMoreElements(); ) {
                owner = ( (Message) e.nextElement() ).owner;
                synchronized ( RequestRegistry.lockFor( owner ) ) {
                    RequestRegistry.entries.remove( owner );
                }
                synchronized ( RequestRegistry.waiters ) {
                    RequestRegistry.waiters.remove( owner );
                }
            }
            sender.pendingTasks = new Hashtable();
        } catch ( Exception ignore ) {
        }
        
        // Lock order is completedRequests first, then pendingRequests. Code that takes both locks
        // must take them in this order to avoid deadlock.
        synchronized ( completedRequests ) {
            completedRequests.removeAllElements();
            synchronized ( pendingRequests ) {
                pendingRequests.removeAllElements();
            }
        }
    }

    /**
     * Each reply gets its own ResponseDispatcher, which is started here. The caller of receive
     * therefore does not run the response handling itself.
     */
    public void receive( Message message ) {
        final ResponseDispatcher dispatcher = new ResponseDispatcher( this, message );
        dispatcher.start();
    }

}
