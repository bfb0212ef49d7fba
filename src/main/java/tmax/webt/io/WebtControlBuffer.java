/*
 * WebtBuffer subtype whose int constructor builds a fresh header with magic 9999, the given
 * message type and no body, as AcallQueue.cancelAll uses.
 */
package tmax.webt.io;

import tmax.webt.WebtBuffer;

public class WebtControlBuffer extends WebtBuffer {
    public WebtControlBuffer(WebtHeader header) {
        super(header);
    }

    public WebtControlBuffer(int messageType) {
        super(new WebtHeader(9999));
        getHeader().setMessageType(messageType);
    }
}
