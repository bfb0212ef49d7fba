/*
 * Writes one frame per buffer. Unless the magic is 77777777, cmprFlag is set on the caller's
 * header, and a body longer than the threshold is deflated with originLen recorded. The body is
 * then encrypted when a cipher is set. svciLen is set to the final length, and header and body go
 * out in one write and flush. Both methods are synchronized on the stream, so frames from
 * different threads don't interleave.
 */
package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.util.WebtConnectionID;

public class WebtOutputStream {
    private final WebtConnectionID connectionID;
    private final OutputStream out;
    private TmaxDHClient cypher;
    /**
     * No body length can exceed Integer.MAX_VALUE, so nothing is compressed until a lower
     * threshold is set.
     */
    private int compressThreshold = Integer.MAX_VALUE;

    public WebtOutputStream(WebtConnectionID connectionID, OutputStream out) {
        this.connectionID = connectionID;
        this.out = out;
    }

    public void setCypher(TmaxDHClient cypher) {
        this.cypher = cypher;
    }

    public void setCompressThreshold(int threshold) {
        this.compressThreshold = threshold;
    }

    public synchronized void writeBuffer(WebtBuffer buffer) {
        WebtHeader header = buffer.getHeader();
        byte[] data = buffer.getBytes();
        try {
            // key-exchange buffers travel as they are
            if (header.getMagic() != 77777777) {
                // For example, with a threshold of 1024 a 2000-byte body gets flag 1 and originLen
                // 2000, while a 1024-byte body goes uncompressed.
                header.setCmprFlag(data.length > compressThreshold ? 1 : 0);
                if (header.cmprFlag == 1) {
                    header.setOriginLen(data.length);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DeflaterOutputStream deflater = new DeflaterOutputStream(bytes);
                    deflater.write(data);
                    deflater.close();
                    data = bytes.toByteArray();
                }
                if (cypher != null) data = cypher.encrypt(data);
            }
            header.setSvciLen(data.length);
            ByteBuffer frame = ByteBuffer.allocate(WebtHeader.SIZE + data.length);
            header.write(frame);
            frame.put(data);
            send(frame.array());
        } catch (Exception e) {
            throw new WebtIOException(12, connectionID + " write failed", e);
        }
    }

    public synchronized void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }
}
