package tw.com.obterel.bladeserver.ssh;

import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reaches a device through the CC2K proxy: the SSH stream goes over a TCP connection to the
 * proxy's address and port, and the proxy relays it to the device.
 */
public class cc2kproxy implements Proxy {

    protected String proxy_IP;
    protected int proxy_port;
    protected Socket socket = null;
    protected InputStream in = null;
    protected OutputStream out = null;

    public cc2kproxy(String proxy_IP, int proxy_port) {
        this.proxy_IP = proxy_IP;
        this.proxy_port = proxy_port;
    }

    /**
     * host and port are the device's; the proxy at proxy_IP:proxy_port knows where to relay.
     */
    @Override
    public void connect(SocketFactory socket_factory, String host, int port, int timeout) throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(proxy_IP, proxy_port), timeout);
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
        }
        socket = null;
    }
}
