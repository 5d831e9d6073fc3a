package it.smart.hhr.connection.socket;

import com.digi.addp.AddpClient;
import com.digi.addp.AddpDevice;
import com.digi.addp.DeviceFoundListener;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.serial.HHRXModem1K;
import it.smart.util.ARes;
import it.smart.util.HexUtil;
import it.smart.util.MTime;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class HHRSocket extends Connection {
    static Category log = Category.getInstance(HHRSocket.class.getName());

    private String portS;
    private String ip;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final int INPUT_BUFFER_SIZE = 1024 * 1024 * 10;
    private Socket socket;
    private int timeout = 3000;
    private static final String[] cmdSlowList = { "$AE", "$Ae", "$a", "$JE", "$JD", "$u" };

    private HHRXModem1K xModem1K = null;

    private static final String XMODEM_CONN = "$?@CONN\r";
    private static final String XMODEM_DISC = "$?@DISC";
    private static final String READ_CONFIGURATION2D = "$?@GUI\r";
    private static final String READ_PARAM = "$?@READ\r";
    private static final String XMODEM_STATUS = "$?@GETS\r";

    private static byte[] nullRx = new byte[] {};

    private static final Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    public static final String CONN_NAME = "ETHERNET";

    public static Map connectionInUse = new HashMap();

    public static HHRSocket getHHRSocket(String connectionLine) throws Exception {
        return getHHRSocket(connectionLine, 5000);
    }

    public static HHRSocket getHHRSocket(String connectionLine, int timeout) throws Exception {
        HHRSocket socket = (HHRSocket) connectionInUse.get(connectionLine);
        if (socket == null) {
            socket = new HHRSocket(connectionLine);
            socket.timeout = timeout;
            socket.open();
            connectionInUse.put(connectionLine, socket);
        }
        return socket;
    }

    public HHRSocket(String connectionLine) throws Exception {
        this.connectionLine = connectionLine;
    }

    @Override
    public boolean hasParameter() {
        return false;
    }

    @Override
    public boolean isUSBCOM() {
        return false;
    }

    @Override
    public void setUSBCOM() {
    }

    @Override
    public boolean isRS232() {
        return false;
    }

    @Override
    public boolean isUSB() {
        return false;
    }

    @Override
    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public void open() throws Exception {
        if (isOpen()) {
            return;
        }
        String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        ip = param[1];
        portS = param[2];

        log.debug("open  HHRSocket " + ip + ":" + portS + ", timeout " + timeout);
        MTime.resetmTime();
        int port = Integer.parseInt(portS);
        SocketAddress sockaddr = new InetSocketAddress(ip, port);
        socket = new Socket();
        socket.connect(sockaddr, timeout);
        MTime.dTime("time open socket");
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        sendReceive("$+$!");
    }

    @Override
    public void close() throws Exception {
        log.debug("close " + connectionLine + " " + socket);
        if (socket != null) {
            connectionInUse.remove(connectionLine);
            socket.shutdownInput();
            socket.shutdownOutput();
            outputStream.close();
            inputStream.close();
            socket.close();
            inputStream = null;
            outputStream = null;
            socket = null;
        } else {
            log.debug(connectionLine + " already closed!");
        }
    }

    public void reOpen() throws Exception {
        if (socket != null) {
            socket.shutdownInput();
            socket.shutdownOutput();
            outputStream.close();
            inputStream.close();
            socket.close();
            inputStream = null;
            outputStream = null;
            socket = null;
            socket = new Socket(ip, Integer.parseInt(portS));
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public String toString() {
        return connectionLine;
    }

    public int available() throws IOException {
        return inputStream.available();
    }

    // ---------------------------------------------------------------------
    // Elimina i caratteri in arrivo
    // ---------------------------------------------------------------------

    @Override
    public void clearRx() throws Exception {
        open();
        while (inputStream.available() > 0) {
            inputStream.read();
        }
    }

    // ---------------------------------------------------------------------
    // invia una stringa
    // ---------------------------------------------------------------------

    @Override
    public String sendReceive(String cmd) throws Exception {
        if (cmd != null && cmd.length() > 0)
            notifyLogEvent(cmd.getBytes(), 1);
        if (cmd != null && cmd.contains("CETAP")) {
	              String port = cmd.substring(6);
	              StringBuilder output = new StringBuilder("");
	              for (int i = 0; i < port.length(); i += 2) {
	                     String str = port.substring(i, i + 2);
	                     output.append((char) Integer.parseInt(str, 16));
	              }
	              port = output.toString();
	              ARes.saveData("socketDevicePort", port);
	       }
        String rx = _sendReceive(cmd);
        if (rx != null)
            notifyLogEvent(rx.getBytes(), 0);
        rx = SmartUtil.removeComment(rx);
        return rx;
    }

    private String getCmdElab(String cmd) {
        if (isMuseo())
            cmd = cmd + "\r";
        else
            cmd = "\r" + cmd + "\r";
        return cmd;
    }

    public String _sendReceive(String cmd) throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            String data = new String();
            boolean cmdSlowB = false;
            try {
                if (cmd != null && cmd.length() > 0) {
                    for (String cmdSlow : cmdSlowList)
                        if (cmd.indexOf(cmdSlow) >= 0) {
                            cmdSlowB = true;
                            break;
                        }
                    clearRx();
                    String cmdToSend = getCmdElab(cmd);
                    if (cmdSlowB) {
                        log.error("cmd send slow " + cmdToSend);
                    } else
                        log.error("cmd send: " + cmdToSend);
                    StringBuffer bufOut = new StringBuffer(cmdToSend);
                    byte dataOut[] = new byte[bufOut.length()];
                    for (int i = 0; i < bufOut.length(); i++)
                        dataOut[i] = (byte) bufOut.charAt(i);
                    outputStream.write(dataOut);
                    outputStream.flush();
                }

                // slow commands get a longer read timeout
                int sTimeout = 3000;
                if (cmdSlowB)
                    sTimeout = sTimeout * 4;
                socket.setSoTimeout(sTimeout);

                // byte by byte up to the end of the line, so what the device sends after it stays in the stream
                StringBuilder line = new StringBuilder();
                try {
                    for (int c = inputStream.read(); c >= 0 && c != '\r' && c != '\n'; c = inputStream.read())
                        line.append((char) c);
                    data = StringUtils.trimToEmpty(line.toString());
                } catch (Exception x) {
                    log.debug("tx:" + cmd + ", rx error: " + data);
                    return data; // empty data...
                }
                log.debug("tx: " + cmd + " rx: " + data + "[0x0D]");
                return data;
            } catch (Exception ex) {
                log.debug("exception on " + this);
                throw ex;
            }
        }
    }

    @Override
    public void send(String cmd) throws Exception {
        open();
        log.debug("send tx data:" + cmd);
        if (cmd != null && cmd.length() > 0)
            notifyLogEvent(cmd.getBytes(), 1);
        synchronized (getSynchronizedReader()) {
            if (cmd != null && cmd.length() > 0) {
                StringBuffer bufOut = new StringBuffer(getCmdElab(cmd));
                for (int i = 0; i < bufOut.length(); i++)
                    outputStream.write(bufOut.charAt(i));
                outputStream.flush();
            }
        }
    }

    @Override
    public void sendBytes(byte[] b) throws Exception {
        open();
        log.debug("send " + HexUtil.toPrint(b, 25));
        synchronized (getSynchronizedReader()) {
            outputStream.write(b);
        }
        outputStream.flush();
    }

    @Override
    public byte[] receive() throws Exception {
        open();
        int chNum = 0;
        byte rxFromHost[] = new byte[256];
        synchronized (getSynchronizedReader()) {
            while (inputStream.available() > 0 && chNum < rxFromHost.length) {
                int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
                if (numR <= 0)
                    break; // end
                chNum += numR;
                Thread.sleep(10);
            }
        }
        if (chNum > 0) {
            byte rx[] = new byte[chNum];
            System.arraycopy(rxFromHost, 0, rx, 0, chNum);
            log.debug("rx: " + HexUtil.toPrint(rx));
            return rx;
        } else
        return nullRx;
    }

    @Override
    public byte[] receiveFast() throws Exception {
        open();
        int chNum = 0;
        byte rxFromHost[] = new byte[256];
        synchronized (getSynchronizedReader()) {
            while (inputStream.available() > 0 && chNum < rxFromHost.length) {
                int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
                if (numR <= 0) break; // end
                chNum += numR;
            }
        }
        if (chNum > 0) {
            byte rx[] = new byte[chNum];
            System.arraycopy(rxFromHost, 0, rx, 0, chNum);
            return rx;
        } else
        return nullRx;
    }

    @Override
    public byte[] receiveImage() throws Exception {
        open();
        int chNum = 0;
        byte rxFromHost[] = new byte[INPUT_BUFFER_SIZE];
        synchronized (getSynchronizedReader()) {
            long time = System.currentTimeMillis();
            System.out.println("start receiveImage");
            while (chNum < rxFromHost.length) {
                if (inputStream.available() > 0) {
                    int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
                    chNum += numR;
                    time = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - time > 2000) {
                        break;
                    }
                }
            }
        }
        System.out.println("receiveFast chNum: " + chNum);
        if (chNum > 0) {
            byte rx[] = new byte[chNum];
            System.arraycopy(rxFromHost, 0, rx, 0, chNum);
            return rx;
        } else
        return nullRx;
    }

    @Override
    public byte[] sendReceive(byte[] cmd) throws Exception {
        sendBytes(cmd);
        byte b[] = receive();
        notifyLogEvent(b, 0);
        return b;
    }

    @Override
    public void startXM1K() throws Exception {
        log.debug("start XM1K");
        sendReceive("\r\r\r");
        String rx = sendReceive(XMODEM_CONN);
        log.debug("rx start XM1K: " + rx);
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    public void startXM1KMuseo2D() throws Exception {
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    @Override
    public void stopXM1K() throws Exception {
        log.debug("end XM1K");
        String rx = sendReceive(XMODEM_DISC);
        log.debug("rx end XM1K: " + rx);
        xModem1K = null;
    }

    @Override
    public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception {
        xModem1K.setMonitor(_monitor);
        log.debug("read XM1K: " + cmd);
        xModem1K.send(cmd);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
        return dataOutputStream.toByteArray();
    }

    public byte[] receiveXM1K(ProgressMonitorInterface _monitor) throws Exception {
        xModem1K.setMonitor(_monitor);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
        return dataOutputStream.toByteArray();
    }

    public byte[] receiveXM1K2(ProgressMonitorInterface _monitor) throws Exception {
        if (xModem1K == null) {
            xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
        }
        xModem1K.setMonitor(_monitor);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
        return dataOutputStream.toByteArray();
    }

    @Override
    public String getConnName() {
        return connectionLine;
    }

    @Override
    public boolean isSocket() {
        return true;
    }

    public static int getPort() {
        return ARes.getInt("socketDevicePort", 1959);
    }

    public static String getConnectionLineByIp(String ip) {
         if(ip.contains("_port_")) {
             int startPortIndex = ip.indexOf("_port_");
             return "ETHERNET:" + ip.substring(0, startPortIndex) + ":" +  ip.substring(startPortIndex + 6 , ip.length());
         } else {
             return "ETHERNET:" + ip + ":" + getPort();
         }
    }

    public static void searchASync(List<String> list) {
        AddpClient client = new AddpClient();
        client.SearchForDevicesAsync(new DeviceFoundListener() {
            public void onFound(String name, AddpDevice device) {
                System.out.println("\n----------\n" + device);
                list.add(device.getIPAddress().toString());
                System.out.println("\n  ---------> IP_ADDRESS: " + device.getIPAddress().toString());
            }

            public void onSearchComplete() {
                System.out.println("end search Async");
            }
        });
    }

    public static String getIp(String ip) {
    	int index = ip.indexOf(" - ");
    	if(index > 0) {
    		ip = ip.substring(0, index);
    	}
    	return ip;
    }
    
    public static void searchSync(List<String> ipList) {
        System.out.println("\n----------\nStart Search for Ethernet Device");
        AddpClient client = new AddpClient();
        Boolean found = client.SearchForDevices();
        if (found) {
            for (String key : client.getDevices().keySet()) {
                String name = ((AddpDevice) client.getDevices().get(key)).getHardwareName();
                String ip = ((AddpDevice) client.getDevices().get(key)).getIPAddress().toString();
                String mac = ((AddpDevice) client.getDevices().get(key)).getMAC().toString();
                name = StringUtils.trimToEmpty(name);
                mac = StringUtils.trimToEmpty(mac);
                ipList.add(ip + " - " + mac + " - " + name);	
            }
        }
        udpSocketResearch(ipList);
    }

    public static void udpSocketResearch(List<String> ipList) {
        try {
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                byte[] macAddress = n.getHardwareAddress();
                if(isVirtualMachineMac(macAddress)) {
                    continue; //ignoro mac virtuali
                }
                for (Enumeration ee = n.getInetAddresses(); ee.hasMoreElements();) {
                    InetAddress lastRefIp = null;
                    InetAddress ip = (InetAddress) ee.nextElement();
                    if (validate(ip.getHostAddress())) {
                        if (!ip.getHostAddress().equalsIgnoreCase("127.0.0.1")) {
                            lastRefIp = ip;
                            searchDeviceWithIpaddress(ipList, ip);
                        }
                    }
                }
            }
        } catch (Exception x) {
            System.out.println("\n  ---------> Scan socket error " + x.toString());
        }
    }

    public static void searchDeviceWithIpaddress (List<String>ipList, InetAddress ip) {
        DatagramSocket clientSocket = null;
        try {
            clientSocket = new DatagramSocket(505, ip);
            String psDiscoverSearch = "DISCOPEN=1;MSGSEQ=1;MSGID=Search;CLIENTNAME=Aladdin;ANSWERPORT=505;DISCCLOSE=SingleSeg;";

            byte dataOut[] = new byte[psDiscoverSearch.length()];
            for (int i = 0; i < psDiscoverSearch.length(); i++)
                dataOut[i] = (byte) psDiscoverSearch.charAt(i);

            DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, InetAddress.getByName(ARes.getString("broadcastAddress", "255.255.255.255")), 50555);
            clientSocket.send(sendPacket);
            clientSocket.setBroadcast(true);
            Thread.sleep(500);

            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.setSoTimeout(500);
            clientSocket.receive(receivePacket);
            String answer = new String(receivePacket.getData());
            if (answer.contains("MSGID=Hello")) {

                String[] splittedpairs = answer.split(";");
                String name = "";
                String mac = "";
                String bobolinkIp = "";
              
                // Bobolink device: dato che ho anche il ritorno dell'ip dell'adattatore lo uso
                for (String token : splittedpairs) {
                    String[] field = token.split("=");
                    if (field[0].contentEquals("FAMNAME")) {
                        name = field[1];
                    } else if (field[0].contentEquals("MAC")) {
                        mac = field[1];
                    } else if (field[0].contentEquals("IP")) {
                        bobolinkIp = field[1];
                    }
                }
                    
                clientSocket.close();
                int bobolinkPort = ARes.getInt("socketDevicePort", 1959);
                String devicePort = null;
                // mi collego alla bobolink per prendere l'identificazione
                Connection connBobolinkPort = Connection.get(CONN_NAME + ":" + bobolinkIp + ":" + bobolinkPort);
                if (connBobolinkPort != null) {
                    connBobolinkPort.setConnectionLine(CONN_NAME + ":" + bobolinkIp + ":" + bobolinkPort);
                }
                String idConnBobolinkPort = Connection.readIdentification(connBobolinkPort);
                if (idConnBobolinkPort != null) {
                    ipList.add(bobolinkIp + "_port_" + bobolinkPort + " - " + idConnBobolinkPort.substring(0,idConnBobolinkPort.indexOf(" ")));
                    String receive = connBobolinkPort.sendReceive("$S");
                    if (receive.contains("$>")) {
                        receive = connBobolinkPort.sendReceive("$cETDP");
                        if (receive.contains("$>")) {
                            devicePort = receive.substring(2);
                            // decodifico da esadecimale in decimale
                            StringBuilder output = new StringBuilder("");
                            for (int i = 0; i < devicePort.length(); i += 2) {
                                String str = devicePort.substring(i, i + 2);
                                output.append((char) Integer.parseInt(str, 16));
                            }
                            devicePort = output.toString();
                        }
                    }								
                }
                if(connBobolinkPort != null) {
					connBobolinkPort.close();
                }
                // device connected to bobolinkPort
                if (devicePort != null) {
                    Connection connDevicePort = Connection.get(CONN_NAME + ":" + bobolinkIp + ":" + devicePort);
                    if (connDevicePort != null) {
                        connDevicePort.setConnectionLine(CONN_NAME + ":" + bobolinkIp + ":" + devicePort);
                    }
                    String idConnDevicePort = Connection.readIdentification(connDevicePort);
                    if (idConnDevicePort != null) {
                        ipList.add(bobolinkIp + "_port_" + devicePort + " - " + idConnDevicePort.substring(0,idConnDevicePort.indexOf(" ")));
                    }
                    if(connDevicePort != null) {
    										connDevicePort.close();
    									}
                }
            }
        } catch (Exception ex) {
            System.out.println("\n  ---------> Socket timeout - error1. Maybe there is a Bobolink device in this subnet " + ex.toString());
        } finally {
            if (clientSocket != null)
                clientSocket.close();
        }
    }
    
    public static void searchDeviceWithoutIpaddress (List<String> ipList, byte[] macAddress, InetAddress  ipEndPoint) {
        DatagramSocket clientSocket = null;
        try {		 
            byte[] hostReferenceIp = ipEndPoint.getAddress();
            byte[] newIpToAssign = new byte[4];
            for (int i=0; i<4; i++) {
                newIpToAssign[i] = hostReferenceIp[i];
            }
            newIpToAssign[3] += 17;
            clientSocket = new DatagramSocket(3250, ipEndPoint);
            // scan to detect presence of device
            String psDiscoverSearch_1 = "MODULE SCAN";

            byte dataOut[] = new byte[psDiscoverSearch_1.length()+1];
            for (int i = 0; i < psDiscoverSearch_1.length(); i++)
                dataOut[i] = (byte) psDiscoverSearch_1.charAt(i);
            dataOut[psDiscoverSearch_1.length()] = 0;


            DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, InetAddress.getByName(ARes.getString("broadcastAddress", "255.255.255.255")), 3250);
            clientSocket.send(sendPacket);
            clientSocket.setSoTimeout(500);
            clientSocket.setBroadcast(true);
            // assign Ipaddress
            byte[] psDiscoverSearch_2 = {
                            (byte) 0xc1, (byte) 0xab,
                            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                            macAddress[0], macAddress[1], macAddress[2], macAddress[3], macAddress[4], macAddress[5],
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0
            };
            sendPacket = new DatagramPacket(psDiscoverSearch_2, psDiscoverSearch_2.length, InetAddress.getByName(ARes.getString("broadcastAddress", "255.255.255.255")), 3250);
            clientSocket.send(sendPacket);
            clientSocket.setSoTimeout(500);
            clientSocket.setBroadcast(true);
            Thread.sleep(1000);	
            // read answer 1

            byte[] receiveData = new byte[12];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.receive(receivePacket);
            String answer = new String(receivePacket.getData());
            System.out.println("\n  ---------> Search Bobolink device without ipaddress. answer1 = " + answer);

            // read answer 2
            byte[] receiveData2 = new byte[1024];
            DatagramPacket receivePacket2 = new DatagramPacket(receiveData2, receiveData2.length);
            clientSocket.receive(receivePacket2);
            String answer2 = new String(receivePacket2.getData());
            System.out.println("\n  ---------> Search Bobolink device without ipaddress. answer2 = " + answer2);

            boolean discoveredByHms = false;
            if ((answer.contentEquals("Protocol version")) || (answer.contentEquals("FB type")))
                discoveredByHms = true;

        } catch (Exception ex) {		
			System.out.println("\n  ---------> Search Bobolink device timeout - error2. Error: " + ex.toString());
        } finally {
            if (clientSocket != null)
                clientSocket.close();
        }
    }

    public static boolean isVirtualMachineMac(byte[] mac) {
    	if(null==mac) {
    		return false;
    	}
    	
    	byte[][] invalidMacs = new byte[][] { { 0x00, 0x05, 0x69 }, // VMWare
    		{ 0x00, 0x1C, 0x14 }, // VMWare
    		{ 0x00, 0x0C, 0x29 }, // VMWare
    		{ 0x00, 0x50, 0x56 }, // VMWare
    		{ 0x08, 0x00, 0x27 }, // Virtualbox
    		{ 0x0A, 0x00, 0x27 }, // Virtualbox
    		{ 0x00, 0x03, (byte)0xFF }, // Virtual-PC
    		{ 0x00, 0x15, 0x5D } // Hyper-V
    		};

    	for (byte[] invalid : invalidMacs) {
    		if (invalid[0] == mac[0] &&
    			invalid[1] == mac[1] &&
    			invalid[2] == mac[2]) {
    			return true;
    		}
    	}
    	return false;
    }
	
    public static void main(String[] args) throws Exception {

		  String ip = null;
		  do {
		  AddpClient client = new AddpClient();
	        Boolean found = client.SearchForDevices();
	        if(found) {
	        	for(String key : client.getDevices().keySet()) {
	        		System.out.println("found:\n " + client.getDevices().get(key));
	        		ip = ((AddpDevice) client.getDevices().get(key)).getIPAddress().toString();
	        	}
	        }
		  } while(ip == null || "null".equals(ip));
		  
	        String defConnectionLine = CONN_NAME + ":" + ip + ":59180";
	        Connection connection = Connection.get(defConnectionLine);
	        
	        Thread.sleep(1000);
	        connection.sendReceive("$+$!");
	        connection.sendReceive("$S");
	        Thread.sleep(1000);
	        
	        Map<String, String> map = new LinkedHashMap<String, String>();

	        String rx = "";
	        
	        // Application base
	        rx = connection.sendReceive("$!");
	        map.put("$! Appl base", rx);
	        
	        // Boot base
	        rx = connection.sendReceive("$yB");
	        map.put("$yB! Boot base", rx);
	        
	        // Application Digi	        
	        rx = connection.sendReceive("$Fa");
	        map.put("$Fa Appl Digi", rx);
	        
	        
	        // Backup Digi
	        rx = connection.sendReceive("$Fk\u0000");
	        map.put("$Fk Backup Digi", rx);
	        
	        rx = connection.sendReceive("$R");
	        
	        for (String k : map.keySet()) {
	            System.out.println(k + ": " + map.get(k));
	        }

        connection.close();
    }

	public static boolean validate(final String ip) {
		return PATTERN.matcher(ip).matches();
	}

}
