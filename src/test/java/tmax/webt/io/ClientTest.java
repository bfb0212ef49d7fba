package tmax.webt.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import monitor.Monitor;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtMessageHandler;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;

public class ClientTest {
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
        client.negotiate(10000);
        WebtBuffer reply = client.transceive(buffer(3, 0, 0, "secret"), 5000);
        assertEquals(1003, reply.getHeader().getMessageType());
        assertEquals("secret", text(reply));
        assertEquals("again", text(client.transceive(buffer(3, 0, 0, "again"), 5000)));
    }

    @Test
    public void transceiveMatchesOrTimesOut() throws Exception {
        final WebtTransceiver client = connect(port);
        WebtBuffer connect = client.transceive(buffer(1, 0, 0, ""), 5000);
        assertEquals(MAXACALL, connect.getHeader().getReturnCode());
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
        WebtRequest first = client.sendAcall(buffer(4, 0, 0, "first"), none, 5000, new WebtMessageHandler() {
            public void handleMessage(WebtBuffer reply) {
                handled[0] = reply;
            }
        });
        WebtRequest second = client.sendAcall(buffer(4, 0, 0, "second"), none, 5000, null);
        WebtRequest third = client.sendAcall(buffer(4, 0, 0, "third"), none, 5000, null);
        assertTPError(5, new Runnable() {
            public void run() {
                client.sendAcall(buffer(4, 0, 0, "over"), none, 5000, null);
            }
        });
        assertEquals("third", text(client.receiveAcall(third.cd(), none, 5000)));
        assertEquals("first", text(handled[0]));
        assertEquals(first.cd(), handled[0].getCallDescriptor());
        assertEquals("second", text(client.receiveAcall(0, new WebtAttribute().value(128), 5000)));
        // returns once the type-28 reply is in
        WebtRequest synced = client.sendAcall(buffer(4, 0, 512, "synced"), new WebtAttribute().value(512), 5000, null);
        assertEquals(synced.cd(), client.recv().getCallDescriptor());
        assertNull(client.sendAcall(buffer(4, 0, 0, "noreply"), new WebtAttribute().value(4), 5000, null));

        final WebtRequest cancelled = client.sendAcall(buffer(4, 0, 0, "cancelled"), none, 5000, null);
        client.cancelAcall(cancelled.cd());
        assertTPError(2, new Runnable() {
            public void run() {
                client.receiveAcall(cancelled.cd(), none, 300);
            }
        });
    }

    @Test
    public void compressedDataComesBackWhole() throws Exception {
        WebtTransceiver client = connect(port);
        client.setCompressThreshold(100);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 200; i++) data.append("data ").append(i % 7);
        assertEquals(data.toString(), text(client.transceive(buffer(3, 0, 0, data.toString()), 5000)));

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WebtOutputStream out = new WebtOutputStream(new WebtConnectionID("wire", 0), wire);
        out.setCompressThreshold(100);
        out.writeBuffer(buffer(3, 0, 0, data.toString()));
        assertTrue(wire.size() < data.length() / 2);
    }

    @Test
    public void rawBytesOutBufferIn() throws Exception {
        WebtTransceiver client = connect(port);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new WebtOutputStream(new WebtConnectionID("wire", 0), wire).writeBuffer(buffer(3, 0, 0, "raw"));
        client.send(wire.toByteArray());
        WebtBuffer reply = client.recv();
        assertEquals(1003, reply.getHeader().getMessageType());
        assertArrayEquals("raw".getBytes(), reply.getBytes());
        assertFalse(client.active());
    }
}
