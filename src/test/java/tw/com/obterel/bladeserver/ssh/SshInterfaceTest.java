package tw.com.obterel.bladeserver.ssh;

import static org.junit.Assert.assertEquals;

import javax.naming.AuthenticationException;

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
