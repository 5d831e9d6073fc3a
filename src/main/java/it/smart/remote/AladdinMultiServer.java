/*
 * Runs a TCP server that hands each accepted client to its own AladdinRemoteSession thread. start
 * launches one background thread. That thread binds the configured remotePort (default 4440), sets
 * listening once bound and loops on accept. stop clears the flag and closes the socket, which ends
 * the loop through the exception path. main prepares the classpath and USB support, loads the port
 * list, starts the server, then runs until standard input yields a line or ends.
 */
package it.smart.remote;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.util.ARes;
import it.smart.util.ClassPathHacker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class AladdinMultiServer {

    private static ServerSocket serverSocket = null;
    private static boolean listening = false;

    public static void start() throws IOException {

        // Returns early only once the server thread has bound the socket, since listening is set
        // there.
        if( listening ){
            return;
        }
        Thread server = new Thread() {
            @Override
            public void run() {
                try {

                    serverSocket = new ServerSocket(ARes.getInt("remotePort", 4440));
                    System.out.println("start AladdinMultiServer");
                    listening = true;
                    while (listening) {

                        System.out.println("wait client listening... ");
                        Socket clientSocket = serverSocket.accept();
                        System.out.println("client requesr:\n" + clientSocket);
                        AladdinRemoteSession ars = new AladdinRemoteSession(clientSocket);
                        ars.start();

                    }
                } catch (Exception e) {
                    // a port in use, or the socket closed by stop()
                    System.out.println("AladdinMultiServer stopped: " + e);
                }
            }
        };
        server.start();
    }

    public static void stop() {
        listening = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Starts the server on the configured remote port and stops it
     * when a line is read from standard input.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("\n----\nAladdin server\n----");
        try {
            ClassPathHacker.addClasspath();
            HHRUsb.USBExist();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        ConnectionLine.readParamList();
        start();

        long time = System.currentTimeMillis();
        // Waits in 250 ms steps for the bind; if binding fails, listening stays false and the wait
        // ends after 5000 ms anyway.
        while( !listening ){
            if( System.currentTimeMillis()-time>5000 ){
                break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
        stdIn.readLine();
        stop();
        // Ends the process, including any session threads still running.
        System.exit(0);
    }
}
