/*
 * Logs in to a device's CLI over Telnet, then lets the inherited SSH shell logic run the session.
 * open() connects to the device or to the CC2K proxy, wraps the Telnet streams as the inherited
 * commandresp and commandinput, answers the user and password prompts through waitFor and write,
 * and sets opened only once the login is accepted. close() disconnects and clears opened, and
 * open() calls it both before reconnecting and after a failed login.
 */
package tw.com.obterel.bladeserver.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import javax.naming.AuthenticationException;

import org.apache.commons.net.telnet.TelnetClient;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;

/**
 * The CLI of a device over Telnet. It logs in at the device's user and password prompts, then
 * works as the SSH shell does: the prompt detection, requests and replies are SshShellInterface's.
 */
public class TelnetInterface extends SshShellInterface {

    protected TelnetClient telnet = null;

    public TelnetInterface(ConnectionInfo connInfo, int timeout) {
        super(connInfo, timeout);
    }

    @Override
    protected boolean isChannelOpen() {
        // opened is set only after a login succeeds, so a client that is connected but still
        // logging in, or was refused, does not count as open.
        return opened && telnet != null && telnet.isConnected();
    }

    @Override
    public void open() throws IOException, AuthenticationException {
        if (opened) {
            this.close();
        }
        // connect to the device, or to the CC2K proxy that relays to it
        String host = connInfo.getHost();
        int port = connInfo.getPort();
        // With a proxy set, the TCP connection goes only to the proxy, and the device's own host
        // and port are never dialled.
        if (cc2kproxy_IP != null) {
            host = cc2kproxy_IP;
            port = cc2kproxy_port;
        }
        telnet = new TelnetClient();
        // The same timeout, in milliseconds, also bounds each wait for a prompt in waitFor.
        telnet.setConnectTimeout(timeout);
        try {
            // Each catch rethrows a ConnectException with a fixed message, so callers get one
            // exception type whether the route, the time or the port failed; other IOExceptions
            // pass through unchanged.
            telnet.connect(host, port);
        } catch (NoRouteToHostException ex) {
            throw new ConnectException("No route to host");
        } catch (SocketTimeoutException ex) {
            throw new ConnectException("Connection time-out");
        } catch (ConnectException ex) {
            throw new ConnectException("Connection refused");
        }

        // SshShellInterface reads and writes the shell through these pipes; here they pass
        // straight through to the Telnet streams
        final InputStream telnetIn = telnet.getInputStream();
        final OutputStream telnetOut = telnet.getOutputStream();
        // The overridden methods go straight to the Telnet streams and never reach the pipe's own
        // buffering.
        commandresp = new PipedInputStream() {
            @Override
            public int available() throws IOException {
                return telnetIn.available();
            }
            @Override
            public int read() throws IOException {
                return telnetIn.read();
            }
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return telnetIn.read(b, off, len);
            }
        };
        commandinput = new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Flushing after each write sends a request to the device at once instead of
                // leaving it buffered while the reply is awaited.
                telnetOut.write(b);
                telnetOut.flush();
            }
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                telnetOut.write(b, off, len);
                telnetOut.flush();
            }
        };

        try {
            // A prompt is matched anywhere in the text read so far, and the returned text is not
            // kept, so any banner before the prompt is consumed here.
            waitFor(connInfo.getUserPrompt());
            write(connInfo.getUserName() + "\r");
            waitFor(connInfo.getPasswordPrompt());
            write(connInfo.getPassword() + "\r");
            // a refused login shows the user prompt again, and it is the line that repeats
            String strPrompt = renewPrompt();
            // With the prompts "login: " and "Password: ", a wrong password brings back "login: ",
            // which trims to "login:" and equals the trimmed user prompt, so
            // AuthenticationException follows; an empty prompt counts as a refusal too.
            if (strPrompt.length() == 0 || strPrompt.trim().equals(connInfo.getUserPrompt().trim())) {
                throw new AuthenticationException("Access denied");
            }
            opened = true;
        } finally {
            // disconnect if any error
            if (!opened) {
                // Runs for an AuthenticationException and for a time-out in waitFor alike, so no
                // half-logged-in connection stays open.
                this.close();
            }
        }
    }

    /**
     * Reads until the text holds marker, and returns the text.
     */
    protected String waitFor(String marker) throws IOException {
        StringBuffer text = new StringBuffer();
        byte[] readBuffer = new byte[MAXIMUM_TRANSFER_BUFFER_LENGTH];
        long lastActionTime = System.currentTimeMillis();
        // The time-out counts from the last bytes received, not from the start: with timeout
        // 10000, text that keeps arriving every few seconds never times out, while 10 s of silence
        // throws.
        while (text.indexOf(marker) == -1) {
            if (System.currentTimeMillis() - lastActionTime >= timeout) {
                throw new ConnectException("Connection time-out");
            }
            int readbytes = read(readBuffer);
            if (readbytes > 0) {
                text.append(new String(readBuffer, 0, readbytes));
                lastActionTime = System.currentTimeMillis();
            }
            else {
                try {
                    Thread.sleep(WAITTIME);
                }
                catch (InterruptedException e) {
                }
            }
        }
        return text.toString();
    }

    @Override
    public void close() {
        try {
            if (telnet != null && telnet.isConnected()) {
                telnet.disconnect();
            }
        }
        catch (IOException ex) {
            System.out.println(ex.getClass().toString());
            System.out.println(ex.toString());
        }
        // Cleared even when disconnect failed, so isChannelOpen reports closed afterwards.
        opened = false;
    }
}
