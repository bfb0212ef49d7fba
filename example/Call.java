/*
 * Command-line client that makes one synchronous service call. It opens a socket to HOST and PORT,
 * sends TEXT as a carray buffer addressed to SERVICE, and prints the reply body. Text goes out and
 * comes back through the platform default charset.
 */
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtSocket;
import tmax.webt.io.WebtTransceiver;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;

// java Call HOST PORT SERVICE TEXT [negotiate]: one call, its reply's data printed.
public class Call {
    public static void main(String[] args) throws Exception {
        WebtConnectionID connectionID = new WebtConnectionID("call", 1);
        WebtSocket socket = new WebtSocket(connectionID, new TmaxAddress(args[0], Integer.parseInt(args[1])));
        WebtTransceiver transceiver = new WebtTransceiver(connectionID, socket, 0x1234);
        // Negotiation runs only when a fifth argument is present and is exactly negotiate.
        if (args.length > 4 && args[4].equals("negotiate")) transceiver.negotiate(10000);

        WebtHeader header = new WebtHeader(9999);
        header.setMessageType(3);
        header.setSvciName(args[2]);
        WebtBuffer request = new WebtCarrayBuffer(header);
        request.setBytes(args[3].getBytes());
        System.out.println(new String(transceiver.transceive(request, 10000).getBytes()));
        socket.closeForced();
    }
}
