/*
 * Defines the integer codes that the engine's message handling shares: header flag bits, request
 * message types, and their reply and error-reply types. Each reply constant is its request type
 * plus REPLY_START (1000), and each error-reply constant is its request type plus EREPLY_START
 * (2000), so a type number tells both the operation and its outcome. WorkManager dispatches on
 * these values and builds reply types by adding the same offsets.
 */
package tmax.jtmax;

public interface ATMI {
    /**
     * Single-bit flags tested against a header's service flags with AND; WorkManager wraps a call
     * in an XA branch only when TM_TX_ON and XID_ATTACHED are both set.
     */
    public static final int TM_TX_ON = 0x02000000;
    public static final int TXBEGIN_PGB = 0x04000000;
    public static final int XID_ATTACHED = 0x08000000;

    /* per step */
    public static final int REPLY_START = 1000;
    public static final int EREPLY_START = 2000;
    /**
     * A third offset, 1000 above EREPLY_START; no constant in this interface is derived from it.
     */
    public static final int EREPLY_START2 = 3000;
    /* svc */
    public static final int TM_TPCALL = 3;
    /**
     * For example TM_TPCALL 3 gives reply type 1003 and error reply type 2003.
     */
    public static final int TM_TPCALL_REPLY = TM_TPCALL + REPLY_START;
    public static final int TM_TPCALL_EREPLY = TM_TPCALL + EREPLY_START;
    /* svc */
    public static final int TM_TPACALL = 4;
    public static final int TM_TPACALL_REPLY = TM_TPACALL + REPLY_START;
    public static final int TM_TPACALL_EREPLY = TM_TPACALL + EREPLY_START;

    public static final int TM_TPROCREG = 101;
    public static final int TM_TPROCREG_REPLY = TM_TPROCREG + REPLY_START;
    public static final int TM_TPROCREG_EREPLY = TM_TPROCREG + EREPLY_START;

    public static final int TM_TPROC_UNREG = 105;
    public static final int TM_TPROC_UNREG_REPLY = TM_TPROC_UNREG + REPLY_START;
    public static final int TM_TPROC_UNREG_EREPLY = TM_TPROC_UNREG + EREPLY_START;
    /* txid */
    public static final int TM_XA_PREPARE = 112;
    public static final int TM_XA_PREPARE_REPLY = TM_XA_PREPARE + REPLY_START;
    public static final int TM_XA_PREPARE_EREPLY = TM_XA_PREPARE + EREPLY_START;
    public static final int TM_XA_COMMIT = 113;
    public static final int TM_XA_COMMIT_REPLY = TM_XA_COMMIT + REPLY_START;
    public static final int TM_XA_COMMIT_EREPLY = TM_XA_COMMIT + EREPLY_START;
    public static final int TM_XA_RBACK = 114;
    public static final int TM_XA_RBACK_REPLY = TM_XA_RBACK + REPLY_START;
    public static final int TM_XA_RBACK_EREPLY = TM_XA_RBACK + EREPLY_START;
    /**
     * WorkManager handles this code exactly like TM_XA_RBACK.
     */
    public static final int TM_XA_RBACK_INTERNAL = 115;
    public static final int TM_XA_RBACK_INTERNAL_REPLY = TM_XA_RBACK_INTERNAL + REPLY_START;
    public static final int TM_XA_RBACK_INTERNAL_EREPLY = TM_XA_RBACK_INTERNAL + EREPLY_START;
    public static final int TM_XA_COMMIT_ONEPHASE = 116;
    /**
     * The suffix comes after REPLY here, unlike the other constant names, but the value follows
     * the same rule: 116 + 1000 = 1116.
     */
    public static final int TM_XA_COMMIT_REPLY_ONEPHASE = TM_XA_COMMIT_ONEPHASE + REPLY_START;
    public static final int TM_XA_COMMIT_EREPLY_ONEPHASE = TM_XA_COMMIT_ONEPHASE + EREPLY_START;
    /* TmaxManager */
    public static final int TM_DOWN_REQUEST = 108;
    public static final int TM_DOWN_REPLY = TM_DOWN_REQUEST + REPLY_START;
    public static final int TM_DOWN_EREPLY = TM_DOWN_REQUEST + EREPLY_START;
    /* ClientListener */
    public static final int TM_CLH_REGISTER_NOTIFY = 109; /* client상태 통보 */
    /* CPC */
    public static final int TM_CPCREG = 135;
    public static final int TM_CPCREG_REPLY = TM_CPCREG + REPLY_START;
    public static final int TM_CPCREG_EREPLY = TM_CPCREG + EREPLY_START;
    /* GWTX */
    public static final int TM_GWTX_GETPEND = 174;
    /* NPING */
    public static final int TM_NPING_REQUEST = 203;
    /**
     * 203 + 1000 = 1203; the request header is relabelled with this type and sent back as the
     * answer.
     */
    public static final int TM_NPING_REPLY = TM_NPING_REQUEST + REPLY_START;
}
