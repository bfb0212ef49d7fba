/*
 * Serves socket connections, each on a pooled thread that reads request buffers, dispatches them
 * by header message type, and writes replies back on the same socket. Service calls go to a named
 * JtmaxService, optionally wrapped in an XA branch start and end. Prepare, commit and rollback
 * messages go to one shared JTmaxXATerminator, and a ping is answered by echoing the request.
 * initialize must run before execute, because it creates the executor, counter and XA terminator
 * that workers use. The outer instance holds state shared by all workers: the running flag, the
 * connection counter and the request total.
 */
package tmax.jtmax.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.transaction.xa.XAResource;

import jeus.jms.common.util.JMSPooledExecutor;
import jeus.util.logging.Journal;

import tmax.jtmax.ATMI;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

public class WorkManager {
    private String contextName;
    /**
     * Shared by every worker loop: shutdown clears it so loops stop at their next check, while
     * each new Executable sets it back to true.
     */
    private boolean running;
    private JeusServices services;
    /**
     * Gives each accepted connection its sequence number inside its connection ID.
     */
    private SynchronizedInt counter;
    private JMSPooledExecutor executor;
    private JTmaxXATerminator xaResource;
    /**
     * Guarded by the WorkManager monitor; incremented in Executable.execute and read through
     * getTotalRequests.
     */
    private int totalRequests;
    private Journal logger;

    public WorkManager(String contextName, JeusServices services) {
        this.contextName = contextName;
        this.services = services;
        this.logger = WebtLogger.getLogger(contextName);
    }

    /**
     * Creates the pool with max as its size limit and starts min threads up front.
     */
    public void initialize(int min, int max, long period) throws StartingException
    {
        this.xaResource = new JTmaxXATerminator(contextName);

        this.executor = new JMSPooledExecutor("JTMAX", max, true);
        this.counter = new SynchronizedInt(0);
        executor.createThreads(min);

        this.running = true;        
        logger.log("JMSPooledExecutor > min=" + min +",max=" + max);
    }

    /**
     * The Executable constructor opens the socket streams, so an IOException reaches the caller
     * before anything is queued.
     */
    public void execute(Socket socket) throws IOException, InterruptedException {
        Executable worker = new Executable(socket);
        logger.log("JMSPooledExecutor before execute [size:" + this.executor.getPoolSize() + "] add > [" +worker.getConnID() +"]");        
        executor.execute(worker);
        logger.log("JMSPooledExecutor after execute [size:" + this.executor.getPoolSize() + "] add > [" +worker.getConnID() +"]");  
    }

    public synchronized int getTotalRequests() {
        return this.totalRequests;
    }

    /**
     * Clearing running stops worker loops at their next check; shutdownNow is applied to the pool
     * threads themselves.
     */
    public void shutdown() {
        this.running = false;
        executor.shutdownNow();
    }

    /**
     * One per connection; it owns the socket and the Webt streams wrapped around it.
     */
    public class Executable implements Runnable {
        public static final int WAIT = 0;
        public static final int WORK = 1;
        public static final int OCCUPIED = 2;
        public static final int DEAD = 255;

        private WebtConnectionID connectionID;
        private Socket socket;
        private WebtInputStream input;
        private WebtOutputStream output;

        public Executable(Socket socket) throws IOException {
            this.socket = socket;
            // Pairs the context name with a per-manager number from counter; getConnID joins both
            // parts for logging.
            this.connectionID = new WebtConnectionID(contextName, counter.increment());
            this.input = new WebtInputStream(connectionID, socket.getInputStream());
            this.output = new WebtOutputStream(connectionID, socket.getOutputStream());
            running = true;
        }

        /**
         * Loops read, dispatch and reply until running is false or anything is thrown. On failure
         * it logs, closes the socket and leaves the loop; the socket is closed again after the
         * loop on every exit path, with close errors ignored.
         */
        public void run() {
            WebtBuffer request, reply;
            while(running) {
                try {
                    request = input.readBuffer();
                    reply = execute(request);
                    // recover replies produce no response
                    if (reply != null) {
                        sendResult(reply);
                    }
                } catch(Throwable t) {
                    logger.log("failure occurred", t);
                    try {
                        socket.close();
                    } catch(Throwable tt) {
                    }
                    break;
                }
            }
            try {
                socket.close();
            } catch(Throwable t) {
            }
            logger.log(connectionID + " shutdowned");
        }

        /**
         * Counts the request, then calls service. A non-IO WebtException becomes an error reply
         * carrying the exception's tperrno. urcode is the SQL error code when the root cause is an
         * SQLException or an EJBException caused by one, and 0 otherwise; for example, a
         * root-cause SQLException with code 942 gives a reply return code of 942.
         */
        public WebtBuffer execute(WebtBuffer request) throws WebtException {
            WebtBuffer reply;
            synchronized (WorkManager.this) {
                totalRequests++;
            }

            WebtHeader reqHeader = request.getHeader();
            logger.debug("[Executable/execute] request : " + reqHeader.toString());
            try {
                reply = service(request);
                logger.debug("[Executable/execute] reply : " + reply);
            } catch(WebtIOException we) {
                throw we;
            } catch(WebtException we) {
                logger.log("service failed", we);
                int urcode = 0;
                Throwable rootCause = we.getRootCause();
                if(rootCause instanceof SQLException) {
                    urcode = ((SQLException)rootCause).getErrorCode();
                }else if(rootCause instanceof EJBException) {
                    Exception e = ((EJBException)rootCause).getCausedByException();
                    if(e instanceof SQLException) {
                        urcode = ((SQLException)e).getErrorCode();
                    }
                }
                return returnErrorResult(request, we.getTPError(), urcode);
            }
            return reply;
        }

        private WebtBuffer service(WebtBuffer request) {
            WebtHeader reqHeader = request.getHeader();
            int msgtype = reqHeader.getMessageType();
            int flags = reqHeader.getSvciFlags();
            // Built for every message type, including pings; only the XA and transactional call
            // paths use it.
            TmaxXid xid = new TmaxXid(reqHeader.getXidNclhno(), reqHeader.getXidSeqno(), reqHeader.getXidBqualno());
            logger.debug("[Executable/service] request msgType : " + msgtype);

            switch (msgtype) {
            case ATMI.TM_TPCALL:
            case ATMI.TM_TPACALL:
                // For example, flags with TM_TX_ON set but XID_ATTACHED clear run the service with
                // no xaStart.
                if( (flags & ATMI.TM_TX_ON)!=0 && ( (flags & ATMI.XID_ATTACHED)!=0) ) {
                    xaResource.xaStart(xid);
                }
                
                // The finally block ends the branch under the same condition even when the service
                // throws, so each xaStart is paired with an xaEnd.
                try {
                    return executeService(request);
                } finally {
                    if( ( (flags & ATMI.TM_TX_ON)!=0) && ( (flags & ATMI.XID_ATTACHED)!=0 )) {
                        xaResource.xaEnd(xid);
                    }
                }
            case ATMI.TM_XA_PREPARE:
            {
                int xaResult = xaResource.xaPrepare(xid);
                return returnXAResult(reqHeader, xaResult);
            }
            case ATMI.TM_XA_COMMIT:
            {
                int xaResult = xaResource.xaCommit(xid, false);
                return returnXAResult(reqHeader, xaResult);
            }
            case ATMI.TM_XA_RBACK:
            case ATMI.TM_XA_RBACK_INTERNAL:
            {
                int xaResult = xaResource.xaRollback(xid);
                return returnXAResult(reqHeader, xaResult);
            }
            case ATMI.TM_XA_COMMIT_ONEPHASE:
            {
                // The second argument marks one-phase commit; TM_XA_COMMIT above passes false.
                int xaResult = xaResource.xaCommit(xid, true);
                return returnXAResult(reqHeader, xaResult);
            }
            case ATMI.TM_NPING_REQUEST:
                return returnPingResult(request);
            // Both recover cases return null, so run sends nothing back; the 2173 case only logs.
            case 1173:
                // recover reply carrying pending transaction decisions
                this.xaRecoverReply(request);
                return null;
            case 2173:
                logger.info("recover reply fail. when next msg call, will try recover");
                return null;
            default:
                // Code 10 is turned by execute into an error reply whose type is the unknown type
                // plus 2000.
                throw new WebtException(10, " invalid msg type : " + msgtype);
            }
        }

        /**
         * Reads the body as a sequence of records, each an int decision, a serialized xid and an
         * int that is read and discarded. Both commit decisions go to a two-phase xaCommit, both
         * rollback decisions go to xaRollback, and other values are logged. An IOException partway
         * through logs and drops the rest; decisions applied before it stay applied.
         */
        private void xaRecoverReply(WebtBuffer request) {
            // An empty body holds no records.
            if (request.getBytes().length <= 0) {
                return;
            }

            ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes());
            DataInputStream ins = new DataInputStream(in);

            int decision;
            try {
                while (true) {
                    // Only the 4 bytes of the decision are checked here; a short trailing int
                    // makes readInt throw EOFException, which the catch below handles.
                    if (ins.available() < 4) {
                        return;
                    }

                    decision = ins.readInt();
                    TmaxXid xid = new TmaxXid(0, 0, 0);
                    xid.deserialize(ins);
                    ins.readInt();

                    switch (decision) {
                    case ATMI.TM_XA_COMMIT:
                    case ATMI.TM_XA_COMMIT_ONEPHASE:
                        // TM_XA_COMMIT_ONEPHASE also commits with false on this path, unlike the
                        // direct message case.
                        xaResource.xaCommit(xid, false);
                        break;
                    case ATMI.TM_XA_RBACK:
                    case ATMI.TM_XA_RBACK_INTERNAL:
                        xaResource.xaRollback(xid);
                        break;
                    default:
                        logger.info("Unkown xa decision [" + xid.toString() + ":" + decision + "]");
                        break;
                    }
                }
            } catch (IOException e) {
                logger.info("xa recover reply error", e);
            }
        }

        /**
         * Changes the request's header in place and returns the same buffer, so the body is echoed
         * unchanged.
         */
        private WebtBuffer returnPingResult(WebtBuffer request) {
            request.getHeader().setMessageType(ATMI.TM_NPING_REPLY);
            return request;
        }

        /**
         * Looks up the service by the header's service name; a missing service throws code 6,
         * which execute turns into an error reply. The returned buffer's type is the request type
         * plus 1000, for example TM_TPACALL 4 gives 1004.
         */
        private WebtBuffer executeService(WebtBuffer request)
                throws WebtException {
            WebtBuffer result = null;
            WebtHeader reqHeader = request.getHeader();
            String serviceName = reqHeader.getSvciNameString();
            logger.debug("[Executable/executeService] serviceName : " + serviceName);

            JtmaxService service = services.getService(serviceName);
            if (service == null) {
                logger.log("service not found : " + serviceName);
                throw new WebtException(6, "service not found : " + serviceName);
            }
            result = (WebtBuffer) service.service(request);
            result.getHeader().setMessageType(reqHeader.getMessageType()	+ ATMI.REPLY_START);
            return result;
        }

        /**
         * Builds a bodiless control buffer from the request header. XA_OK or XA_RDONLY gives the
         * reply type with flags 0 and the result as return code; any other result gives the error
         * type with the result in the flags, for example a failed prepare 112 gives type 2112.
         */
        private WebtBuffer returnXAResult(WebtHeader reqHeader, int xaResult) {
            WebtBuffer reply = new WebtControlBuffer(reqHeader);
            WebtHeader header = reply.getHeader();

            if (xaResult == XAResource.XA_OK
                    || xaResult == XAResource.XA_RDONLY) {
                header.setMessageType(header.getMessageType() + ATMI.REPLY_START);
                header.setSvciFlags(0);
                header.setReturnCode(xaResult);
            } else {
                header.setMessageType(header.getMessageType() + ATMI.EREPLY_START);
                header.setSvciFlags(xaResult);
            }
            return reply;
        }

        /**
         * Error reply: type plus 2000, tperrno in the service flags, urcode in the return code,
         * and service length 0 so no body follows.
         */
        private WebtBuffer returnErrorResult(WebtBuffer request, int tperrno, int urcode) {
            WebtBuffer response = new WebtControlBuffer(request.getHeader());
            WebtHeader resHeader = response.getHeader();
            resHeader.setMessageType(resHeader.getMessageType() + ATMI.EREPLY_START);
            resHeader.setSvciFlags(tperrno);
            resHeader.setReturnCode(urcode);
            resHeader.setSvciLen(0);
            return response;
        }

        /**
         * Writes the buffer, then logs its service name and the three XID parts from its header.
         */
        private void sendResult(WebtBuffer response) throws WebtException {
            WebtHeader resHeader = response.getHeader();
            logger.debug("[Executable/sendResult] " + resHeader.toString());
            output.writeBuffer(response);
            logger.log("[Executable/sendResult] ("
                            + response.getServiceName()
                            + ") end. XID = "
                            + resHeader.getXidNclhno()
                            + ":"
                            + resHeader.getXidSeqno()
                            + ":"
                            + resHeader.getXidBqualno());
        }

        public String getConnID(){
            return this.connectionID.getGroupName() + this.connectionID.getConnectionID();
        }
    }
}
