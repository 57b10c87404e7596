package tw.com.obterel.bladeserver.ssh;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import javax.naming.AuthenticationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import devicestub.DeviceStandIn;
import tw.com.obterel.bladeserver.ConnectionInfo;

public class SshInterfaceTest {

    private static DeviceStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn(Paths.get("src/test/resources/device.profile"), "Administrator", "password");
        device.start(0, 0);
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        device.stop();
    }

    private SshInterface connect(String password) {
        return new SshInterface(new ConnectionInfo("127.0.0.1", device.getSshPort(), "Administrator", password));
    }

    @Test
    public void sendRequestReturnsTheOutputOfOneCommand() throws Exception {
        SshInterface ssh = connect("password");
        ssh.open();
        assertEquals("system\r\n  mm[1]   primary\r\n", new String(ssh.sendRequest("list".getBytes())));
        ssh.close();
    }

    @Test
    public void getProductTypeTellsTheChassis() {
        assertEquals(11, connect("password").getProductType());
    }

    @Test
    public void readsThePduNameAndModel() throws Exception {
        SshInterface ssh = connect("password");
        assertEquals("PDU-07", ssh.getPDUName());
        assertEquals("AP7921", ssh.getStatus());
        ssh.close();
    }

    @Test(expected = AuthenticationException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        connect("wrong").open();
    }
}
