/*
 * Runs ServerComm against a SnapServer started fresh for each test on a port the system picks. The
 * @Before step writes the host, that port and the heartbeat setting into a Parameters instance
 * before any ServerComm is made, and @After stops the server and clears the instance. Tests
 * register handlers for single request ids to shape the replies, then check the returned ItemList
 * and, where the listener is attached, the errors it collected.
 */
package com.nokia.sm.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.sm.params.Parameters;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import snapstub.Reply;
import snapstub.SnapServer;

/**
 * ServerComm over the socket session against the stand-in SNAP server on loopback.
 */
public class ServerCommTest {
    private SnapServer server;
    /**
     * Each processServerError call appends "code/type", so tests compare the vector's text, as
     * "[]", or look for an entry such as "997/3".
     */
    private final Vector errors = new Vector();
    private final SnapEventListener listener = new SnapEventListener() {
        public void processEvents(Vector events) {
        }

        public void processServerError(int errorCode, String errorMessage, int errorType) {
            errors.addElement(errorCode + "/" + errorType);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then supplies to the
        // parameters.
        server = new SnapServer(0);
        server.start();
        Parameters parameters = new Parameters();
        parameters.set("SNAP-Mobile-Host", "localhost");
        parameters.set("SNAP-Mobile-Port", String.valueOf(server.getPort()));
        parameters.set("stat", "1");
        Parameters.setInstance(parameters);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the instance undoes the @Before step, so each test starts from its own
        // settings.
        Parameters.setInstance(null);
    }

    @Test(timeout = 20000)
    public void readsTheServerClockOverOneConnectionAcrossHeartbeats() throws Exception {
        // A 36-hour offset puts the server clock far from the local one, so passing the 5 s checks
        // shows the time came from the server.
        server.setClockOffset(36L * 3600 * 1000);
        ServerComm comm = new ServerComm();
        comm.addSnapEventListener(listener);

        long time = comm.getTime().getDate("time").getTime();
        assertTrue(Math.abs(time - server.now()) < 5000);
        Thread.sleep(2500); // stat=1: two heartbeats
        time = comm.getTime().getDate("time").getTime();

        assertTrue(Math.abs(time - server.now()) < 5000);
        // A count of one shows that the second getTime reused the first connection after the
        // heartbeats.
        assertEquals(1, server.connectionCount());
        assertEquals("[]", errors.toString());
    }

    @Test(timeout = 20000)
    public void anErrorReplyReachesTheListener() {
        ServerComm comm = new ServerComm();
        comm.addSnapEventListener(listener);

        // a buddy list without a log-in: the server answers "unknown session"
        ItemList reply = comm.getBuddyList();

        assertEquals(734, reply.getInteger("errorCode"));
        assertTrue(errors.toString().startsWith("[734/"));
    }

    @Test(timeout = 20000)
    public void repliesAreReadIntoItemLists() {
        // answers an upload with what it carried
        server.register(0xFD, (request, reply) -> {
            // The handler echoes the upload: the bytes from parameter 5 come back as assetData,
            // their length as both a number and id text, and two assetList entries carry parameter
            // 3. This covers byte, integer, string and nested-list decoding.
            byte[] data = request.bytes(5);
            reply.set("assetLength", data.length).set("assetData", data).set("assetID", String.valueOf(data.length));
            for (int i = 0; i < 2; i++) {
                reply.add("assetList", new Reply().set("description", request.param(3)).set("n", i));
            }
        });
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ServerComm comm = new ServerComm();

        // The description mixes &, comma, =, :, % and a non-ASCII letter to show that these
        // survive the round trip.
        ItemList reply = comm.uploadAsset(1, "userInfo", "ann & bob, =:%\u00e9", "<asset/>", data, -1);

        assertArrayEquals(data, reply.getByteArray("assetData"));
        assertEquals(256, reply.getInteger("assetLength"));
        assertEquals("256", reply.getItem("assetID"));
        Vector list = reply.getList("assetList");
        assertEquals(2, list.size());
        assertEquals("ann & bob, =:%\u00e9", ((ItemList) list.elementAt(1)).getString("description"));
        assertEquals(1, ((ItemList) list.elementAt(1)).getInteger("n"));
        // A missing name gives null for strings, lists and byte arrays, but getInteger throws
        // instead.
        assertNull(reply.getString("missing"));
        assertNull(reply.getList("missing"));
        assertNull(reply.getByteArray("missing"));
        try {
            reply.getInteger("missing");
            fail("a missing integer must throw");
        } catch (RuntimeException expected) {
        }
    }

    @Test(timeout = 30000)
    public void aStoppedServerGives997() throws Exception {
        ServerComm comm = new ServerComm();
        comm.addSnapEventListener(listener);
        assertNull(comm.getTime().getItem("errorCode"));
        server.stop();
        // The pause lets the stopped server close the connection before the next request.
        Thread.sleep(500);

        ItemList reply = comm.getTime();

        assertEquals(997, reply.getInteger("errorCode"));
        assertTrue(errors.contains("997/3"));
    }

    @Test(timeout = 20000)
    public void anEventMaskWithItsTopBitSetIsSent() {
        final String[] mask = new String[1];
        // The handler records parameter 1, so the test sees the mask text exactly as the client
        // encoded it.
        server.register(0x7B, (request, reply) -> mask[0] = request.param(1));

        new ServerComm().setEventMask(ServerComm.EVENT_MASK_ALL, -1);

        assertEquals("F7E00500", mask[0]);
    }

    @Test(timeout = 20000)
    public void aLongTermRequestIsResentWhenItsConnectionBreaks() {
        final int[] calls = new int[1];
        // the first buddy list request loses its connection, the second is answered
        server.register(0x12E, (request, reply) -> {
            if (++calls[0] == 1) {
                // Closing the client's connection drops the first reply, so the 2 in the reply and
                // the second connection show that the request was resent on a new connection.
                request.client().close();
            }
            reply.set("calls", calls[0]);
        });
        ServerComm comm = new ServerComm();

        ItemList reply = comm.getBuddyList();

        assertEquals(2, reply.getInteger("calls"));
        assertEquals(2, server.connectionCount());
    }

    @Test(timeout = 20000)
    public void anUnansweredRequestFailsWithinTheTimeout() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until the latch is released, and the finally block releases it so the
        // server thread can finish.
        server.register(0x62, (request, reply) -> release.await());
        ServerComm comm = new ServerComm();
        // With a 1 s timeout the reply should be error 989, and the 5 s bound leaves room for
        // scheduling delays.
        comm.setTimeout(1000);
        try {
            long start = System.currentTimeMillis();
            ItemList reply = comm.getTime();

            assertEquals(989, reply.getInteger("errorCode"));
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            release.countDown();
        }
    }
}
