// Stand-in for the device (scanner, cradle, Ethernet module), which a build machine lacks: a TCP
// server per port that answers the text commands the project's code sends, from an in-memory state.
// Each protocol adds its own Part class beside this one and one registration line in the constructor.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device: identity (model, release, PID), parameter table (code -> value) and the parts that
 * answer each protocol. Text commands end with CR and get CR-ended replies; "$>" starts an OK reply.
 */
public class DeviceStandIn {

	/** One protocol of the device; returns true when it handled what was offered. */
	public interface Part {
		boolean text(Session s, String cmd) throws IOException;

		boolean binary(Session s, int first) throws IOException;
	}

	/** One TCP connection to the device. */
	public static class Session {
		public final InputStream in;
		public final OutputStream out;
		public final DeviceStandIn device;

		Session(DeviceStandIn device, Socket socket) throws IOException {
			this.device = device;
			this.in = new BufferedInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		/** Writes text + CR in one burst. */
		public void reply(String text) throws IOException {
			out.write((text + "\r").getBytes("ISO-8859-1"));
			out.flush();
		}
	}

	public String model, release, pid;
	public final Map<String, String> params = new ConcurrentHashMap<String, String>();
	final List<Part> parts = new ArrayList<Part>();
	public final BootLoader bootLoader = new BootLoader(this);
	private final List<Closeable> open = new ArrayList<Closeable>();

	public DeviceStandIn(String model, String release, String pid) {
		this.model = model;
		this.release = release;
		this.pid = pid;
		parts.add(new Basic());
		parts.add(new ParameterTable(this));
		parts.add(new ServicePort(this));
		parts.add(new AudioStore(this));
	}

	/** Serves TCP on 127.0.0.1:port (0 = a free port); returns the bound port. The last port is the device port ($cETDP). */
	public synchronized int listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		open.add(server);
		params.put("ETDP", hex(String.valueOf(server.getLocalPort())));
		start(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						synchronized (DeviceStandIn.this) {
							open.add(socket);
						}
						start(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		return server.getLocalPort();
	}

	/**
	 * Answers UDP discovery on 127.0.0.1:port (0 = a free port), only to senders in 127.0.0.0/8: the
	 * ADDP replacement's search and the "MSGID=Search" search. Returns the bound port.
	 */
	public synchronized int listenUdp(int port) throws IOException {
		final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		open.add(udp);
		start(new Runnable() {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						if (!p.getAddress().isLoopbackAddress())
							continue;
						String req = new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
						int id = Integer.decode(pid);
						String mac = String.format("00:40:9D:00:%02X:%02X", id >> 8 & 255, id & 255);
						String ip = udp.getLocalAddress().getHostAddress();
						String answer = null;
						int answerPort = p.getPort();
						if (req.contains("MSGID=Search")) {
							answer = "DISCOPEN=1;MSGSEQ=1;MSGID=Hello;FAMNAME=" + model + ";MAC=" + mac + ";IP=" + ip + ";DISCCLOSE=SingleSeg;";
							answerPort = Integer.parseInt(field(req, "ANSWERPORT", String.valueOf(answerPort)));
						} else if (req.startsWith("ADDP SEARCH"))
							answer = "ADDP FOUND;IP=" + ip + ";MAC=" + mac + ";NAME=" + model + ";";
						if (answer != null) {
							byte[] b = answer.getBytes("ISO-8859-1");
							udp.send(new DatagramPacket(b, b.length, p.getAddress(), answerPort));
						}
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		return udp.getLocalPort();
	}

	private static String field(String msg, String key, String def) {
		for (String pair : msg.split(";")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals(key))
				return kv[1];
		}
		return def;
	}

	public synchronized void close() {
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
		open.clear();
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "DeviceStandIn");
		t.setDaemon(true);
		t.start();
	}

	/** The session loop: CR/LF between commands skipped, '$'/'#' text up to CR, other bytes binary. */
	void serve(Socket socket) {
		try {
			Session s = new Session(this, socket);
			int b;
			while ((b = s.in.read()) >= 0) {
				if (b == '\r' || b == '\n')
					continue;
				if (b == '$' || b == '#') {
					ByteArrayOutputStream cmd = new ByteArrayOutputStream();
					cmd.write(b);
					while ((b = s.in.read()) >= 0 && b != '\r')
						cmd.write(b);
					String text = cmd.toString("ISO-8859-1");
					for (Part p : parts)
						if (p.text(s, text))
							break;
				} else {
					for (Part p : parts)
						if (p.binary(s, b))
							break;
				}
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			synchronized (this) {
				open.remove(socket);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Hex of the ASCII codes of a text: "59180" gives "3539313830". */
	static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			sb.append(String.format("%02X", (int) c));
		return sb.toString();
	}

	/** The identification, service mode, reset, releases and the parameter table. */
	class Basic implements Part {
		public boolean text(Session s, String cmd) throws IOException {
			cmd = cmd.replace("\0", "");
			if (cmd.equals("$+$!") || cmd.equals("#+ABD"))
				s.reply(model + " " + release + " " + pid);
			else if (cmd.equals("$S") || cmd.equals("$R"))
				s.reply("$>");
			else if (cmd.equals("$!"))
				s.reply("$>" + release);
			else if (cmd.equals("$yB") || cmd.equals("$Fa") || cmd.equals("$Fk"))
				s.reply("$>" + (params.containsKey(cmd.substring(1)) ? params.get(cmd.substring(1)) : release));
			else if (cmd.startsWith("$c") && cmd.length() > 2)
				s.reply(params.containsKey(cmd.substring(2)) ? "$>" + params.get(cmd.substring(2)) : "$<");
			else if (cmd.startsWith("$C") && cmd.length() >= 6) {
				params.put(cmd.substring(2, 6), cmd.substring(6));
				s.reply("$>");
			} else
				return false;
			return true;
		}

		public boolean binary(Session s, int first) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		String model = "SCANNER", release = "100", pid = "0x1234";
		List<Integer> ports = new ArrayList<Integer>();
		int udp = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-port"))
				ports.add(Integer.valueOf(args[i + 1]));
			else if (args[i].equals("-udp"))
				udp = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-model"))
				model = args[i + 1];
			else if (args[i].equals("-release"))
				release = args[i + 1];
			else if (args[i].equals("-pid"))
				pid = args[i + 1];
		}
		DeviceStandIn device = new DeviceStandIn(model, release, pid);
		for (int port : ports)
			System.out.println("device " + model + " " + release + " " + pid + " on tcp 127.0.0.1:" + device.listen(port));
		if (udp >= 0)
			System.out.println("discovery on udp 127.0.0.1:" + device.listenUdp(udp));
		Thread.currentThread().join();
	}
}
