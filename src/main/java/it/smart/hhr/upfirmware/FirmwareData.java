package it.smart.hhr.upfirmware;

import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.HexUtil;
import it.smart.util.SmartUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The content of a firmware file (.dfw): boot and application pages (linear) or hex image (2D),
 * and the upgrade options (PIDs, cradle, timeout, max speed).
 * The file is text: "key=value" header lines, then sections "[application]", "[boot]",
 * "[ethImage]", "[ethBackup]", "[2d]" of Intel HEX records (README, "Firmware file").
 */
public class FirmwareData {

	/** Bytes of one page and at most one block, as the boot loader writes them. */
	static final int PAGE_SIZE = 1024;
	static final int BLOCK_SIZE = 256;

	/** Signature block address (8 hex digits) and data, sent first with the boot. */
	public static String addrBootFirm;
	public static String dataBootFirm;

	public boolean sendApplication;
	public boolean sendBoot;
	public boolean sendSignature;
	public boolean linear;
	public boolean isMuseo;
	public boolean checkPid;
	public boolean byCradle;
	public boolean upgradeFwViaRadio;
	public String pid;
	public String hex;
	public String maxSpeed;
	public String[] validPidCradle;
	public int timeout;
	public String model;
	public String release;
	/** Ethernet module image and its backup, null when the file has none. */
	public byte[] ethImage;
	public byte[] ethBackup;

	private String lineSettings;
	private List<FirmwarePage> bootPages = new ArrayList<FirmwarePage>();
	private List<FirmwarePage> applicationPages = new ArrayList<FirmwarePage>();

	/** Parses a .dfw file. */
	public FirmwareData(File file) throws Exception {
		Properties header = new Properties();
		List<String> names = new ArrayList<String>();
		List<TreeMap<Long, Byte>> sections = new ArrayList<TreeMap<Long, Byte>>();
		TreeMap<Long, Byte> section = null;
		long base = 0;
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				if (line.startsWith("[")) {
					section = new TreeMap<Long, Byte>();
					sections.add(section);
					names.add(line.substring(1, line.indexOf(']')));
					base = 0;
				} else if (section == null) {
					int eq = line.indexOf('=');
					header.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				} else {
					base = readRecord(line, base, section);
				}
			}
		} finally {
			in.close();
		}
		model = header.getProperty("model");
		release = header.getProperty("release");
		linear = !"2d".equalsIgnoreCase(header.getProperty("type", "linear"));
		isMuseo = Boolean.parseBoolean(header.getProperty("museo"));
		checkPid = Boolean.parseBoolean(header.getProperty("checkPid"));
		byCradle = Boolean.parseBoolean(header.getProperty("byCradle"));
		pid = normPid(header.getProperty("pid"));
		String[] cradles = SmartUtil.splitAndTrim(header.getProperty("cradlePids", ""), ",");
		List<String> valid = new ArrayList<String>();
		for (String c : cradles)
			if (c.length() > 0)
				valid.add(normPid(c));
		validPidCradle = valid.toArray(new String[0]);
		timeout = Integer.parseInt(header.getProperty("timeout", "7000"));
		maxSpeed = header.getProperty("maxSpeed", "115200");
		lineSettings = header.getProperty("line", "9600:N:8:1");
		if (header.getProperty("signatureAddress") != null) {
			sendSignature = true;
			addrBootFirm = SmartUtil.bigEndian(header.getProperty("signatureAddress"));
			dataBootFirm = header.getProperty("signatureData");
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			TreeMap<Long, Byte> data = sections.get(i);
			if (name.equals("application"))
				applicationPages.add(toPages(data));
			else if (name.equals("boot"))
				bootPages.add(toPages(data));
			else if (name.equals("ethImage"))
				ethImage = toBytes(data);
			else if (name.equals("ethBackup"))
				ethBackup = toBytes(data);
			else if (name.equals("2d"))
				hex = HexUtil.toHexString(toBytes(data));
			else
				throw new Exception("unknown section [" + name + "] in " + file);
		}
	}

	/** "0x12ab" gives "0x12AB", as the device PID is shown (UpgradeFirmwareLinearTask.getPID). */
	private static String normPid(String p) {
		return p == null ? null : "0x" + p.substring(2).toUpperCase();
	}

	/** One Intel HEX record: data (00) goes into the section, extended addresses (02, 04) set the base. */
	private static long readRecord(String line, long base, TreeMap<Long, Byte> section) throws Exception {
		byte[] r = SmartUtil.hexStringToByteArray(line.substring(1));
		int sum = 0;
		for (byte b : r)
			sum += b & 0xFF;
		if (line.charAt(0) != ':' || r.length != (r[0] & 0xFF) + 5 || (sum & 0xFF) != 0)
			throw new Exception("bad Intel HEX record: " + line);
		int type = r[3];
		int value = r.length > 6 ? ((r[4] & 0xFF) << 8) | (r[5] & 0xFF) : 0;
		if (type == 0) {
			long addr = base + (((r[1] & 0xFF) << 8) | (r[2] & 0xFF));
			for (int i = 0; i < (r[0] & 0xFF); i++)
				section.put(addr + i, r[4 + i]);
		} else if (type == 2) {
			base = value << 4;
		} else if (type == 4) {
			base = ((long) value) << 16;
		}
		return base;
	}

	/** Cuts the data into pages of PAGE_SIZE bytes and each page into blocks of contiguous bytes. */
	private static FirmwarePage toPages(TreeMap<Long, Byte> data) {
		FirmwarePage fp = new FirmwarePage();
		HexPage page = null;
		StringBuilder block = null;
		long page0 = -1, next = -1, start = 0;
		for (Map.Entry<Long, Byte> e : data.entrySet()) {
			long a = e.getKey();
			if (a / PAGE_SIZE != page0) {
				addBlock(page, block, start, true);
				page0 = a / PAGE_SIZE;
				page = new HexPage(fp.getHPages().size() + 1);
				fp.getHPages().add(page);
				block = null;
			} else if (a != next || block.length() == BLOCK_SIZE * 2) {
				addBlock(page, block, start, false);
				block = null;
			}
			if (block == null) {
				block = new StringBuilder();
				start = a;
			}
			block.append(String.format("%02X", e.getValue() & 0xFF));
			next = a + 1;
		}
		addBlock(page, block, start, true);
		return fp;
	}

	private static void addBlock(HexPage page, StringBuilder data, long address, boolean last) {
		if (page == null)
			return;
		HexBlock b = new HexBlock();
		b.address = SmartUtil.bigEndian(String.format("%08X", address));
		b.data = data.toString();
		b.last = last;
		page.add(b);
	}

	private static byte[] toBytes(TreeMap<Long, Byte> data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Byte b : data.values())
			out.write(b);
		return out.toByteArray();
	}

	public int getApplicationNumBlock() {
		return numBlock(applicationPages);
	}

	public int getBootNumBlock() {
		return numBlock(bootPages);
	}

	private static int numBlock(List<FirmwarePage> pages) {
		int n = 0;
		for (FirmwarePage fp : pages)
			for (HexPage hp : fp.getHPages())
				n += hp.getNumBlock();
		return n;
	}

	/** The default RS232 line for a port, from the file. */
	public String getDefaultConnectionLine(String portName) {
		return "RS232:" + portName + ":" + lineSettings;
	}

	public List getFirmwareBootPageList() {
		return bootPages;
	}

	public List getFirmwareApplicationPageList() {
		return applicationPages;
	}
}
