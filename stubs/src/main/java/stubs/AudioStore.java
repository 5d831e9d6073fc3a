// Stand-in for the device's audio (jingle) store, a Part of DeviceStandIn.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in device part: the audio (jingle) store. Keeps the sounds received in memory and answers
 * the "$J..." commands from them (the formats are in the README, "Audio commands").
 */
public class AudioStore implements DeviceStandIn.Part {

	static final int CAPACITY = 262144;

	final DeviceStandIn device;
	/** Stored sounds by index: name and bytes. */
	final Map<Integer, String> names = new TreeMap<Integer, String>();
	final Map<Integer, byte[]> sounds = new TreeMap<Integer, byte[]>();
	/** AME records of the current .dfx transfer: counter -> "sap=wav". */
	final Map<Integer, String> ame = new TreeMap<Integer, String>();
	private Integer selected;
	private String lastStored;
	private boolean store;
	private String name;
	private int size;
	private ByteArrayOutputStream buf;

	public AudioStore(DeviceStandIn device) {
		this.device = device;
		for (String code : new String[] { "AUEN", "AUGR", "AUPW", "AUEM", "AUXM", "AUAL", "AUUL" })
			if (!device.params.containsKey(code))
				device.params.put(code, "00");
	}

	public boolean binary(DeviceStandIn.Session s, int first) {
		return false;
	}

	public synchronized boolean text(DeviceStandIn.Session s, String cmd) throws IOException {
		if (!cmd.startsWith("$J"))
			return false;
		try {
			return command(s, cmd);
		} catch (RuntimeException x) {
			s.reply("$<SYNTAX " + x.getMessage());
			return true;
		}
	}

	private boolean command(DeviceStandIn.Session s, String cmd) throws IOException {
		String arg = cmd.length() > 3 ? cmd.substring(3) : "";
		switch (cmd.length() > 2 ? cmd.charAt(2) : ' ') {
		case 'R':
			StringBuilder sb = new StringBuilder("$>");
			for (Integer i : names.keySet())
				sb.append(sb.length() > 2 ? ";" : "").append(String.format("%02X,%s,%d", i, names.get(i), sounds.get(i).length));
			s.reply(sb.toString());
			return true;
		case 'F':
			s.reply("$>" + free());
			return true;
		case 'E':
			if (arg.equals("CR"))
				ame.clear();
			else {
				names.clear();
				sounds.clear();
			}
			s.reply("$>");
			return true;
		case 'D':
		case 'P':
			Integer index = Integer.valueOf(Integer.parseInt(arg, 16));
			if (!names.containsKey(index)) {
				s.reply("$<FILE " + arg + " not found");
			} else if (cmd.charAt(2) == 'D') {
				names.remove(index);
				sounds.remove(index);
				s.reply("$>");
			} else {
				System.out.println("device plays " + names.get(index));
				s.reply("$>");
			}
			return true;
		case 'M':
			selected = Integer.parseInt(arg, 16);
			s.reply("$>");
			return true;
		case 'H':
			s.reply(open(arg));
			return true;
		case 'W':
			s.reply(write(arg));
			return true;
		case 'A':
			if (lastStored == null) {
				s.reply("$<SEQUENCE no sound stored");
			} else {
				ame.put(Integer.parseInt(arg.substring(0, 2), 16), arg.substring(2) + "=" + lastStored);
				lastStored = null;
				s.reply("$>");
			}
			return true;
		case 'C':
			StringBuilder list = new StringBuilder("$>");
			for (String a : ame.values())
				list.append(list.length() > 2 ? "," : "").append(a);
			s.reply(list.toString());
			return true;
		}
		return false;
	}

	private int free() {
		int used = 0;
		for (byte[] b : sounds.values())
			used += b.length;
		return CAPACITY - used;
	}

	/** "$JH" + S|P + size + "," + name: opens a transfer. */
	private String open(String arg) {
		int comma = arg.indexOf(',');
		if (arg.length() < 2 || comma < 2 || (arg.charAt(0) != 'S' && arg.charAt(0) != 'P'))
			return "$<SYNTAX " + arg;
		store = arg.charAt(0) == 'S';
		size = Integer.parseInt(arg.substring(1, comma));
		name = arg.substring(comma + 1);
		if (name.isEmpty() || name.length() > 32 || name.matches(".*[,;].*"))
			return "$<NAME " + name;
		Integer old = target();
		if (store && size > free() + (sounds.containsKey(old) ? sounds.get(old).length : 0))
			return "$<SPACE " + free() + " bytes free";
		buf = new ByteArrayOutputStream();
		return "$>";
	}

	/** "$JW" + hex: data of the open transfer; the last one stores (or plays) the sound. */
	private String write(String hex) {
		if (buf == null)
			return "$<SEQUENCE no transfer open";
		for (int i = 0; i + 1 < hex.length(); i += 2)
			buf.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		byte[] b = buf.toByteArray();
		if (b.length > size) {
			buf = null;
			return "$<SIZE more than " + size + " bytes";
		}
		if ((b.length >= 44 && b.length - hex.length() / 2 < 44 || b.length == size) && !wavOk(b)) {
			buf = null;
			return "$<FORMAT PCM mono 8/16 bit up to 16000 Hz only";
		}
		if (b.length == size) {
			buf = null;
			if (store) {
				Integer index = target();
				names.put(index, name);
				sounds.put(index, b);
				lastStored = name;
				selected = null;
			} else
				System.out.println("device plays " + name + " (not stored)");
		}
		return "$>";
	}

	/** Where a stored sound goes: the jingle selected with "$JM", else the file of the same name, else the first free index. */
	private Integer target() {
		if (selected != null)
			return selected;
		for (Map.Entry<Integer, String> e : names.entrySet())
			if (e.getValue().equalsIgnoreCase(name))
				return e.getKey();
		int i = 1;
		while (names.containsKey(i))
			i++;
		return i;
	}

	/** A RIFF WAVE, PCM, one channel, 8 or 16 bits, at most 16000 samples a second. */
	static boolean wavOk(byte[] b) {
		return b.length >= 44 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 8).equals("WAVEfmt ")
				&& le(b, 20, 2) == 1 && le(b, 22, 2) == 1 && le(b, 24, 4) <= 16000 && (le(b, 34, 2) == 8 || le(b, 34, 2) == 16);
	}

	private static int le(byte[] b, int at, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = v << 8 | (b[at + i] & 0xFF);
		return v;
	}
}
