/*
 * WebtBuffer subtype that adds nothing; WebtInputStream wraps every received frame in one.
 */
package tmax.webt.io;

import tmax.webt.WebtBuffer;

public class WebtCarrayBuffer extends WebtBuffer {
    public WebtCarrayBuffer(WebtHeader header) {
        super(header);
    }
}
