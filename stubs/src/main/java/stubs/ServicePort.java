// Stand-in for the device's service-port configuration commands (part of stubs.DeviceStandIn): the
// identity values, one configuration per interface type, and the ULE text.
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Read forms are lower case ($nS $nM $nH $nB $yF $hA $u), write forms upper case ($NS $NM $NH $NB
 * $YF $Fd $HA $U). The current interface type's configuration is the device's parameter table ($C
 * sets it, $a lists it); $HA switches to another type's configuration, $M resets a type to the
 * master default: the parameter table as the device started (registered after ParameterTable).
 */
class ServicePort implements DeviceStandIn.Part {

	private final DeviceStandIn device;
	private final Map<String, String> master;
	private final Map<String, String> ident = new HashMap<String, String>();
	/** The configurations of the other interface types; a type not here has the master default. */
	private final Map<String, Map<String, String>> types = new HashMap<String, Map<String, String>>();
	private String ift = "00";
	private String ule = "";

	ServicePort(DeviceStandIn device) {
		this.device = device;
		master = new TreeMap<String, String>(device.params);
	}

	public boolean text(DeviceStandIn.Session s, String cmd) throws IOException {
		String code = cmd.length() >= 3 ? cmd.substring(1, 3) : "", value = cmd.length() >= 3 ? cmd.substring(3) : "";
		if (code.equals("nM") && value.isEmpty())
			s.reply("$>" + device.model);
		else if (code.equals("NM")) {
			device.model = value;
			s.reply("$>");
		} else if (code.matches("n[SHB]|yF") && value.isEmpty())
			s.reply("$>" + (ident.containsKey(code) ? ident.get(code) : ""));
		else if (code.matches("N[SHB]|YF")) {
			ident.put(code.substring(0, 1).toLowerCase() + code.substring(1), value);
			s.reply("$>");
		} else if (code.equals("Fd")) {
			device.params.put("Fa", value);
			s.reply("$>");
		} else if (cmd.equals("$hA"))
			s.reply("$>" + ift);
		else if (code.equals("HA") && value.length() > 0) {
			Map<String, String> conf = new TreeMap<String, String>();
			for (String p : master.keySet())
				conf.put(p, device.params.get(p));
			types.put(ift, conf);
			ift = value;
			device.params.putAll(types.containsKey(ift) ? types.remove(ift) : master);
			s.reply("$>");
		} else if (cmd.equals("$a")) {
			StringBuilder conf = new StringBuilder();
			for (String p : master.keySet())
				conf.append(conf.length() > 0 ? "," : "").append(p).append(device.params.get(p));
			s.reply("$>" + conf);
		} else if (cmd.startsWith("$M") && cmd.length() > 2) {
			if (cmd.substring(2).equals(ift))
				device.params.putAll(master);
			types.remove(cmd.substring(2));
			s.reply("$>");
		} else if (cmd.equals("$As") || cmd.equals("$Ar") || cmd.equals("$Ae") || cmd.equals("$r02") || cmd.startsWith("$EU"))
			s.reply("$>");
		else if (cmd.equals("$u"))
			s.reply("$>" + DeviceStandIn.hex(ule));
		else if (cmd.startsWith("$U")) {
			if (cmd.length() == 2)
				ule = "";
			for (int i = 2; i + 1 < cmd.length(); i += 2)
				ule += (char) Integer.parseInt(cmd.substring(i, i + 2), 16);
			s.reply("$>");
		} else
			return false;
		return true;
	}

	public boolean binary(DeviceStandIn.Session s, int first) {
		return false;
	}
}
