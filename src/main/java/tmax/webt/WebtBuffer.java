/*
 * Pairs a fixed header with a body array that starts empty. getBytes returns the stored array
 * itself, and the service name and call descriptor come from the header.
 */
package tmax.webt;

import tmax.webt.io.WebtHeader;

public class WebtBuffer {
    private final WebtHeader header;
    private byte[] bytes = new byte[0];

    public WebtBuffer(WebtHeader header) {
        this.header = header;
    }

    public WebtHeader getHeader() {
        return header;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getServiceName() {
        return header.getSvciNameString();
    }

    public int getCallDescriptor() {
        return header.getSvciCd();
    }
}
