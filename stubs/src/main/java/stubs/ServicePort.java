// Stand-in for the device's service-port configuration commands (part of stubs.DeviceStandIn): the
// identity values, the interface type with one stored configuration per type, and the ULE text.
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read forms are lower case ($nS $nM $nH $nB $yF $hA $u), write forms upper case ($NS $NM $NH $NB
 * $YF $Fd $HA $U). The working configuration is the device's parameter table ($C sets it there,
 * $a lists it); $HA loads the stored configuration of a type, $As stores the working one, $M loads a
 * type's master default, $Ar resets (reloads the stored configuration).
 */
class ServicePort implements DeviceStandIn.Part {

	/** Master default of every interface type: parameter code -> value. */
	static final Map<String, String> DEFAULT = new LinkedHashMap<String, String>();
	static {
		DEFAULT.put("SNRM", "01");
		DEFAULT.put("MOMD", "01");
		DEFAULT.put("BPVL", "02");
		DEFAULT.put("GRLE", "00");
	}

	private final DeviceStandIn device;
	final Map<String, String> ident = new HashMap<String, String>();
	final Map<String, Map<String, String>> stored = new HashMap<String, Map<String, String>>();
	String ift = "00";
	String ule = "";

	ServicePort(DeviceStandIn device) {
		this.device = device;
		device.params.putAll(DEFAULT);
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
		else if (cmd.startsWith("$HA") && cmd.length() > 3) {
			ift = cmd.substring(3);
			device.params.putAll(stored(ift));
			s.reply("$>");
		} else if (cmd.equals("$a")) {
			StringBuilder conf = new StringBuilder();
			for (String p : DEFAULT.keySet())
				conf.append(conf.length() > 0 ? "," : "").append(p).append(device.params.get(p));
			s.reply("$>" + conf);
		} else if (cmd.startsWith("$M") && cmd.length() > 2) {
			stored(cmd.substring(2)).putAll(DEFAULT);
			if (cmd.substring(2).equals(ift))
				device.params.putAll(DEFAULT);
			s.reply("$>");
		} else if (cmd.equals("$As")) {
			for (String p : DEFAULT.keySet())
				stored(ift).put(p, device.params.get(p));
			s.reply("$>");
		} else if (cmd.equals("$Ar")) {
			device.params.putAll(stored(ift));
			s.reply("$>");
		} else if (cmd.equals("$Ae") || cmd.startsWith("$EU"))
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

	/** The stored configuration of an interface type; a type never stored has its master default. */
	private Map<String, String> stored(String type) {
		if (!stored.containsKey(type))
			stored.put(type, new LinkedHashMap<String, String>(DEFAULT));
		return stored.get(type);
	}

	public boolean binary(DeviceStandIn.Session s, int first) {
		return false;
	}
}
