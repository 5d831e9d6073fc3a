/*
 * Serves one client connection on its own thread. run answers commands until an InitCommand
 * arrives, then dispatches each later command by type until the client sends Bye or the stream
 * fails. Search commands start with an empty completion callback, and stop requests look up a
 * running command by request id. Terminal commands switch on or off, with at most one terminal
 * running per session. elabCommand reads one message and turns it into a command under a lock
 * shared by all sessions.
 */
package it.smart.remote;

import it.smart.remote.command.ByeCommand;
import it.smart.remote.command.ConnectCommand;
import it.smart.remote.command.DisconnectCommand;
import it.smart.remote.command.InitCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.remote.command.StopCommand;
import it.smart.remote.command.TermCommand;
import it.smart.remote.command.TerminalCommand;
import it.smart.remote.command.WrongCommand;
import it.smart.remote.command.search.SearchCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class AladdinRemoteSession extends Thread{

    static Category log = Category.getInstance("ALADDIN_REMOTE");
    private Socket socket = null;
    private InitCommand ic;
    private ClientSession  clientSession = new ClientSession();

    public static List<ClientSession> clientSessionList = Collections.synchronizedList(new ArrayList<ClientSession>());

    private TerminalCommand terminal = null;

    public AladdinRemoteSession(Socket socket) {
        super("AladdinRemoteSession");
        this.socket = socket;

        // Registered on the accepting thread, before run starts; run's finally block removes it.
        clientSessionList.add( clientSession );
    }

    @Override
    public void run() {

        log.debug("start a client linstener");
        PrintWriter out = null;
        BufferedReader in = null;

        try {
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // elab INIT
            RemoteCommand rc;
            // Commands before INIT still get their immediate response from elabCommand but are
            // never started.
            do{
                rc = elabCommand(in,out);
            }while(!(rc instanceof InitCommand));
            ic = (InitCommand) rc;

            log.debug( "\n------\nstart session " +clientSession.getSessionId() );
            while (true) {

                RemoteCommand command = elabCommand(in,out);
                // Returning runs the finally block, which closes the socket and drops the session.
                if( command instanceof ByeCommand ){
                    return;
                }

                if( command instanceof SearchCommand ){
                    command.startTask( new TaskComplete() {
                        public void complete(RemoteCommand rc) {
                        }
                    });
                } else if( command instanceof StopCommand ){
                    String idRequest = command.getIdRequest();

                    // An id that RemoteUtil cannot resolve is ignored.
                    RemoteCommand toStop = RemoteUtil.getCommandById(idRequest);
                    if( toStop!=null ){
                        toStop.stopTask( null );
                    }
                } else if ( command instanceof TerminalCommand ){
                    // OFF in any case stops the running terminal. Any other value, missing
                    // included, starts this command only if no terminal runs, so a second ON gets
                    // just its immediate response.
                    if( StringUtils.equalsIgnoreCase( "OFF" , command.getValue("TERMINAL") ) ){
                        if( terminal != null ){
                            terminal.stopTask( null );
                            terminal = null;
                        }
                    }else{
                        if( terminal == null ){
                            terminal = (TerminalCommand) command;
                            command.startTask( null );
                        }
                    }
                } else if ( command instanceof ConnectCommand || command instanceof DisconnectCommand ) {
                    // nothing
                } else if ( command instanceof WrongCommand ) {
                } else if ( command instanceof TermCommand ) {
                    log.error("Term Command by client!");
                    // Exits the whole process, ending every client session, not just this one.
                    System.exit(0);
                } else {

                    command.startTask( null  );
                }


            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on every exit path: a running terminal is stopped before the session is
            // disconnected and removed from the shared list.
            if( terminal != null ){
                terminal.stopTask( null );
            }
            clientSession.disconnect();
            clientSessionList.remove( clientSession );
            if( out != null ){
                out.close();
            }
            if( in != null ){
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // ic is null when the client left before sending INIT.
            if( ic != null ){
                log.debug( "\nend session "+ clientSession.getSessionId() + "\n------" );
            } else {
                log.debug( "\nend client listener" );
            }
        }

    }

    private RemoteCommand elabCommand(BufferedReader in,PrintWriter out) throws Exception{
        // read outside the lock, so waiting for this client holds up no other; EOFException ends the session
        String message = RemoteUtil.readMessage(in);
        synchronized ( RemoteUtil.getSynchElabCommand() ) {
            // Starts as WrongCommand, so a message that fails to parse still yields a command that
            // can answer the client.
            RemoteCommand rc = new WrongCommand();

            try {
                rc = RemoteUtil.getCommand(message);

            } catch (Exception exception ) {
                log.debug("", exception );
            }

            // Every command gets the streams and session and sends its immediate response before
            // the caller sees it, all inside the shared lock.
            rc.setIO( in, out );
            rc.setClientSession( clientSession );
            rc.sendImmediateResponse();
            return rc;
        }
    }//elabCommand


}
