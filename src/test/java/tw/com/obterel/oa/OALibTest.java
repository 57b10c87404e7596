/*
 * Runs OALib over SSH against the oa.profile device with a page of eight entries for status,
 * blades, power, fans, temperatures and logs. The tests switch power on and off, count blades,
 * read the product type, and compare the HTML built by summaryInfo and sensorInfo, the event list
 * and the log lines, and the empty results once the device is lost. HEAD and ROW are the openings
 * of the header and data rows that the expected tables share.
 */
package tw.com.obterel.oa;

import static org.junit.Assert.assertArrayEquals;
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
import tw.com.obterel.bladeserver.ssh.SshShellInterface;

public class OALibTest {

	private static final String HEAD = "<tr class=\"list_header_tr_css\">";
	private static final String ROW = "<tr align=\"center\">";

	@ClassRule
	public static final DeviceResource device = new DeviceResource("oa.profile");

	private static struct_procDetail page = new struct_procDetail("oa", new ArrayList<procstru>(Arrays.asList(
			new procstru("show enclosure info", "0", "", "status", "", "Enclosure_Name,Part_Number|DIFF|1,Part_Number|DIFF|2"),
			new procstru("show server info all", "0", "Blades", "status_blade", "Server Blade #", "Product_Name,Power"),
			new procstru("show power", "1", "", "sensor_power", "power", "Present,Capacity"),
			new procstru("show fan all", "1", "Fan #", "sensor_fan", "fan", "Fan,Status,Speed"),
			new procstru("show enclosure temp", "1", "", "sensor_temp", "temp", "Sensor,Location,Temp"),
			new procstru("show interconnect temp", "1", "", "sensor_temp_ic", "temp", "Sensor,Location,Temp"),
			new procstru("show server eventlog ", "", "", "svrlog", "</EVENT_LOG>", ""),
			new procstru("show syslog enclosure", "", "", "svrlog1", "END OF LOG", ""))));

	private OALib connect() {
		OALib oa = new OALib();
		oa.setConn(1, "127.0.0.1", device.getSshPort(), "Administrator", "password", "", "", 10);
		return oa;
	}

	@Test
	public void powerBladesAndProductType() {
		OALib oa = connect();
		oa.powerOP(1);
		assertTrue(oa.powerStatus().endsWith("Power On\r\n"));
		oa.powerOP(0);
		assertTrue(oa.powerStatus().endsWith("Power Off\r\n"));
		// getBlades returns 2 for this profile.
		assertEquals(2, oa.getBlades());
		oa.close();
		// A fresh SshShellInterface that was never opened reports 31 for this profile.
		assertEquals(31, new SshShellInterface(new ConnectionInfo("127.0.0.1", device.getSshPort(), "Administrator", "password")).getProductType());
	}

	@Test
	public void summaryInfoWithABladeTable() {
		OALib oa = connect();
		String label = "<tr><td><div align='left' class='table-label-text'>";
		String value = "</div></td><td  width='100%'><div align='left' class='table-label-text'>";
		// The two Part_Number entries give two rows, Part and Spare part, with different values,
		// and both values keep a leading space.
		assertEquals(label + "Enclosure" + value + "Rack-7</div></td></tr>"
				+ label + "Part" + value + " 507019-B21</div></td></tr>"
				+ label + "Spare part" + value + " 416000-B21</div></td></tr>"
				+ "<tr><td><div align='left' class='table-header-text'>Blades: </div></td><td></td></tr>"
				+ "<tr><td colspan='2'><table class='list_tab_c_css' border='1' cellspacing='0'  cellpadding='0' width='98%' align='center'>"
				+ HEAD + "<th>Product</th><th>Power</th></tr>"
				+ "<tr><td align='center'>1</td><td align='center'>ProLiant BL460c G6</td><td align='center'>On</td></tr>"
				+ "<tr><td align='center'>2</td><td align='center'>ProLiant BL460c G7</td><td align='center'>Off</td></tr>",
				oa.summaryInfo("status", page, "", 0));
		oa.close();
	}

	@Test
	public void sensorInfoForPowerFanAndOthers() {
		OALib oa = connect();
		// Power cells and fan status and speed cells keep a leading space, while fan names and
		// temperature cells have none.
		assertEquals(HEAD + "<th>Present</th><th>Capacity</th></tr>" + ROW + "<td> 1200 Watts</td><td> 4800 Watts</td></tr>",
				oa.sensorInfo("sensor_power", page, "", 0));
		assertEquals(HEAD + "<th>Fan</th><th>Status</th><th>Speed</th></tr>"
				+ ROW + "<td>fan1</td><td> OK</td><td> 47 percent</td></tr>"
				+ ROW + "<td>fan2</td><td> Degraded</td><td> 0 percent</td></tr>",
				oa.sensorInfo("sensor_fan", page, "", 0));
		// The sensor_temp table also holds an Interconnect row.
		assertEquals(HEAD + "<th>Sensor</th><th>Location</th><th>Temp</th></tr>" + ROW + "<td>Ambient</td><td>Bay 1</td><td>22C</td></tr>"
				+ ROW + "<td>Interconnect</td><td>Bay 3</td><td>35C</td></tr>",
				oa.sensorInfo("sensor_temp", page, "", 0));
		oa.close();
	}

	@Test
	public void eventInfoAndLogInfoReadUpToTheEndMarker() {
		OALib oa = connect();
		String[] events = oa.EventInfo(1, page);
		// Four elements come back, and the last two each begin with ">" and end with a CRLF.
		assertEquals(4, events.length);
		assertEquals("><DESC>Power on</DESC></EVENT>\r\n", events[2]);
		assertEquals("><DESC>Fan fault</DESC></EVENT>\r\n", events[3]);
		// LogInfo returns the log as lines, from the echoed command through the END OF LOG marker,
		// both included.
		assertArrayEquals(new String[] { "show syslog enclosure", "Jan  1 OA: login", "Jan  2 OA: logout", "END OF LOG" },
				oa.LogInfo(page));
		oa.close();
	}

	@Test
	public void aLostDeviceGivesNoStatusAndNoEvents() {
		OALib oa = connect();
		DeviceResource.loseDevice(oa.getMngInterface());
		// With the device unreachable, powerStatus gives "" and EventInfo gives an empty array
		// rather than throwing.
		assertEquals("", oa.powerStatus());
		assertEquals(0, oa.EventInfo(1, page).length);
		oa.close();
	}
}
