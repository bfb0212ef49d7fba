/*
 * Reads one frame at a time from a socket stream: the fixed header, then exactly svciLen body
 * bytes. Unless the magic is 77777777, the body is then decrypted if a cipher is set and inflated
 * if the header says it is compressed. The header's svciLen is reset to the final body length. A
 * timeout before the frame starts becomes WebtServiceException 13. Every other failure becomes
 * WebtIOException 12, including end of stream, a bad tag or bad compressed data.
 */
package tmax.webt.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.zip.InflaterInputStream;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.WebtConnectionID;

public class WebtInputStream {
    private final WebtConnectionID connectionID;
    private final InputStream in;
    private TmaxDHClient decypher;

    public WebtInputStream(WebtConnectionID connectionID, InputStream in) {
        this.connectionID = connectionID;
        this.in = in;
    }

    public void setDecypher(TmaxDHClient decypher) {
        this.decypher = decypher;
    }

    public WebtBuffer readBuffer() {
        try {
            byte[] head = new byte[WebtHeader.SIZE];
            readFully(head, true);
            WebtHeader header = WebtHeader.read(ByteBuffer.wrap(head));
            byte[] data = new byte[header.getSvciLen()];
            // The body is read with first=false, so once a header has arrived a timeout keeps
            // waiting for its body.
            readFully(data, false);
            if (header.getMagic() != 77777777) {
                if (decypher != null) data = decypher.decrypt(data);
                // Decryption comes before inflation, the reverse of the writer's
                // compress-then-encrypt order.
                if (header.cmprFlag == 1) {
                    byte[] plain = new byte[header.originLen];
                    // readFully throws EOFException if the inflated data is shorter than
                    // originLen, which surfaces as a read failure.
                    new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data))).readFully(plain);
                    data = plain;
                    header.setCmprFlag(0);
                }
            }
            header.setSvciLen(data.length);
            WebtBuffer buffer = new WebtCarrayBuffer(header);
            buffer.setBytes(data);
            return buffer;
        } catch (SocketTimeoutException e) {
            throw new WebtServiceException(13, connectionID + " read timeout", e);
        } catch (Exception e) {
            throw new WebtIOException(12, connectionID + " read failed", e);
        }
    }

    // Only a timeout before the first byte of a buffer is given up; one in the middle would lose the frame.
    private void readFully(byte[] bytes, boolean first) throws Exception {
        int n = 0;
        while (n < bytes.length) {
            try {
                int r = in.read(bytes, n, bytes.length - n);
                if (r < 0) throw new EOFException("connection closed");
                n += r;
            } catch (SocketTimeoutException e) {
                if (first && n == 0) throw e;
            }
        }
    }
}
