/*
 * Fixed-size frame header made of thirteen ints followed by a service name padded or cut to 16
 * bytes. write and read must keep the same field order, since a frame is just header and body
 * placed end to end. Each new header takes the next number from a JVM-wide counter. The streams
 * read and set originLen and cmprFlag directly as package fields.
 */
package tmax.webt.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class WebtHeader {
    // 13 ints, then the service name
    static final int SIZE = 68;
    /**
     * 13 ints of 4 bytes make 52, and these 16 name bytes bring SIZE to 68.
     */
    private static final int NAME_SIZE = 16;
    /**
     * Shared by every header in the JVM; the atomic increment keeps numbers distinct across
     * threads until the int wraps.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    private int magic;
    private int messageType;
    private int sequenceNumber;
    private int svciFlags;
    private int svciCd;
    private int svciLen;
    private int returnCode;
    private int clientIndex;
    /**
     * Body length before compression, which WebtInputStream uses to size the inflated array.
     */
    int originLen;
    /**
     * 1 means the body is deflated; WebtOutputStream sets it on every write whose magic isn't
     * 77777777.
     */
    int cmprFlag;
    private int xidNclhno;
    private int xidSeqno;
    private int xidBqualno;
    private String svciName = "";

    public WebtHeader(int magic) {
        this.magic = magic;
        // Headers built by read also draw a number here before it is overwritten with the one from
        // the wire.
        this.sequenceNumber = sequence.incrementAndGet();
    }

    public int getMagic() { return magic; }
    public void setMagic(int magic) { this.magic = magic; }
    public boolean isChangeMagic() { return magic == 9999; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public int getSequenceNumber() { return sequenceNumber; }
    public int getSvciFlags() { return svciFlags; }
    public void setSvciFlags(int svciFlags) { this.svciFlags = svciFlags; }
    public int getSvciCd() { return svciCd; }
    public void setSvciCd(int svciCd) { this.svciCd = svciCd; }
    public int getSvciLen() { return svciLen; }
    public void setSvciLen(int svciLen) { this.svciLen = svciLen; }
    public int getReturnCode() { return returnCode; }
    public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
    public int getClientIndex() { return clientIndex; }
    public void setOriginLen(int originLen) { this.originLen = originLen; }
    public void setCmprFlag(int cmprFlag) { this.cmprFlag = cmprFlag; }
    public int getXidNclhno() { return xidNclhno; }
    public int getXidSeqno() { return xidSeqno; }
    public int getXidBqualno() { return xidBqualno; }
    public String getSvciNameString() { return svciName; }
    public void setSvciName(String svciName) { this.svciName = svciName; }

    public void setXid(int nclhno, int seqno, int bqualno) {
        this.xidNclhno = nclhno;
        this.xidSeqno = seqno;
        this.xidBqualno = bqualno;
    }

    void write(ByteBuffer out) {
        // ByteBuffer defaults to big-endian, so each int goes most significant byte first.
        out.putInt(magic).putInt(messageType).putInt(sequenceNumber).putInt(svciFlags).putInt(svciCd)
            .putInt(svciLen).putInt(returnCode).putInt(clientIndex).putInt(originLen).putInt(cmprFlag)
            .putInt(xidNclhno).putInt(xidSeqno).putInt(xidBqualno);
        byte[] name = svciName.getBytes(StandardCharsets.UTF_8);
        // A 5-byte name is written and the position then skips 11, leaving zeros from the freshly
        // allocated buffer; a name over 16 bytes is cut to its first 16.
        out.put(name, 0, Math.min(name.length, NAME_SIZE)).position(out.position() + Math.max(0, NAME_SIZE - name.length));
    }

    static WebtHeader read(ByteBuffer in) {
        WebtHeader header = new WebtHeader(in.getInt());
        header.messageType = in.getInt();
        header.sequenceNumber = in.getInt();
        header.svciFlags = in.getInt();
        header.svciCd = in.getInt();
        header.svciLen = in.getInt();
        header.returnCode = in.getInt();
        header.clientIndex = in.getInt();
        header.originLen = in.getInt();
        header.cmprFlag = in.getInt();
        header.setXid(in.getInt(), in.getInt(), in.getInt());
        byte[] name = new byte[NAME_SIZE];
        in.get(name);
        // trim strips the zero padding, since NUL sorts below space, along with any leading or
        // trailing spaces.
        header.svciName = new String(name, StandardCharsets.UTF_8).trim();
        return header;
    }

    public String toString() {
        return "WebtHeader[type=" + messageType + ",seq=" + sequenceNumber + ",flags=" + svciFlags + ",cd=" + svciCd
            + ",len=" + svciLen + ",rcode=" + returnCode + ",svc=" + svciName + ",xid=" + xidNclhno + ":" + xidSeqno
            + ":" + xidBqualno + "]";
    }
}
