// Stand-in for the transaction monitor: a plain server that answers the client protocol, for trying and testing the client.
package monitor;

import java.net.ServerSocket;
import java.net.Socket;

import tmax.webt.WebtBuffer;
import tmax.webt.io.TmaxDHClient;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.io.WebtTypes;
import tmax.webt.util.WebtConnectionID;

public class Monitor implements Runnable {
    private final Socket socket;
    private final WebtConnectionID connectionID;
    private final int maxacall;
    private final int maxconv;

    public Monitor(Socket socket, int id, int maxacall, int maxconv) {
        this.socket = socket;
        this.connectionID = new WebtConnectionID("monitor", id);
        this.maxacall = maxacall;
        this.maxconv = maxconv;
    }

    // java monitor.Monitor PORT [MAXACALL MAXCONV]
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        int maxacall = args.length > 2 ? Integer.parseInt(args[1]) : 8;
        int maxconv = args.length > 2 ? Integer.parseInt(args[2]) : 8;
        for (int id = 1;; id++) {
            new Thread(new Monitor(server.accept(), id, maxacall, maxconv)).start();
        }
    }

    public void run() {
        try {
            WebtInputStream in = new WebtInputStream(connectionID, socket.getInputStream());
            WebtOutputStream out = new WebtOutputStream(connectionID, socket.getOutputStream());
            TmaxDHClient dh = null;
            byte[] peerKey = null;
            while (true) {
                WebtBuffer buffer = in.readBuffer();
                WebtHeader header = buffer.getHeader();
                int type = header.getMessageType();
                if (header.getMagic() == 77777777) {
                    if (dh == null) {
                        dh = new TmaxDHClient(connectionID);
                        peerKey = buffer.getBytes();
                        buffer.setBytes(dh._1stStepOf3Steps());
                        out.writeBuffer(buffer);
                    } else {
                        byte[] peerProof = buffer.getBytes();
                        buffer.setBytes(dh._2stStepOf3Steps(peerKey));
                        out.writeBuffer(buffer);
                        dh._3stStepOf3Steps(peerProof);
                        in.setDecypher(dh);
                        out.setCypher(dh);
                    }
                    continue;
                }
                if (type >= 1000) continue;
                if (type == 1) {
                    header.setReturnCode(maxacall);
                    header.setSvciCd(maxconv);
                } else if (type == 4 && (header.getSvciFlags() & 512) != 0) {
                    header.setMessageType(28);
                    out.writeBuffer(new WebtControlBuffer(header));
                }
                // Every request under type 1000 is written back as it came, apart from its type
                // and, for type 1, the limits; unlike a real transaction monitor, no service runs.
                if (type == 4 || WebtTypes.syncMessage(type)) header.setMessageType(type + 1000);
                out.writeBuffer(buffer);
                if (type == 2) break;
            }
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
    }
}
