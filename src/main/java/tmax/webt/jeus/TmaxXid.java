/*
 * Identifies a transaction branch by three ints behind the standard XA Xid interface. The first
 * two form the global id and the third the branch qualifier, all written big-endian. deserialize
 * refills the three in the constructor's order, and equality, hash and text all use the same
 * values.
 */
package tmax.webt.jeus;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.transaction.xa.Xid;

public class TmaxXid implements Xid {
    private int nclhno;
    private int seqno;
    private int bqualno;

    public TmaxXid(int nclhno, int seqno, int bqualno) {
        this.nclhno = nclhno;
        this.seqno = seqno;
        this.bqualno = bqualno;
    }

    public void deserialize(DataInputStream in) throws IOException {
        nclhno = in.readInt();
        seqno = in.readInt();
        bqualno = in.readInt();
    }

    public int getFormatId() {
        return 0x544d;
    }

    public byte[] getGlobalTransactionId() {
        // Example: nclhno 1 and seqno 2 give the bytes 0 0 0 1 0 0 0 2.
        return ByteBuffer.allocate(8).putInt(nclhno).putInt(seqno).array();
    }

    public byte[] getBranchQualifier() {
        return ByteBuffer.allocate(4).putInt(bqualno).array();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TmaxXid)) return false;
        TmaxXid other = (TmaxXid) obj;
        return nclhno == other.nclhno && seqno == other.seqno && bqualno == other.bqualno;
    }

    public int hashCode() {
        return (nclhno * 31 + seqno) * 31 + bqualno;
    }

    public String toString() {
        return nclhno + ":" + seqno + ":" + bqualno;
    }
}
