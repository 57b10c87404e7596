/*
 * Runs CMCLib over SSH against the cmc.profile device, with a page whose entries name the commands
 * and attributes for the summary, the sensors and the event log. The tests check power status and
 * product type, the HTML rows that summaryInfo and sensorInfo build, how many entries LogInfo
 * returns, and empty results once the device is gone.
 */
package tw.com.obterel.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import org.junit.ClassRule;
import org.junit.Test;

import devicestub.DeviceResource;
import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ssh.SshInterface;

public class CMCLibTest {

	@ClassRule
	public static final DeviceResource device = new DeviceResource("cmc.profile");

	private static struct_procDetail page = new struct_procDetail("cmc", new ArrayList<procstru>(Arrays.asList(
			new procstru("racadm getsysinfo", "1", "", "summary", "", "Chassis_Model,Power_Status,Redundancy"),
			new procstru("getfanreqinfo", "1", "", "sensor", "3", "Name,Status,Speed"),
			new procstru("getpsuinfo", "1", "", "sensor_psu", "3", "Name,Status,Speed"),
			new procstru("getsel", "", "", "sel", "", ""))));

	private CMCLib connect() {
		CMCLib cmc = new CMCLib();
		cmc.setConn(1, "127.0.0.1", device.getSshPort(), "Administrator", "password", "", "", 10);
		return cmc;
	}

	@Test
	public void powerStatusAndProductType() {
		CMCLib cmc = connect();
		assertTrue(cmc.powerStatus().endsWith("Power Off\r\n"));
		cmc.close();
		// A fresh SshInterface that was never opened reports 20 for this profile.
		assertEquals(20, new SshInterface(new ConnectionInfo("127.0.0.1", device.getSshPort(), "Administrator", "password")).getProductType());
	}

	@Test
	public void summaryInfoShowsYesAndNo() {
		CMCLib cmc = connect();
		String label = "<tr><td><div align='left' class='table-label-text'>";
		String value = "</div></td><td  width='100%'><div align='left' class='table-label-text'>";
		// The labels differ from the attribute names, and the power and redundancy states come out
		// as Yes and No.
		assertEquals(label + "Model" + value + "PowerEdge M1000e</div></td></tr>"
				+ label + "Powered" + value + "Yes</div></td></tr>"
				+ label + "Redundant" + value + "No</div></td></tr>",
				cmc.summaryInfo("summary", page));
		cmc.close();
	}

	@Test
	public void sensorInfoIsPaddedToTheColumnCount() {
		CMCLib cmc = connect();
		assertEquals("<tr class=\"list_header_tr_css\"><th>Name</th><th>Status</th><th>Speed</th></tr>"
				+ "<tr align=\"center\"><td>Fan-1</td><td>OK</td><td>3000</td></tr>"
				+ "<tr align=\"center\"><td>Fan-2</td><td>Failed</td><td></td></tr>"
				+ "<tr align=\"center\"><td>PSU-1</td><td>OK</td><td>2360</td></tr>",
				cmc.sensorInfo(page, "sensor"));
		cmc.close();
	}

	@Test
	public void logInfoShowsTheLastTwentyOrAll() {
		CMCLib cmc = connect();
		assertEquals(entries(20), cmc.LogInfo("sel", 0, page));
		// Mode 0 yields e1 to e20, and mode 3 yields e1 to e22.
		assertEquals(entries(22), cmc.LogInfo("sel", 3, page));
		cmc.close();
	}

	@Test
	public void aLostDeviceGivesNoStatusAndNoLog() {
		CMCLib cmc = connect();
		// loseDevice closes the shell and points it at port 1, so no later command reaches the
		// device.
		DeviceResource.loseDevice(cmc.getMngInterface());
		assertEquals("", cmc.powerStatus());
		assertEquals("", cmc.LogInfo("sel", 0, page));
		cmc.close();
	}

	private static String entries(int count) {
		String log = "";
		for (int i = 1; i <= count; i++) {
			// Each entry is followed by char 8, so entries(2) is "e1", char 8, "e2", char 8.
			log += "e" + i + (char) 8;
		}
		return log;
	}
}
