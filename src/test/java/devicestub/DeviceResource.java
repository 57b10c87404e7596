package devicestub;

import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;

/**
 * A device stand-in for a test class, on free loopback ports, with a profile of src/test/resources
 * and the user Administrator, password "password".
 */
public class DeviceResource extends ExternalResource {

    private final String profile;
    private DeviceStandIn device;

    public DeviceResource(String profile) {
        this.profile = profile;
    }

    @Override
    protected void before() throws Throwable {
        device = new DeviceStandIn(Paths.get("src/test/resources", profile), "Administrator", "password");
        device.start(0, 0);
    }

    @Override
    protected void after() {
        try {
            device.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getSshPort() {
        return device.getSshPort();
    }

    public int getTelnetPort() {
        return device.getTelnetPort();
    }

    /** Closes a shell and points it at a port where nothing listens, as when the device is gone. */
    public static void loseDevice(ManagementInterface shell) {
        ((SshShellInterface) shell).setConnInfo(new ConnectionInfo("127.0.0.1", 1, "Administrator", "password"));
        shell.close();
    }
}
