package tw.com.obterel.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import org.junit.ClassRule;
import org.junit.Test;

import devicestub.Cc2kRelay;
import devicestub.DeviceResource;
import devicestub.DeviceStandIn;

public class RSALibTest {

	/**
	 * Every summary row is expected as LABEL, the name, VALUE, the value, then closing tags.
	 */
	private static final String LABEL = "<tr><td><div align='left' class='table-label-text'>";
	private static final String VALUE = "</div></td><td  width='100%'><div align='left' class='table-label-text'>";

	@ClassRule
	public static final DeviceResource device = new DeviceResource("rsa.profile");

	private static struct_procDetail page = new struct_procDetail("rsa", new ArrayList<procstru>(Arrays.asList(
			new procstru("vitals", "0", "Unknown command", "summary", "", "Firmware"),
			new procstru("uptime", "0", "Unknown command", "summary", "", "Uptime/-1"),
			new procstru("bios", "0", "Unknown command", "summary", "", "BIOS/merge|4|3|1"),
			new procstru("fwinfo", "0", "Unknown command", "summary", "", "Ghost/-1"),
			new procstru("temps", "1", "Unknown command", "temperature", "", "Number,Name,Reading"),
			new procstru("readlog", "0", "", "prelog", "", ""),
			new procstru("readlog next", "0", "", "nextlog", "", ""))));

	private RSALib connect() {
		RSALib rsa = new RSALib();
		rsa.setConn(1, "127.0.0.1", device.getSshPort(), "Administrator", "password", "", "", 10);
		return rsa;
	}

	@Test
	public void setConnKeepsAnRsaIIOnly() throws Exception {
		RSALib rsa = connect();
		assertNotNull(rsa.getMngInterface());
		rsa.close();
		assertNull(rsa.getMngInterface());

		// over Telnet through the CC2K proxy; nothing listens at the device's own port
		Cc2kRelay relay = new Cc2kRelay(0, device.getTelnetPort());
		// Port 1 is given as the device's own port, but the relay forwards to the Telnet port, so
		// a working interface proves the proxy address was used.
		rsa.setConn(2, "127.0.0.1", 1, "Administrator", "password", "login: ", "Password: ", 10, "127.0.0.1", relay.getPort());
		assertNotNull(rsa.getMngInterface());
		rsa.close();
		relay.close();

		// This profile describes a different device, so setConn must leave no management
		// interface.
		DeviceStandIn other = new DeviceStandIn(Paths.get("src/test/resources/device.profile"), "Administrator", "password");
		other.start(0, 0);
		rsa.setConn(1, "127.0.0.1", other.getSshPort(), "Administrator", "password", "", "", 10);
		assertNull(rsa.getMngInterface());
		other.stop();
	}

	@Test
	public void powerAndUuid() {
		RSALib rsa = connect();
		rsa.powerOP(1);
		assertTrue(rsa.powerStatus().endsWith("Power On\r\n"));
		rsa.powerOP(0);
		assertTrue(rsa.powerStatus().endsWith("Power Off\r\n"));
		rsa.powerOP(2);
		assertTrue(rsa.powerStatus().endsWith("Power On\r\n"));
		assertEquals("00:14:5E:2A:9C:41", rsa.getUUID());
		rsa.close();
	}

	@Test
	public void summaryInfoSkipsAFailedEntry() {
		RSALib rsa = connect();
		assertEquals(LABEL + "Firmware" + VALUE + "1.10</div></td></tr>"
				+ LABEL + "Uptime" + VALUE + "3 days</div></td></tr>"
				+ LABEL + "BIOS" + VALUE + "Active ( Build BCE115A , Date 2008-05-01 )</div></td></tr>",
				rsa.summaryInfo(page, " 3 days, "));
		rsa.close();
	}

	@Test
	public void summaryInfoShowsStaticsOnceAndMergesOnlyTheNamedLine() {
		RSALib rsa = connect();
		struct_procDetail versions = new struct_procDetail("rsa", new ArrayList<procstru>(Arrays.asList(
				new procstru("versions", "0", "Unknown command", "summary", "", "Uptime/-1,BIOS/merge|4|3|1"))));
		// One entry names two fields, and each appears exactly once in order.
		assertEquals(LABEL + "Uptime" + VALUE + "3 days</div></td></tr>"
				+ LABEL + "BIOS" + VALUE + "Active ( Build BCE115A , Date 2008-05-01 )</div></td></tr>",
				rsa.summaryInfo(versions, " 3 days, "));
		rsa.close();
	}

	@Test
	public void sensorInfoHasRowsAndNotes() {
		RSALib rsa = connect();
		// The header comes from the entry's format "Number,Name,Reading", then there is one row
		// per reading and the note follows the table.
		assertEquals("<table class=\"list_tab_c_css\" border=\"1\" cellspacing=\"0\"  cellpadding=\"0\" width=\"98%\" align=\"center\">"
				+ "<tr class=\"list_header_tr_css\"><th>Number</th><th>Name</th><th>Reading</th></tr>"
				+ "<tr align=\"center\"><td>0</td><td>Ambient</td><td>24.00</td></tr>"
				+ "<tr align=\"center\"><td>1</td><td>CPU 1 Error LED</td><td>41.00</td></tr></table>"
				+ "<span style=\"width:10px;display:inline-block;\"></span>Values in degrees<br>",
				rsa.sensorInfo(page, "temperature"));
		rsa.close();
	}

	@Test
	public void eventInfoReadsPagesUpToTheCount() {
		RSALib rsa = connect();
		String[] events = rsa.EventInfo(0, page);
		// Mode 0 gives 30 entries, spread over the readlog and readlog next pages, ending with
		// a15.
		assertEquals(30, events.length);
		assertEquals("a15", events[29]);
		rsa.close();

		// all: pages until a short one, which is left out
		rsa = connect();
		// 45 entries are three full pages of 15, and the short page after them is dropped.
		events = rsa.EventInfo(3, page);
		assertEquals(45, events.length);
		assertEquals("p1", events[0]);
		assertEquals("b15", events[44]);
		rsa.close();
	}

	@Test
	public void aLostDeviceGivesEmptyReplies() {
		RSALib rsa = connect();
		// Once the connection is cut, powerStatus returns "" and EventInfo returns a single empty
		// string.
		DeviceResource.loseDevice(rsa.getMngInterface());
		assertEquals("", rsa.powerStatus());
		assertArrayEquals(new String[] { "" }, rsa.EventInfo(0, page));
		rsa.close();
	}
}
