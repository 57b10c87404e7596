/*
 * Runs SshShellInterface against the device profile on loopback, with a timeout chosen per test,
 * covering prompt detection at login, replies read up to the prompt, prompt changes, end markers,
 * refused logins, main, menu mode and the CC2K proxy. The shell echoes each command, so expected
 * replies begin with it, and every request ends in a carriage return.
 */
package tw.com.obterel.bladeserver.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;

import devicestub.Cc2kRelay;
import devicestub.DeviceResource;
import tw.com.obterel.bladeserver.ConnectionInfo;

public class SshShellInterfaceTest {

    @ClassRule
    public static final DeviceResource device = new DeviceResource("device.profile");

    private SshShellInterface connect(int port, String password, int timeout) {
        return new SshShellInterface(new ConnectionInfo("127.0.0.1", port, "Administrator", password), timeout);
    }

    @Test
    public void openFindsThePromptAndSendRequestReadsUpToIt() throws Exception {
        SshShellInterface shell = connect(device.getSshPort(), "password", 10000);
        shell.open();
        // The prompt is learned during open(), not configured.
        assertEquals("system> ", shell.GetPrompt());
        assertTrue(shell.getLoginMsg().startsWith("BladeCenter Advanced Management Module\r\n"));
        // The reply stops just before the prompt that follows the output.
        assertEquals("list\r\nsystem\r\n  mm[1]   primary\r\n", new String(shell.sendRequest("list\r".getBytes())));
        shell.close("exit");
        // After close(request) the connection status reads false.
        assertFalse(shell.getConstatus());
    }

    @Test
    public void changeCommandSetFindsTheNewPrompt() throws Exception {
        SshShellInterface shell = connect(device.getSshPort(), "password", 10000);
        shell.open();
        // The returned prompt becomes the one the next sendRequest reads up to, as the reply below
        // ends without "system:blade[1]> ".
        assertEquals("system:blade[1]> ", shell.changeCommandSet("env -T blade[1]\r"));
        assertEquals("info\r\nProduct: BladeCenter-S\r\n", new String(shell.sendRequest("info\r".getBytes())));
        shell.close("exit");
    }

    @Test
    public void sendMoreRequestWaitsForTheEndMarker() throws Exception {
        // The short 2000 timeout keeps the failing request below quick.
        SshShellInterface shell = connect(device.getSshPort(), "password", 2000);
        shell.open();
        assertEquals("ver\r\nSwitched Rack PDU\r\nModel: AP7921\r\n", shell.sendMoreRequest("ver\r".getBytes(), "Model"));
        try {
            // The list reply ends with the prompt but never shows "END OF LIST", so the prompt
            // alone does not end it and the read fails with "No response from host".
            shell.sendMoreRequest("list\r".getBytes(), "END OF LIST");
            fail("the prompt alone ended the reply");
        } catch (IOException e) {
            assertEquals("No response from host", e.getMessage());
        }
        shell.close();
    }

    @Test
    public void getProductTypeRefusedAndMain() throws Exception {
        // A refused login makes getProductType return -5 instead of throwing.
        assertEquals(-5, connect(device.getSshPort(), "wrong", 10000).getProductType());
        System.setProperty("host", "127.0.0.1");
        System.setProperty("port", String.valueOf(device.getSshPort()));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // main takes the device from the host and port system properties and prints its
            // product type; System.out is swapped for a buffer and restored in finally so that the
            // printed 11 can be checked.
            SshShellInterface.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("11", printed.toString().trim());
    }

    @Test
    public void openformenuThenWriteAndRead() throws Exception {
        SshShellInterface shell = connect(device.getSshPort(), "password", 10000);
        shell.openformenu();
        // The extra carriage returns are there to get more prompt lines after the reply, since
        // isPrompt does not accept a single prompt after an echoed line, as the check below shows.
        shell.write("info\r\r\r\r");
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + 10000;
        while (!shell.isPrompt(text.toString(), "system> ") && System.currentTimeMillis() < end) {
            // The loop also stops after 10 s, so a prompt that never comes fails the asserts
            // instead of hanging the test.
            text.append(new String(buffer, 0, shell.read(buffer)));
            Thread.sleep(50);
        }
        assertTrue(text.indexOf("Product: BladeCenter-S") > -1);
        assertTrue(shell.isPrompt(text.toString(), "system> "));
        assertFalse(shell.isPrompt("info\r\nsystem> ", "system> "));
        assertEquals("system> ", shell.getSample(text.toString()));
        shell.close();
    }

    @Test
    public void opensThroughTheCc2kProxy() throws Exception {
        // Port 0 gives the relay a free port; it forwards what it receives to the device's SSH
        // port.
        Cc2kRelay relay = new Cc2kRelay(0, device.getSshPort());
        // nothing listens at the device's own port: only the proxy reaches it
        SshShellInterface shell = connect(1, "password", 10000);
        shell.setCc2kproxy_IP("127.0.0.1");
        shell.setCc2kproxy_port(relay.getPort());
        shell.open();
        assertEquals("info\r\nProduct: BladeCenter-S\r\n", new String(shell.sendRequest("info\r".getBytes())));
        shell.close("exit");
        relay.close();
    }
}
