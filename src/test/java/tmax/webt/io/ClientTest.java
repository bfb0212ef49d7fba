/*
 * Exercises the client transceiver against the stub Monitor, which echoes requests and answers a
 * few control types. One test uses a hand-driven socket instead. The tests check reply matching
 * and timeouts, and the limits on async calls and dialogues that come from the connect reply. They
 * also check compression, the key exchange, events and masks, and dialogue, RQ and TE queues.
 * Finally they check what the client sends back on stray messages, on cleanup and on a lost
 * connection. Each test opens its own connection, and every connection gets its own Monitor.
 */
package tmax.webt.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import monitor.Monitor;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtMessageHandler;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.te.TEDialogue;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;

public class ClientTest {
    /**
     * The Monitor reports these limits in its reply to type 1: async calls in the return code,
     * conversations in the cd.
     */
    static final int MAXACALL = 3;
    static final int MAXCONV = 2;
    static int port;

    @BeforeClass
    public static void startMonitor() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        port = server.getLocalPort();
        Thread accept = new Thread() {
            public void run() {
                try {
                    // Each connection gets its own Monitor thread and id, so tests share no
                    // handshake state; the loop ends only when accept throws.
                    for (int id = 1;; id++) new Thread(new Monitor(server.accept(), id, MAXACALL, MAXCONV)).start();
                } catch (Exception e) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    static WebtTransceiver connect(int port) throws Exception {
        WebtConnectionID connectionID = new WebtConnectionID("client", port);
        WebtTransceiver transceiver = new WebtTransceiver(connectionID, new WebtSocket(connectionID, new TmaxAddress("localhost", port)), 0x1234);
        transceiver.setExecutableHandler(new ExecutableEventHandler());
        return transceiver;
    }

    /**
     * Monitor answers type 4 and the sync types as type + 1000, and echoes other types under 1000
     * unchanged. So the type chosen here decides whether a caller sees a reply.
     */
    static WebtBuffer buffer(int type, int cd, int flags, String data) {
        WebtHeader header = new WebtHeader(9999);
        header.setMessageType(type);
        header.setSvciCd(cd);
        header.setSvciFlags(flags);
        WebtBuffer buffer = new WebtCarrayBuffer(header);
        buffer.setBytes(data.getBytes());
        return buffer;
    }

    static String text(WebtBuffer buffer) {
        return new String(buffer.getBytes());
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that succeeds is
     * still reported.
     */
    static void assertTPError(int tperrno, Runnable call) {
        try {
            call.run();
            fail("no error");
        } catch (WebtException e) {
            assertEquals(tperrno, e.getTPError());
        }
    }

    @Test
    public void negotiatedCallsComeBack() throws Exception {
        WebtTransceiver client = connect(port);
        // Monitor answers the key-exchange messages and then ciphers both ways. Two echoes that
        // read back equal show that both ends stay in step.
        client.negotiate(10000);
        WebtBuffer reply = client.transceive(buffer(3, 0, 0, "secret"), 5000);
        assertEquals(1003, reply.getHeader().getMessageType());
        assertEquals("secret", text(reply));
        assertEquals("again", text(client.transceive(buffer(3, 0, 0, "again"), 5000)));
    }

    @Test
    public void equalAddressesAreOneKey() {
        // Two separately built addresses with the same host and port must compare and hash equal.
        assertEquals(1, new HashSet<TmaxAddress>(Arrays.asList(new TmaxAddress("localhost", port), new TmaxAddress("localhost", port))).size());
    }

    @Test
    public void transceiveMatchesOrTimesOut() throws Exception {
        final WebtTransceiver client = connect(port);
        WebtBuffer connect = client.transceive(buffer(1, 0, 0, ""), 5000);
        assertEquals(MAXACALL, connect.getHeader().getReturnCode());
        // The type-1 reply set the limits; with 2 conversations, a third dialogue fails with
        // tperrno 5.
        client.registerDialogue(1, true);
        client.registerDialogue(2, true);
        assertTPError(5, new Runnable() {
            public void run() {
                client.registerDialogue(3, true);
            }
        });
        // 40 comes back as it went, which is no reply to it
        assertTPError(13, new Runnable() {
            public void run() {
                client.transceive(buffer(40, 0, 0, ""), 300);
            }
        });
    }

    @Test
    public void acallsByCdAnyAndHandler() throws Exception {
        final WebtTransceiver client = connect(port);
        client.transceive(buffer(1, 0, 0, ""), 5000);
        final WebtAttribute none = new WebtAttribute();
        final WebtBuffer[] handled = new WebtBuffer[1];
        // first has a handler, so its reply goes there and not to receiveAcall.
        WebtRequest first = client.sendAcall(buffer(4, 0, 0, "first"), none, 5000, new WebtMessageHandler() {
            public void handleMessage(WebtBuffer reply) {
                handled[0] = reply;
            }
        });
        WebtRequest second = client.sendAcall(buffer(4, 0, 0, "second"), none, 5000, null);
        WebtRequest third = client.sendAcall(buffer(4, 0, 0, "third"), none, 5000, null);
        // A fourth outstanding call passes the limit of 3.
        assertTPError(5, new Runnable() {
            public void run() {
                client.sendAcall(buffer(4, 0, 0, "over"), none, 5000, null);
            }
        });
        // Asked for by cd, third comes back even though first and second replied earlier. By then
        // the reader has given first's reply to its handler.
        assertEquals("third", text(client.receiveAcall(third.cd(), none, 5000)));
        assertEquals("first", text(handled[0]));
        assertEquals(first.cd(), handled[0].getCallDescriptor());
        // cd 0 with attribute 128 takes any waiting reply: here second's, the only one left.
        assertEquals("second", text(client.receiveAcall(0, new WebtAttribute().value(128), 5000)));
        // returns once the type-28 reply is in
        WebtRequest synced = client.sendAcall(buffer(4, 0, 512, "synced"), new WebtAttribute().value(512), 5000, null);
        // The 1004 reply to synced still follows the type 28, and recv returns it with synced's
        // cd.
        assertEquals(synced.cd(), client.recv().getCallDescriptor());
        // Attribute 4 sends without awaiting a reply, so no request comes back.
        assertNull(client.sendAcall(buffer(4, 0, 0, "noreply"), new WebtAttribute().value(4), 5000, null));

        final WebtRequest cancelled = client.sendAcall(buffer(4, 0, 0, "cancelled"), none, 5000, null);
        // Once cancelled, its cd gives tperrno 2 instead of the echoed reply.
        client.cancelAcall(cancelled.cd());
        assertTPError(2, new Runnable() {
            public void run() {
                client.receiveAcall(cancelled.cd(), none, 300);
            }
        });
        // a sync wait that times out gives its slot back: "synced" holds one, so two are left
        assertTPError(13, new Runnable() {
            public void run() {
                // The buffer lacks flag 512, so Monitor sends no type 28 and the 300 ms wait runs
                // out.
                client.sendAcall(buffer(4, 0, 0, "unsynced"), new WebtAttribute().value(512), 300, null);
            }
        });
        // Both calls must succeed, so noreply, cancelled and unsynced keep no slot of the 3.
        client.sendAcall(buffer(4, 0, 0, "left"), none, 5000, null);
        client.sendAcall(buffer(4, 0, 0, "left"), none, 5000, null);
    }

    @Test
    public void compressedDataComesBackWhole() throws Exception {
        WebtTransceiver client = connect(port);
        // Buffers over 100 bytes are compressed; 200 repeats of the 6-character "data N" make 1200
        // characters.
        client.setCompressThreshold(100);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 200; i++) data.append("data ").append(i % 7);
        assertEquals(data.toString(), text(client.transceive(buffer(3, 0, 0, data.toString()), 5000)));

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WebtOutputStream out = new WebtOutputStream(new WebtConnectionID("wire", 0), wire);
        out.setCompressThreshold(100);
        out.writeBuffer(buffer(3, 0, 0, data.toString()));
        // On its own the encoded buffer must take under 600 bytes, half the text. This shows the
        // data was compressed and not just passed through.
        assertTrue(wire.size() < data.length() / 2);
    }

    @Test
    public void rawBytesOutBufferIn() throws Exception {
        WebtTransceiver client = connect(port);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new WebtOutputStream(new WebtConnectionID("wire", 0), wire).writeBuffer(buffer(3, 0, 0, "raw"));
        // The bytes are one whole encoded buffer, sent as they are; recv decodes Monitor's 1003
        // echo.
        client.send(wire.toByteArray());
        WebtBuffer reply = client.recv();
        assertEquals(1003, reply.getHeader().getMessageType());
        assertArrayEquals("raw".getBytes(), reply.getBytes());
        // send and recv alone leave the client inactive, unlike setting an event handler below.
        assertFalse(client.active());
    }

    @Test(timeout = 10000)
    public void eventsReachTheHandler() throws Exception {
        WebtTransceiver client = connect(port);
        final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
        client.setEventHandler(new WebtEventHandler() {
            public void handleEvent(int type, WebtBuffer buffer, int len, int flags) {
                events.add(type);
            }
        });
        assertTrue(client.active());
        client.transceive(buffer(1, 0, 0, ""), 5000);
        client.sendAcall(buffer(4, 0, 0, "a"), new WebtAttribute(), 5000, null);
        client.sendAcall(buffer(4, 0, 0, "b"), new WebtAttribute(), 5000, null);
        // the reader takes what came in order, so a reply to a later call means the earlier ones are in
        client.transceive(buffer(3, 0, 0, ""), 5000);
        client.setEventMask(16);
        assertEquals(Arrays.asList(4, 4), events);

        events.clear();
        client.setEventMask(1 | 4);
        // Monitor echoes all four, and with mask 1 | 4 only 12 and 14 reach the handler. The
        // type-3 call after them makes sure all four were read.
        for (int type : new int[] {12, 13, 14, 19}) client.transmit(buffer(type, 0, 0x8000, ""));
        client.transceive(buffer(3, 0, 0, ""), 5000);
        assertEquals(Arrays.asList(12, 14), events);
    }

    @Test(timeout = 10000)
    public void dialoguesWithAndWithoutReader() throws Exception {
        WebtTransceiver client = connect(port);
        client.transceive(buffer(1, 0, 0, ""), 5000);
        DialogueQueue dialogue = client.registerDialogue(3, true);
        // Monitor echoes both. cd 9 has no dialogue, so the client answers that stray with a
        // type-8 message for cd 9, which comes back to recv.
        client.transmit(buffer(7, 9, 0, "stray"));
        client.transmit(buffer(6, 3, 0, "one"));
        assertEquals("one", text(client.tprecv(dialogue, 5000)));
        assertDisconnect(9, client.recv());
        // Unregistering sends a type-8 message for cd 3, which is echoed the same way.
        client.unregisterDialogue(3);
        assertDisconnect(3, client.recv());

        dialogue = client.registerDialogue(4, true);
        // The same dialogue receive must also work after setEventMask(0).
        client.setEventMask(0);
        client.transmit(buffer(7, 4, 0, "two"));
        assertEquals("two", text(client.tprecv(dialogue, 5000)));
    }

    static void assertDisconnect(int index, WebtBuffer buffer) {
        assertEquals(8, buffer.getHeader().getMessageType());
        assertEquals(index, buffer.getCallDescriptor());
    }

    @Test(timeout = 10000)
    public void rqQueueByCd() throws Exception {
        WebtTransceiver client = connect(port);
        // With no RQ table yet, this echoed type-25 message is dropped; the type-3 call makes sure
        // it was read first.
        client.transmit(buffer(25, 2, 0, "dropped"));
        client.transceive(buffer(3, 0, 0, ""), 5000);
        assertNull(client.getRQQueue(2));
        client.initRQTable(4);
        // After initRQTable(4), cd 2 has a queue and the echo lands in it.
        client.transmit(buffer(25, 2, 0, "queued"));
        assertEquals("queued", text(client.tpdeq(client.getRQQueue(2), 5000)));
    }

    @Test(timeout = 10000)
    public void teByDialogueId() throws Exception {
        WebtTransceiver client = connect(port);
        TEDialogue five = new TEDialogue();
        five.userId = 5;
        TEDialogue six = new TEDialogue();
        six.userId = 6;
        // The dialogue id is the cd's high 16 bits: 6 << 16 is 393216, and 5 << 16 | 1 is 327681.
        // The low bits of the second must not stop the match.
        client.transmit(buffer(51, 6 << 16, 0, "six"));
        client.transmit(buffer(51, 5 << 16 | 1, 0, "five"));
        // five is found by its user id even though six came first. six stays waiting and is still
        // there after a mask is set.
        assertEquals("five", text(client.teReceive(five, 5000)));
        client.setEventMask(0);
        assertEquals("six", text(client.teReceive(six, 5000)));
    }

    @Test(timeout = 10000)
    public void typeTwoStopsTheReader() throws Exception {
        WebtTransceiver client = connect(port);
        client.setEventMask(0);
        // Monitor answers type 2 with 1002 and then closes the socket, which leaves the client
        // inactive.
        assertEquals(1002, client.transceive(buffer(2, 0, 0, ""), 5000).getHeader().getMessageType());
        assertFalse(client.active());
    }

    // a peer of the test's own: what the client sends back, cleanup, and a close under the reader
    @Test(timeout = 10000)
    public void ackCleanupAndFailure() throws Exception {
        ServerSocket server = new ServerSocket(0);
        final WebtTransceiver client = connect(server.getLocalPort());
        Socket socket = server.accept();
        WebtInputStream in = new WebtInputStream(new WebtConnectionID("peer", 0), socket.getInputStream());
        WebtOutputStream out = new WebtOutputStream(new WebtConnectionID("peer", 0), socket.getOutputStream());
        client.setEventMask(4);
        // Imitates Monitor's reply to type 1, giving the conversation limit 2 in the cd without
        // the client asking.
        out.writeBuffer(buffer(1001, MAXCONV, 0, ""));
        out.writeBuffer(buffer(14, 0, 0x8000, "note"));
        // The client answers a type-14 message flagged 0x8000 with type 1014.
        assertEquals(1014, in.readBuffer().getHeader().getMessageType());
        client.registerDialogue(1, true);
        // cleanup sends a type-8 disconnect for the open dialogue 1 and leaves the client
        // inactive.
        client.cleanup();
        assertDisconnect(1, in.readBuffer());
        assertFalse(client.active());

        client.setEventMask(4);
        final DialogueQueue dialogue = client.registerDialogue(2, true);
        final TEDialogue te = new TEDialogue();
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        // One waiter each for a call reply, a dialogue and a TE receive, all given 8 seconds.
        Thread[] waiters = {
            waiter(errors, new Runnable() { public void run() { client.transceive(buffer(3, 0, 0, ""), 8000); } }),
            waiter(errors, new Runnable() { public void run() { client.tprecv(dialogue, 8000); } }),
            waiter(errors, new Runnable() { public void run() { client.teReceive(te, 8000); } })};
        // The pause lets all three start waiting before the peer closes.
        Thread.sleep(200);
        socket.close();
        for (Thread waiter : waiters) waiter.join();
        // Each waiter must end with WebtIOException once the peer closes, not by its timeout.
        assertEquals(3, errors.size());
        for (Throwable error : errors) assertTrue(error instanceof WebtIOException);
    }

    /**
     * Runs call on its own thread and keeps whatever it throws, assertion errors too, for the test
     * thread to check after join.
     */
    static Thread waiter(final List<Throwable> errors, final Runnable call) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    call.run();
                } catch (Throwable t) {
                    errors.add(t);
                }
            }
        };
        thread.start();
        return thread;
    }
}
