/*
 * Runs TelnetInterface against the device profile's Telnet port with the prompts "login: " and
 * "Password: " and a 10000 timeout, covering a full session, a refused password both in open() and
 * in getProductType, and a port where nothing listens.
 */
package tw.com.obterel.bladeserver.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;

import javax.naming.AuthenticationException;

import org.junit.ClassRule;
import org.junit.Test;

import devicestub.DeviceResource;
import tw.com.obterel.bladeserver.ConnectionInfo;

public class TelnetInterfaceTest {

    @ClassRule
    public static final DeviceResource device = new DeviceResource("device.profile");

    private TelnetInterface connect(int port, String password) {
        return new TelnetInterface(new ConnectionInfo("127.0.0.1", port, "Administrator", password, "login: ", "Password: "), 10000);
    }

    @Test
    public void logsInFindsThePromptAndRunsCommands() throws Exception {
        TelnetInterface telnet = connect(device.getTelnetPort(), "password");
        telnet.open();
        assertEquals("system> ", telnet.GetPrompt());
        // Over Telnet the banner is only checked to appear somewhere in the login message, not at
        // its start as over SSH.
        assertTrue(telnet.getLoginMsg().indexOf("BladeCenter Advanced Management Module\r\n") > -1);
        assertEquals("list\r\nsystem\r\n  mm[1]   primary\r\n", new String(telnet.sendRequest("list\r".getBytes())));
        assertEquals("system:blade[1]> ", telnet.changeCommandSet("env -T blade[1]\r"));
        assertEquals("ver\r\nSwitched Rack PDU\r\nModel: AP7921\r\n", telnet.sendMoreRequest("ver\r".getBytes(), "Model"));
        telnet.close("exit");
        // getProductType still answers after close, so it has to make its own connection.
        assertEquals(11, telnet.getProductType());
    }

    @Test(expected = AuthenticationException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        connect(device.getTelnetPort(), "wrong").open();
    }

    @Test
    public void getProductTypeIsMinusFiveForARefusedLogin() {
        assertEquals(-5, connect(device.getTelnetPort(), "wrong").getProductType());
    }

    @Test(expected = ConnectException.class)
    public void aClosedPortIsAConnectException() throws Exception {
        // Nothing listens on port 1, and open() reports the refusal as a ConnectException.
        connect(1, "password").open();
    }
}
