/*
 * One registered async call, holding its descriptor and an optional handler; a null handler makes
 * AcallQueue park the reply. Only this package can create one.
 */
package tmax.webt.io.queue;

import tmax.webt.WebtMessageHandler;

public class WebtRequest {
    private final int cd;
    final WebtMessageHandler handler;

    WebtRequest(int cd, WebtMessageHandler handler) {
        this.cd = cd;
        this.handler = handler;
    }

    public int cd() {
        return cd;
    }
}
