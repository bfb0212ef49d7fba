/*
 * Adapts XA branch calls onto a GeronimoTransactionManager built at construction. xaStart and
 * xaEnd throw WebtException with code 12 on any failure. xaPrepare, xaCommit and xaRollback return
 * XA result codes instead of throwing, so callers can pass them on as status. A failure to build
 * the manager surfaces as StartingException naming the context.
 */
package tmax.jtmax.engine;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;

import tmax.webt.WebtException;

public class JTmaxXATerminator {
    /**
     * Timeout handed to the manager for every branch begun by xaStart.
     */
    private static final long TIMEOUT = 600000L;
    private final GeronimoTransactionManager manager;

    public JTmaxXATerminator(String contextName) throws StartingException {
        try {
            manager = new GeronimoTransactionManager();
        } catch (XAException e) {
            throw new StartingException(contextName + " transaction manager failed", e);
        }
    }

    public void xaStart(Xid xid) {
        try {
            manager.begin(xid, TIMEOUT);
        } catch (Exception e) {
            throw new WebtException(12, "xa start failed : " + xid, e);
        }
    }

    public void xaEnd(Xid xid) {
        try {
            manager.end(xid);
        } catch (Exception e) {
            throw new WebtException(12, "xa end failed : " + xid, e);
        }
    }

    public int xaPrepare(Xid xid) {
        try {
            // Returns the manager's vote, such as XA_OK or XA_RDONLY, unchanged.
            return manager.prepare(xid);
        } catch (XAException e) {
            return errorCode(e);
        }
    }

    public int xaCommit(Xid xid, boolean onePhase) {
        try {
            manager.commit(xid, onePhase);
            return XAResource.XA_OK;
        } catch (XAException e) {
            return errorCode(e);
        } catch (IllegalStateException e) {
            // a branch that is already done, as one prepared read-only
            return XAException.XAER_PROTO;
        }
    }

    public int xaRollback(Xid xid) {
        try {
            manager.rollback(xid);
            return XAResource.XA_OK;
        } catch (XAException e) {
            return errorCode(e);
        }
    }

    // the manager gives no code for a branch it doesn't know
    private int errorCode(XAException e) {
        // For example, an XAException with errorCode 0 becomes XAER_NOTA, while XA_RBROLLBACK
        // passes through unchanged.
        return e.errorCode == 0 ? XAException.XAER_NOTA : e.errorCode;
    }
}
