/*
 * Runs SshInterface against the device profile on a loopback SSH port, which the class rule starts
 * before the first test and stops after the last; one test instead uses a bare SSH server it
 * builds itself. The tests cover the reply to one command, product type and PDU queries on
 * instances that were never opened, a read time-out and a refused password.
 */
package tw.com.obterel.bladeserver.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.naming.AuthenticationException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.ClassRule;
import org.junit.Test;

import devicestub.DeviceResource;
import tw.com.obterel.bladeserver.ConnectionInfo;

public class SshInterfaceTest {

    @ClassRule
    public static final DeviceResource device = new DeviceResource("device.profile");

    private SshInterface connect(String password) {
        return new SshInterface(new ConnectionInfo("127.0.0.1", device.getSshPort(), "Administrator", password));
    }

    @Test
    public void sendRequestReturnsTheOutputOfOneCommand() throws Exception {
        SshInterface ssh = connect("password");
        ssh.open();
        // Unlike the shell interface, the request carries no carriage return and the reply holds
        // neither the echoed command nor a prompt.
        assertEquals("system\r\n  mm[1]   primary\r\n", new String(ssh.sendRequest("list".getBytes())));
        ssh.close();
    }

    @Test
    public void getProductTypeTellsTheChassis() {
        // Called on an instance that was never opened, so getProductType has to make its own
        // connection.
        assertEquals(11, connect("password").getProductType());
    }

    @Test
    public void readsThePduNameAndModel() throws Exception {
        SshInterface ssh = connect("password");
        assertEquals("PDU-07", ssh.getPDUName());
        assertEquals("AP7921", ssh.getStatus());
        ssh.close();
    }

    /**
     * The 30 s JUnit limit fails the test if the read hangs, so the interface's own time-out has
     * to fire before it.
     */
    @Test(timeout = 30000)
    public void aCommandThatNeverEndsTimesOut() throws Exception {
        // a device that keeps the exec channel open and sends nothing
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user and password are accepted, so only the command that never answers can make the
        // request fail.
        sshd.setPasswordAuthenticator((u, p, session) -> true);
        sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            public void run() {
            }
        });
        sshd.start();
        SshInterface ssh = new SshInterface(new ConnectionInfo("127.0.0.1", sshd.getPort(), "Administrator", "password"));
        ssh.open();
        try {
            ssh.sendRequest("menu".getBytes());
            fail("the read did not end");
        } catch (IOException e) {
            assertEquals("Connection time-out", e.getMessage());
        } finally {
            ssh.close();
            // true stops the server at once rather than waiting for its sessions to end.
            sshd.stop(true);
        }
    }

    @Test(expected = AuthenticationException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        connect("wrong").open();
    }
}
