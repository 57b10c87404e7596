import java.util.ArrayList;

import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import tw.com.obterel.rsa.RSALib;

/**
 * Opens an RSA II over SSH and prints its power state, switches it on, and prints its UUID and
 * temperature table. Arguments: host, SSH port, user name, password.
 */
public class RsaExample {

	public static void main(String[] args) {
		ArrayList<procstru> entries = new ArrayList<procstru>();
		entries.add(new procstru("temps", "3", "Unknown command", "temperature", "", "Number,Name,Reading,Limit"));
		struct_procDetail page = new struct_procDetail("rsa", entries);

		RSALib rsa = new RSALib();
		rsa.setConn(1, args[0], Integer.parseInt(args[1]), args[2], args[3], "", "", 10);
		if (rsa.getMngInterface() == null) {
			System.out.println("no RSA II at " + args[0] + ":" + args[1]);
			return;
		}
		System.out.println("power: " + rsa.powerStatus());
		rsa.powerOP(1);
		System.out.println("power: " + rsa.powerStatus());
		System.out.println("UUID: " + rsa.getUUID());
		System.out.println(rsa.sensorInfo(page, "temperature"));
		rsa.close();
	}
}
