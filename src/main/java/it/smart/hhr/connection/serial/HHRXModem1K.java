/*
 * Moves data over XMODEM with CRC-16 on a pair of streams, in either direction. receive() asks
 * with 'C', checks each block's number, its complement and its CRC, acknowledges it, and strips
 * trailing 0x1A. For sending, open() waits for 'C'; bytes written to getOutputStream() gather in
 * pending and go out as a block each time it reaches blockSize(); close() pads and sends the rest,
 * then EOT. block and pending are shared by these send calls, so they run in the order open,
 * write, close. A monitor, when set, gets progress and can stop either direction.
 */
package it.smart.hhr.connection.serial;

import it.smart.util.ProgressMonitorInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * XMODEM-1K sender and receiver over a connection's streams (2D configuration read, 2D firmware
 * send): blocks of 1024 bytes (STX, property BLOCKSIZE 128 gives SOH blocks), CRC-16, the last
 * block padded with 0x1A, which the receiver strips.
 */
public class HHRXModem1K {

	private static Category log = Category.getInstance(HHRXModem1K.class.getName());

	private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, CRC = 'C', PAD = 0x1A;
	/**
	 * Attempts per sent block and per EOT, and errors in a row allowed while receiving.
	 */
	private static final int RETRY = 10;

	private InputStream in;
	private OutputStream out;
	private ProgressMonitorInterface monitor;
	private Properties properties = new Properties();
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/**
	 * Next block number to send, reset to 1 by open; only its low 8 bits go out, so block 257 is
	 * sent as 1.
	 */
	private int block;

	public HHRXModem1K(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void setMonitor(ProgressMonitorInterface monitor) {
		this.monitor = monitor;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/** Sends a text command before a receive. */
	public void send(String cmd) throws Exception {
		out.write(cmd.getBytes("ISO-8859-1"));
		out.flush();
	}

	/** Runs an XMODEM-1K receive and returns the whole payload. */
	public ByteArrayOutputStream receive() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int expected = 1, errors = 0;
		write(CRC);
		while (true) {
			checkStopped();
			int h = read(3000);
			if (h == EOT) {
				write(ACK);
				break;
			}
			if (h == CAN)
				throw new IOException("XMODEM: cancelled by the sender");
			// Block number, its complement, 1024 or 128 data bytes and two CRC bytes. A header
			// other than STX or SOH, a timeout (-1) included, leaves ok false and counts as an
			// error.
			byte[] b = new byte[(h == STX ? 1024 : 128) + 4];
			boolean ok = h == STX || h == SOH;
			for (int i = 0; ok && i < b.length; i++) {
				int c = read(1000);
				ok = c >= 0;
				b[i] = (byte) c;
			}
			int len = b.length - 4;
			// Example: block 1 arrives as b[0]=0x01, b[1]=0xFE, and ~0xFE & 0xFF gives 0x01. The
			// CRC follows the data, high byte first.
			if (ok && (b[0] & 0xFF) == (~b[1] & 0xFF) && crc(b, 2, len) == ((b[len + 2] & 0xFF) << 8 | b[len + 3] & 0xFF)) {
				// A block with another number, such as a resend after a lost ACK, is acknowledged
				// but not stored.
				if ((b[0] & 0xFF) == (expected & 0xFF)) {
					data.write(b, 2, len);
					if (monitor != null)
						monitor.setCurrent("XMODEM", expected);
					expected++;
				}
				errors = 0;
				write(ACK);
			} else {
				if (++errors > RETRY)
					throw new IOException("XMODEM: too many errors receiving block " + expected);
				// Drains the line until 100 ms pass without a byte, so the rest of a bad block is
				// not taken as the next header.
				while (read(100) >= 0)
					;
				// Until the first block arrives, 'C' is sent again instead of NAK, still asking
				// for CRC blocks.
				write(expected == 1 ? CRC : NAK);
			}
		}
		byte[] all = data.toByteArray();
		int end = all.length;
		// Every trailing 0x1A byte is removed, whether it is padding or data.
		while (end > 0 && all[end - 1] == PAD)
			end--;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(all, 0, end);
		log.debug("XMODEM received " + end + " bytes");
		return result;
	}

	/** Starts a send: waits for the receiver's start character. */
	public void open() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		int c;
		do {
			checkStopped();
			c = read(1000);
			if (c == CAN)
				throw new IOException("XMODEM: cancelled by the receiver");
		} while (c != CRC && System.currentTimeMillis() < end);
		if (c != CRC)
			throw new IOException("XMODEM: the receiver did not start");
		block = 1;
		pending.reset();
	}

	/** The stream whose data is sent in 1024-byte blocks. */
	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				pending.write(b);
				if (pending.size() == blockSize())
					sendBlock();
			}
		};
	}

	/** Ends a send: the last block padded, then EOT. */
	public void close() throws Exception {
		if (pending.size() > 0) {
			// Example: 1500 bytes at 1024 give one full block; the other 476 get 548 PAD bytes.
			while (pending.size() < blockSize())
				pending.write(PAD);
			sendBlock();
		}
		for (int i = 0; i < RETRY; i++) {
			write(EOT);
			if (read(3000) == ACK)
				return;
		}
		throw new IOException("XMODEM: end of transfer not acknowledged");
	}

	private int blockSize() {
		return Integer.parseInt(properties.getProperty("BLOCKSIZE", "1024"));
	}

	private void sendBlock() throws IOException {
		byte[] data = pending.toByteArray();
		pending.reset();
		int c = crc(data, 0, data.length);
		for (int i = 0; i < RETRY; i++) {
			checkStopped();
			// Only exactly 1024 bytes go as STX; other sizes, as with BLOCKSIZE 128, go as SOH.
			out.write(data.length == 1024 ? STX : SOH);
			out.write(block & 0xFF);
			out.write(~block & 0xFF);
			out.write(data);
			out.write(c >> 8);
			out.write(c & 0xFF);
			out.flush();
			// NAK, any other byte, or 10 s of silence resends the same block.
			int r = read(10000);
			if (r == ACK) {
				if (monitor != null)
					monitor.setCurrent("XMODEM", block);
				block++;
				return;
			}
			if (r == CAN)
				throw new IOException("XMODEM: cancelled by the receiver");
		}
		throw new IOException("XMODEM: block " + block + " not acknowledged");
	}

	private void checkStopped() throws IOException {
		if (monitor != null && monitor.isStopped()) {
			// Two CAN in a row tell the other side to cancel.
			write(CAN);
			write(CAN);
			throw new IOException("XMODEM: stopped");
		}
	}

	private void write(int b) throws IOException {
		out.write(b);
		out.flush();
	}

	/** The next byte (0-255), or -1 when none comes within ms. */
	private int read(int ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		// Polls available() every 1 ms, so in.read() is only called once a byte is waiting and the
		// timeout holds.
		while (in.available() <= 0) {
			if (System.currentTimeMillis() > end)
				return -1;
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new IOException("XMODEM: interrupted");
			}
		}
		int c = in.read();
		if (c < 0)
			throw new IOException("XMODEM: end of stream");
		return c;
	}

	/** CRC-16 (polynomial 0x1021, start 0) of XMODEM. */
	static int crc(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
		}
		return crc;
	}
}
