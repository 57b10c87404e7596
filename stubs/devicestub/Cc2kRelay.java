/*
 * Stand-in for the CC2K proxy, not the proxy itself: a plain TCP relay from a loopback port to a
 * device's port on this machine.
 */
package devicestub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Cc2kRelay {

    private final ServerSocket server;

    /** listenPort 0 takes a free port. */
    public Cc2kRelay(int listenPort, int targetPort) throws IOException {
        server = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        DeviceStandIn.daemon(() -> {
            while (true) {
                Socket client = server.accept();
                Socket device = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                pipe(client, device);
                pipe(device, client);
            }
        });
    }

    private static void pipe(Socket from, Socket to) {
        DeviceStandIn.daemon(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } finally {
                from.close();
                to.close();
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Arguments: listen port, the device's port. */
    public static void main(String[] args) throws Exception {
        Cc2kRelay relay = new Cc2kRelay(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("CC2K relay: 127.0.0.1:" + relay.getPort() + " to port " + args[1]);
        Thread.currentThread().join();
    }
}
