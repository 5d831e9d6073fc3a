// Stand-in for the device's firmware side, a Part of DeviceStandIn: the linear boot loader (reset,
// echo with the PID, speed, cradle join, data frames checked by checksum, end), the 2D boot menu
// with an XMODEM-1K receiver, and the Ethernet module's image load. It keeps what it received and
// takes the release written in a received image ("RELEASE=<r>" NUL-ended) as the device's release.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/** The firmware side of the device; frames and commands are listed in the README. */
public class BootLoader implements DeviceStandIn.Part {

	static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18;

	final DeviceStandIn device;
	/** The cradle's PID when the device is reached through a cradle (the echo gives it), else null. */
	public String cradlePid;
	/** The cradle reaches the device by radio: its first join answer is '!'. */
	public boolean radio;
	private boolean linked;
	private boolean menu;
	/** Linear firmware received: address -> byte. */
	public final Map<Long, Byte> flash = new TreeMap<Long, Byte>();

	BootLoader(DeviceStandIn device) {
		this.device = device;
		device.parts.add(this);
	}

	public boolean binary(DeviceStandIn.Session s, int first) throws IOException {
		if (first != 'E')
			return false;
		int cmd = s.in.read();
		if (cmd == 'k') {
			data(s);
			return true;
		}
		int b = s.in.read(), arg = 0;
		if (cmd == 'm') {
			arg = b << 8 | s.in.read();
			s.in.read();
		} else if (cmd == 'v') {
			s.in.read();
		}
		if (cmd == 'i') {
			int p = Integer.decode(cradlePid != null ? cradlePid : device.pid);
			frame(s, 'B', p >> 8, p & 0xFF);
		} else if (cmd == 'v') {
			frame(s, ACK);
		} else if (cmd == 'm') {
			boolean same = arg == Integer.decode(device.pid);
			frame(s, !same ? NAK : radio && !linked ? '!' : ACK);
			linked = same;
		} else if (cmd == 'p' || cmd == 'q') {
			// start the application; 'q' erases the configuration first: the model's defaults again
			if (cmd == 'q')
				new ParameterTable(device);
			linked = false;
		} else if (cmd == 'l') {
			frame(s, '$');
			sleep(500);
			release(flashBytes());
			frame(s, '%');
		}
		return true;
	}

	/** 'k', length (2, little-endian), address (4), data, checksum (4, little-endian), CR. */
	private void data(DeviceStandIn.Session s) throws IOException {
		byte[] h = read(s, 6);
		int len = (h[0] & 0xFF) | (h[1] & 0xFF) << 8;
		long addr = 0;
		for (int i = 5; i >= 2; i--)
			addr = addr << 8 | (h[i] & 0xFF);
		byte[] data = read(s, len);
		byte[] c = read(s, 5);
		long sum = 0, chk = 0;
		for (byte x : h)
			sum += x & 0xFF;
		for (byte x : data)
			sum += x & 0xFF;
		for (int i = 3; i >= 0; i--)
			chk = chk << 8 | (c[i] & 0xFF);
		boolean ok = sum == chk && c[4] == '\r';
		if (ok)
			for (int i = 0; i < len; i++)
				flash.put(addr + i, data[i]);
		s.out.write(new byte[] { 'L', 0x03, '\r', 'L', (byte) (ok ? ACK : NAK), '\r' });
		s.out.flush();
	}

	public boolean text(DeviceStandIn.Session s, String cmd) throws IOException {
		if (cmd.equals("$?@PID")) {
			s.reply("$>" + device.pid);
		} else if (cmd.equals("$?@BOOT")) {
			menu = true;
			s.reply("BOOT MENU");
		} else if (cmd.equals("$?@DOWN") && menu) {
			s.reply("$>");
			release(xmodem(s));
		} else if (cmd.equals("$?@APPL")) {
			menu = false;
		} else if (cmd.equals("$FI0") || cmd.equals("$FI1")) {
			String version = version(xmodem(s));
			if (version != null)
				device.params.put(cmd.equals("$FI0") ? "Fa" : "Fk", version);
		} else {
			return false;
		}
		return true;
	}

	/** XMODEM-1K receive (CRC mode): returns the data of the blocks, padding included. */
	private byte[] xmodem(DeviceStandIn.Session s) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int expected = 1;
		s.out.write('C');
		s.out.flush();
		while (true) {
			int h = s.in.read();
			if (h == EOT) {
				s.out.write(ACK);
				s.out.flush();
				return data.toByteArray();
			}
			if (h < 0 || h == CAN)
				throw new IOException("XMODEM cancelled");
			if (h != SOH && h != STX)
				continue;
			byte[] b = read(s, (h == STX ? 1024 : 128) + 4);
			int crc = 0;
			for (int i = 2; i < b.length - 2; i++) {
				crc ^= (b[i] & 0xFF) << 8;
				for (int j = 0; j < 8; j++)
					crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
			}
			boolean ok = (b[0] & 0xFF) + (b[1] & 0xFF) == 255
					&& crc == ((b[b.length - 2] & 0xFF) << 8 | (b[b.length - 1] & 0xFF));
			if (ok && (b[0] & 0xFF) == (expected & 0xFF)) {
				data.write(b, 2, b.length - 4);
				expected++;
			}
			s.out.write(ok ? ACK : NAK);
			s.out.flush();
		}
	}

	private byte[] flashBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Byte b : flash.values())
			out.write(b);
		return out.toByteArray();
	}

	private void release(byte[] image) {
		String r = version(image);
		if (r != null)
			device.release = r;
	}

	/** The text after "RELEASE=" up to NUL, or null. */
	static String version(byte[] image) {
		String s = new String(image, java.nio.charset.StandardCharsets.ISO_8859_1);
		int i = s.indexOf("RELEASE=");
		return i < 0 ? null : s.substring(i + 8, s.indexOf('\0', i));
	}

	private static void frame(DeviceStandIn.Session s, int... body) throws IOException {
		byte[] f = new byte[body.length + 2];
		f[0] = 'L';
		for (int i = 0; i < body.length; i++)
			f[i + 1] = (byte) body[i];
		f[f.length - 1] = '\r';
		s.out.write(f);
		s.out.flush();
	}

	private static byte[] read(DeviceStandIn.Session s, int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			int c = s.in.read();
			if (c < 0)
				throw new IOException("closed");
			b[i] = (byte) c;
		}
		return b;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
