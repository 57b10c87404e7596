/*
 * Checks that HyperVObj reads the fields of a Msvm_ComputerSystem object text, and that
 * HyperV.setConn reports failures as negative codes.
 */
package tw.com.obterel.hyper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HyperVTest {

	@Test
	public void hyperVObjParsesTheObjectText() {
		// Caption, Description, ElementName and Name become type, description, name and uuid;
		// EnabledState 2 compares equal to HYPER_POWER_ON; HealthState stays the string "5".
		HyperVObj vm = new HyperVObj("\ninstance of Msvm_ComputerSystem\n{\n\tCaption = \"Virtual Machine\";"
				+ "\n\tDescription = \"Microsoft Virtual Machine\";\n\tElementName = \"vmx64\";\n\tEnabledState = 2;"
				+ "\n\tHealthState = 5;\n\tName = \"4B1A8E2C-7F3D-4C55-9A10-2F6E1D0B8C77\";\n\tOnTimeInMilliseconds = 1000;\n};\n");
		assertEquals("Virtual Machine", vm.getM_Type());
		assertEquals("Microsoft Virtual Machine", vm.getM_Desc());
		assertEquals("vmx64", vm.getM_Name());
		assertEquals("4B1A8E2C-7F3D-4C55-9A10-2F6E1D0B8C77", vm.getM_uuid());
		assertEquals(HyperV.HYPER_POWER_ON, vm.getM_EnableState());
		assertEquals("5", vm.getM_HealthState());
	}

	@Test
	public void setConnTellsWhyItFailed() throws Exception {
		// no DCOM service listens on this machine
		HyperV hyperv = new HyperV();
		assertEquals(-1, hyperv.setConn("127.0.0.1", "127.0.0.1", "administrator", "password"));
		hyperv.killme();
		// host.invalid cannot resolve, which gives -3 rather than the -1 of a reachable host
		// without the service.
		assertEquals(-3, new HyperV().setConn("host.invalid", "host.invalid", "administrator", "password"));
	}
}
