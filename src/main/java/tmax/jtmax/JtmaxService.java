/*
 * Contract for a server-side service: it receives the request buffer and returns the reply object.
 */
package tmax.jtmax;

import tmax.webt.WebtBuffer;

public interface JtmaxService {
    Object service(WebtBuffer request);
}
