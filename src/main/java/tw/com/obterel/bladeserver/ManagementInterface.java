package tw.com.obterel.bladeserver;

import java.io.IOException;

import javax.naming.AuthenticationException;

/**
 * One CLI connection to a management processor, over SSH or Telnet, optionally through the CC2K
 * proxy.
 */
public interface ManagementInterface {

    public String getLoginMsg();

    public boolean getConstatus();

    public ConnectionInfo getConnInfo();

    public void setCc2kproxy_IP(String cc2kproxy_IP);

    public void setCc2kproxy_port(int cc2kproxy_port);

    /**
     * 11/10 BladeCenter S/E, 20/21 M1000e/Dell Modular, 31/30 OA c7000/c3000, -1 otherwise.
     */
    public int getProductType();

    public void open() throws IOException, AuthenticationException;

    /**
     * Sends the command (e.g. a logout), then closes the connection.
     */
    public void close(String request);

    public void close();

    public String GetPrompt();

    public byte[] sendRequest(byte[] request) throws IOException;

    /**
     * Sends the request and reads the reply until it holds the end marker and the prompt after it.
     */
    public String sendMoreRequest(byte[] request, String endMarker) throws IOException;

    public String changeCommandSet(String set);

    public long getWaitTime();

    public void setWaitTime(long waitTime);

    public long getLoginWaitTime();

    public void setLoginWaitTime(long loginWaitTime);
}
