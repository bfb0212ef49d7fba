/*
 * Starts the server once on a free port and drives it over real sockets from the monitor's side.
 * Each Peer opens one connection, writes framed requests and checks that each reply carries its
 * request's sequence number. The tests cover calls, async calls and pings, and error replies that
 * leave the connection open. They also cover two connections at once and XA branch life cycles,
 * including decisions sent in bulk records.
 */
package tmax.jtmax;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.jtmax.engine.WorkManager;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.util.WebtConnectionID;

public class ServerTest {
    private static ServerSocket server;
    private static WorkManager manager;

    /**
     * Fails every call with code 11 around SQL error 942. The SQL error is wrapped in an
     * EJBException only when the request has bytes, so both shapes can be checked.
     */
    public static class Failing implements JtmaxService {
        public Object service(WebtBuffer request) {
            SQLException sql = new SQLException("table missing", "42000", 942);
            throw new WebtException(11, "failed", request.getBytes().length > 0 ? new EJBException(sql) : sql);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerSocket(0);
        // ECHO and FAIL are the service names the tests call; FAIL names the nested class by its
        // binary name, with $.
        manager = Main.start(new String[] {"0", "ECHO=Echo", "FAIL=tmax.jtmax.ServerTest$Failing"});
        Thread accept = new Thread() {
            public void run() {
                // Hands each accepted socket to the manager. The loop ends only when accept
                // throws, and the daemon flag keeps it from holding the JVM open.
                try {
                    while (true) manager.execute(server.accept());
                } catch (Exception e) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    // the monitor's end of one connection
    static class Peer {
        final WebtInputStream in;
        final WebtOutputStream out;
        String last;

        Peer() throws Exception {
            Socket socket = new Socket("localhost", server.getLocalPort());
            in = new WebtInputStream(new WebtConnectionID("test", 0), socket.getInputStream());
            out = new WebtOutputStream(new WebtConnectionID("test", 0), socket.getOutputStream());
        }

        /**
         * Writes one request without reading a reply. cd is always 7 and the xid's global part
         * always 1, 2, so only bqualno tells branches apart.
         */
        WebtHeader send(int type, String service, int flags, int bqualno, byte[] data) {
            WebtHeader header = new WebtHeader(1);
            header.setMessageType(type);
            header.setSvciName(service);
            header.setSvciFlags(flags);
            header.setSvciCd(7);
            header.setXid(1, 2, bqualno);
            WebtBuffer request = new WebtCarrayBuffer(header);
            request.setBytes(data);
            out.writeBuffer(request);
            return header;
        }

        WebtHeader call(int type, String service, int flags, int bqualno, byte[] data) {
            WebtHeader header = send(type, service, flags, bqualno, data);
            WebtBuffer reply = in.readBuffer();
            // The next reply read must answer this request, so a request left unanswered earlier
            // would fail here.
            assertEquals(header.getSequenceNumber(), reply.getHeader().getSequenceNumber());
            last = new String(reply.getBytes());
            return reply.getHeader();
        }

        WebtHeader call(int type, String service, String data) {
            return call(type, service, 0, 0, data.getBytes());
        }

        /**
         * XA messages carry the ECHO name and no data, differing only in type and branch.
         */
        WebtHeader xa(int type, int bqualno) {
            return call(type, "ECHO", 0, bqualno, new byte[0]);
        }
    }

    @Test
    public void callsAndPing() throws Exception {
        Peer peer = new Peer();
        // ECHO answers in upper case, while a ping with no service returns its data as it was.
        assertEquals(ATMI.TM_TPCALL_REPLY, peer.call(ATMI.TM_TPCALL, "ECHO", "hello").getMessageType());
        assertEquals("HELLO", peer.last);
        WebtHeader acall = peer.call(ATMI.TM_TPACALL, "ECHO", "acall");
        assertEquals(ATMI.TM_TPACALL_REPLY, acall.getMessageType());
        assertEquals(7, acall.getSvciCd());
        assertEquals(ATMI.TM_NPING_REPLY, peer.call(ATMI.TM_NPING_REQUEST, "", "ping").getMessageType());
        assertEquals("ping", peer.last);
    }

    @Test
    public void errorsKeepTheConnection() throws Exception {
        Peer peer = new Peer();
        WebtHeader missing = peer.call(ATMI.TM_TPCALL, "NONE", "x");
        assertEquals(ATMI.TM_TPCALL_EREPLY, missing.getMessageType());
        assertEquals(6, missing.getSvciFlags());
        // An empty body makes Failing throw the SQLException itself, and "ejb" wraps it. Either
        // way the reply must give code 11 and SQL code 942.
        for (String ejb : new String[] {"", "ejb"}) {
            WebtHeader failed = peer.call(ATMI.TM_TPCALL, "FAIL", ejb);
            assertEquals(ATMI.TM_TPCALL_EREPLY, failed.getMessageType());
            assertEquals(11, failed.getSvciFlags());
            assertEquals(942, failed.getReturnCode());
        }
        // Type 77 is unknown and comes back as 2077 with flags 10. The last ECHO shows that none
        // of these errors closed the connection.
        WebtHeader unknown = peer.call(77, "", "x");
        assertEquals(2077, unknown.getMessageType());
        assertEquals(10, unknown.getSvciFlags());
        assertEquals(ATMI.TM_TPCALL_REPLY, peer.call(ATMI.TM_TPCALL, "ECHO", "still up").getMessageType());
    }

    @Test
    public void connectionsSideBySide() throws Exception {
        // The count is read before and after. The three calls, interleaved first-second-first over
        // two connections, must add exactly 3.
        int before = manager.getTotalRequests();
        Peer first = new Peer();
        Peer second = new Peer();
        assertEquals("ONE", peerCall(first, "one"));
        assertEquals("TWO", peerCall(second, "two"));
        assertEquals("THREE", peerCall(first, "three"));
        assertEquals(before + 3, manager.getTotalRequests());
    }

    private static String peerCall(Peer peer, String data) {
        peer.call(ATMI.TM_TPCALL, "ECHO", data);
        return peer.last;
    }

    /**
     * Calls with these flags start the branch named by their xid's bqualno, which the XA steps
     * below then end.
     */
    private static final int IN_BRANCH = ATMI.TM_TX_ON | ATMI.XID_ATTACHED;

    @Test
    public void branchesThroughTheManager() throws Exception {
        Peer peer = new Peer();
        // Branch 10: prepare answers XA_RDONLY, and a one-phase commit after that prepare is
        // refused with XAER_PROTO.
        assertEquals(ATMI.TM_TPCALL_REPLY, peer.call(ATMI.TM_TPCALL, "ECHO", IN_BRANCH, 10, "tx".getBytes()).getMessageType());
        WebtHeader prepared = peer.xa(ATMI.TM_XA_PREPARE, 10);
        assertEquals(ATMI.TM_XA_PREPARE_REPLY, prepared.getMessageType());
        assertEquals(XAResource.XA_RDONLY, prepared.getReturnCode());
        WebtHeader done = peer.xa(ATMI.TM_XA_COMMIT_ONEPHASE, 10);
        assertEquals(ATMI.TM_XA_COMMIT_EREPLY_ONEPHASE, done.getMessageType());
        assertEquals(XAException.XAER_PROTO, done.getSvciFlags());

        // Branch 11: once it is committed in one phase it is gone, so a second commit gets
        // XAER_NOTA.
        peer.call(ATMI.TM_TPCALL, "ECHO", IN_BRANCH, 11, new byte[0]);
        assertEquals(ATMI.TM_XA_COMMIT_REPLY_ONEPHASE, peer.xa(ATMI.TM_XA_COMMIT_ONEPHASE, 11).getMessageType());
        assertNota(ATMI.TM_XA_COMMIT_ONEPHASE, peer.xa(ATMI.TM_XA_COMMIT_ONEPHASE, 11));

        // Branch 12 is gone after rollback; branch 13 was never started by a call.
        peer.call(ATMI.TM_TPCALL, "ECHO", IN_BRANCH, 12, new byte[0]);
        assertEquals(ATMI.TM_XA_RBACK_REPLY, peer.xa(ATMI.TM_XA_RBACK, 12).getMessageType());
        assertNota(ATMI.TM_XA_RBACK_INTERNAL, peer.xa(ATMI.TM_XA_RBACK_INTERNAL, 12));
        assertNota(ATMI.TM_XA_COMMIT, peer.xa(ATMI.TM_XA_COMMIT, 13));
        // a service that fails in its branch still ends it, so the next branch starts
        assertEquals(ATMI.TM_TPCALL_EREPLY, peer.call(ATMI.TM_TPCALL, "FAIL", IN_BRANCH, 14, new byte[0]).getMessageType());
        assertEquals(ATMI.TM_TPCALL_REPLY, peer.call(ATMI.TM_TPCALL, "ECHO", IN_BRANCH, 15, new byte[0]).getMessageType());
    }

    /**
     * An XA error reply's type is the request type plus EREPLY_START, with the XA code in the
     * flags.
     */
    private static void assertNota(int type, WebtHeader reply) {
        assertEquals(type + ATMI.EREPLY_START, reply.getMessageType());
        assertEquals(XAException.XAER_NOTA, reply.getSvciFlags());
    }

    @Test
    public void recoverReplyCarriesOutDecisions() throws Exception {
        Peer peer = new Peer();
        peer.call(ATMI.TM_TPCALL, "ECHO", IN_BRANCH, 20, new byte[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(bytes);
        // Each record is five ints: decision type, the global part 1, 2 that send uses, bqualno,
        // then 0. Branch 20 was started; branch 21 never was.
        for (int[] record : new int[][] {{ATMI.TM_XA_RBACK, 20}, {ATMI.TM_XA_COMMIT, 21}}) {
            records.writeInt(record[0]);
            records.writeInt(1);
            records.writeInt(2);
            records.writeInt(record[1]);
            records.writeInt(0);
        }
        // send is used, not call, since call would read a reply and check its sequence number.
        peer.send(1173, "", 0, 0, bytes.toByteArray());
        peer.send(2173, "", 0, 0, new byte[0]);
        // no reply to either: the next one read is the rollback's, and the branch is gone
        assertNota(ATMI.TM_XA_RBACK, peer.xa(ATMI.TM_XA_RBACK, 20));
    }
}
