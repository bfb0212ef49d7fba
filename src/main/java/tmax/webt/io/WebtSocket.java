/*
 * Opens a TCP connection at construction and wraps its streams once in a WebtInputStream and a
 * WebtOutputStream that share the connection ID.
 */
package tmax.webt.io;

import java.io.IOException;
import java.net.Socket;

import tmax.webt.WebtIOException;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;

public class WebtSocket {
    private final Socket socket;
    private final WebtInputStream input;
    private final WebtOutputStream output;

    public WebtSocket(WebtConnectionID connectionID, TmaxAddress address) throws IOException {
        socket = new Socket(address.getHostAddress(), address.getHostPort());
        input = new WebtInputStream(connectionID, socket.getInputStream());
        output = new WebtOutputStream(connectionID, socket.getOutputStream());
    }

    public WebtInputStream getInputStream() {
        return input;
    }

    public WebtOutputStream getOutputStream() {
        return output;
    }

    public void setSoTimeout(int timeout) {
        // For example, 0 or -5 becomes 1 ms; a socket error becomes WebtIOException 12.
        try {
            // 0 would mean no timeout at all
            socket.setSoTimeout(Math.max(timeout, 1));
        } catch (IOException e) {
            throw new WebtIOException(12, "setSoTimeout failed", e);
        }
    }

    public void closeForced() {
        // Close errors are swallowed, so this can be called on a broken connection without
        // throwing.
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
