/*
 * Shows a dialog in which the user picks how to reach a device, and turns that choice into a
 * connection line string. The caller reads the string with getConnectionLine and the outcome with
 * getReturnStatus once the dialog closes. Building the form also starts two background threads
 * when ARes.isHP() is false. One searches the network to fill the Ethernet list. The other keeps
 * probing every serial port at a fixed setting until a device identifies itself, then offers that
 * device through a button. Every close goes through doClose, which stops the serial scan and waits
 * briefly for it before disposing.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JUtil;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

@SuppressWarnings("serial")
public class JSelectConnectionDialog extends JDialog {

    /**
     * Return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Holds USB BULK when present, the serial port names and the wildcard "*". Its selection
     * decides whether the RS232 parameter combos are enabled.
     */
    private JComboBox jcbPort;
    /**
     * Filled only by the network scan thread, and only through the event queue.
     */
    private JComboBox jcbIp;
    /**
     * Set just before the serial scan thread starts. It is cleared by doClose, or by that thread
     * once a device answers. The thread checks it between ports, so a close ends the loop at the
     * next check.
     */
    private volatile boolean portScan = false;
    /**
     * True whenever no serial scan thread is running. The thread sets it in a finally block, so
     * doClose stops waiting even if the scan throws.
     */
    private volatile boolean portScanEnd = true;
    /**
     * The last serial connection the scan opened. The found-device button reads its line later, on
     * the event thread.
     */
    private Connection connectionMuseo;
    /**
     * The Ethernet address picked from the list or typed by the user, or the one given to
     * setConnectionLine.
     */
    private String ip;
    /**
     * Set by the two Ethernet buttons and cleared by the serial search button. When it is true and
     * ip is non-null, makeConnectionLine builds a socket line.
     */
    private boolean doEthernet = false;
    

    /**
     * Uses the active window as owner. Anything that is not a Frame goes to the Dialog
     * constructor.
     */
    public static JSelectConnectionDialog get(boolean modal){
        Component parent = ActiveWindowTracker.findActiveWindow();
        if( parent instanceof Frame) return new JSelectConnectionDialog( (Frame)parent,modal);
        else{
            return new JSelectConnectionDialog( (Dialog)parent,modal);
        }
    }

    /**
     * Creates new form JSelectConnectionDialog
     */
    public JSelectConnectionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        init();
    }
    
    public  JSelectConnectionDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        init();
    }
    
    /**
     * buildSelectionDialog creates the port combo and the Ethernet editor, so setConnectionLine
     * can only be used after construction. The compound assignments truncate to int: a preferred
     * size of 400 by 301 becomes 560 by 361.
     */
    private void init(){
        initComponents();
        setTitle(" "+LRes.getString("SEARCH_DEVICE_DIALOG_LABEL"));
                buildSelectionDialog();
        Dimension dim=getPreferredSize();
        dim.height*=1.2;
        dim.width*=1.4;
        this.setPreferredSize(dim);
        pack();
    }
    
    /**
     * @return the return status of this dialog 
     */
    public int getReturnStatus() {
        return returnStatus;
    }
    /**
     * Non-null only after the user clicks the found-device button. It makes isMuseoByLabel true
     * and takes priority over the port combo.
     */
    private String connectionLineMuseo=null;
    private String connectionLine;
    /**
     * The baud rate, parity, data bit and stop bit combos, in that order. makeConnectionLine and
     * setConnectionLine both rely on this order matching the fields that follow the port in an
     * RS232 line.
     */
    private final List rs232param = new ArrayList();
    private JButton cancelButton;
    private JPanel jPanel1;
    private JButton okButton;

    /**
     * Takes the first source that applies, in this order: a pending Ethernet choice, then a found
     * device, then the port combo. USB BULK and * are passed through as they are, and the four
     * serial parameters are ignored for them.
     */
    private void makeConnectionLine(){
        if(doEthernet && ip!=null){
            connectionLine = HHRSocket.getConnectionLineByIp(ip);
            return;
        }
        
        if(connectionLineMuseo!=null){
            connectionLine = connectionLineMuseo;
            return;
        }
        
        String port=(String)jcbPort.getSelectedItem();
        if(port==null){
            // onlyRS232 on a machine without COM ports leaves nothing to select: no line.
            connectionLine = null;
            return;
        }
        if(port.equals("USB BULK")){
            connectionLine = "USB BULK";
            return;
        }
        
        if(port.equals("*")){
            connectionLine = "*";
            return;
        }
        
            // Worked example: with port COM3 selected and the parameter combos at 9600, N, 8 and
            // 1, the joined line is RS232:COM3:9600:N:8:1.
            List listP = new ArrayList();
            listP.add("RS232");
            listP.add(jcbPort.getSelectedItem());
            for(Iterator it = rs232param.iterator();it.hasNext();){
                JComboBox jcb = (JComboBox) it.next();
                listP.add(jcb.getSelectedItem());
            }
            connectionLine = StringUtils.join(listP.iterator(),":");
    }
    
    /**
     * A null line is treated as USB BULK. ConnectionLine.splitConnectionLine splits the line, and
     * field 0 names the kind. An ETHERNET line only fills ip and the editor; doEthernet is left as
     * it is, so the socket line is built only after an Ethernet button sets it. An OFFLINE line
     * changes nothing.
     */
    public void setConnectionLine(String connectionLine) {
        if(connectionLine==null) connectionLine="USB BULK";
        connectionLine=connectionLine.trim();
        if(connectionLine.equals("*")){
            jcbPort.setSelectedItem("*");
            return;
        }
        String[] param = ConnectionLine.splitConnectionLine(connectionLine);
        if(param[0].equals("USB BULK")){
            jcbPort.setSelectedItem("USB BULK");
        }else if(param[0].equals("ETHERNET")){
            this.ip = param[1];
            this.ipEditor.setText(ip);
        }else if(param[0].equals("OFFLINE")){
            
        }else{
            // The RS232 fields after the port are matched to rs232param in order.
            // RS232:COM3:9600:N:8:1 selects COM3, then 9600, N, 8 and 1. A value missing from an
            // uneditable combo's list leaves that combo unchanged.
            jcbPort.setSelectedItem(param[1]);
            int p=2;
            for(Iterator it = rs232param.iterator();it.hasNext();){
                JComboBox jcb = (JComboBox) it.next();
                jcb.setSelectedItem(param[p]);
                p++;
            }
        }
    }

    /**
     * Narrows the port combo to names starting with COM. It then enables the parameter combos,
     * since every port left needs serial settings.
     */
    public void onlyRS232(){
        Vector ports = new Vector();
        int c=jcbPort.getItemCount();
        for(int i=0;i<c;i++){
            String p = (String) jcbPort.getItemAt(i);
            if(p.startsWith("COM")){
                ports.add(p);
            }
        }
        jcbPort.setModel(new DefaultComboBoxModel(ports));
        for(Iterator it = rs232param.iterator();it.hasNext();){
            JComboBox elem = (JComboBox) it.next();                        
            elem.setEnabled(true);
        }
    }

    /**
     * Synchronized because both the serial scan thread and the event thread call it. It clears and
     * rereads the serial port list, then returns USB BULK first when a USB device exists, then the
     * known port names, with * last.
     */
    protected synchronized Vector getPorts() {
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        if (HHRUsb.USBExist())
        	ports.add("USB BULK");
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        ports.add("*");
        return ports;
    }
    
    /**
     * Rebuilds the list each time the popup opens. If the old selection is missing from the new
     * list, the new model's first item stays selected, because an uneditable JComboBox ignores
     * unknown items.
     */
    private void setPortsList(){
        Object sel = jcbPort.getSelectedItem();
        jcbPort.setModel(new DefaultComboBoxModel(getPorts()));
        jcbPort.setSelectedItem(sel);
    }
    
    /**
     * Buttons start disabled; each caller enables its button when its action becomes possible.
     */
    private JButton createJB(String text){
        JButton jb = new JButton();
        jb.setIcon(JUtil.getIcon("run.gif"));
        jb.setText(text);
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setEnabled(false);
        return jb;
    }
    
    /**
     * Content sits in two columns: labels aligned right, and components aligned left at least 250
     * pixels wide, with fixed gaps between them.
     */
    private void buildSelectionDialog() {
        FormLayout layout = new FormLayout("r:p, 10px, l:max(p;250px), 20px");
        final JLabel jLabelDeviceFound2 = new JLabel();
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        final JButton jbDeviceMuseo = createJB(LRes.getString("CLICK_TO_CONFIGURE"));
        final JLabel jLabelDeviceFound = new JLabel(LRes.getString("DEVICE_FOUND_LABEL")+":");
        // Outside HP mode the bottom OK button is hidden, and closing goes through the search
        // buttons instead. The found-device rows are added hidden; the serial scan shows them.
        if(!ARes.isHP()){
        	okButton.setVisible(false);
        	String imageUrl = JUtil.getImageURL("../Enter_ServiceMode_dollaro_S_20_mils.gif").toExternalForm();
        	String helptext = LRes.getString("CONNECTION_USB_CABLE_RESET_HELP");
        	// The help text carries a ${0} placeholder, which is replaced by the address of the
        	// image.
        	helptext = StringUtils.replace(helptext, "${0}", imageUrl);
        	JLabel jlHelptext = new JLabel(helptext);
        	jPanel1.add(jlHelptext,BorderLayout.NORTH);
            jLabelDeviceFound.setVisible(false);
            jLabelDeviceFound2.setVisible(false);
            builder.append(jLabelDeviceFound,jLabelDeviceFound2);
            builder.append(new JLabel(),jbDeviceMuseo);
        }
        builder.appendSeparator(getTitle()+":");
        
        Vector ports = getPorts();
        jcbPort = new JComboBox(ports);
        jcbPort.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                setPortsList();
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        builder.append(LRes.getString("SELECT_CONNECTION_LABEL")+":", jcbPort);
        // Disables the parameter combos for USB BULK and *, since neither takes serial settings.
        jcbPort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String port=(String)jcbPort.getSelectedItem();
                boolean noRS232 = port.equals("USB BULK") || port.equals("*");
                for(Iterator it = rs232param.iterator();it.hasNext();){
                    JComboBox elem = (JComboBox) it.next();                        
                    elem.setEnabled(!noRS232);
                }
            }
        });

        JComboBox jcbbaudRate = new JComboBox(ConnectionLine.baudRate);
        builder.append(LRes.getString("CONNECTION__BAUDRATE_LABEL")+":", jcbbaudRate);
        rs232param.add(jcbbaudRate);
            
        JComboBox jcbparity = new JComboBox(ConnectionLine.parity);
        builder.append(LRes.getString("CONNECTION_PARITY_LABEL")+":", jcbparity);
        rs232param.add(jcbparity);

        JComboBox jcbdataBit = new JComboBox(ConnectionLine.dataBit);
        builder.append(LRes.getString("CONNECTION_DATABITS_LABEL")+":", jcbdataBit);
        rs232param.add(jcbdataBit);

        JComboBox jcbstopBit = new JComboBox(ConnectionLine.stopBit);
        builder.append(LRes.getString("CONNECTION_STOPBITS_LABEL")+":", jcbstopBit);
        rs232param.add(jcbstopBit);
        
        // Each parameter change rebuilds connectionLine at once; getConnectionLine rebuilds it
        // again in any case.
        for(Iterator it = rs232param.iterator();it.hasNext();){
            JComboBox elem = (JComboBox) it.next();                        
            elem.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt)
                {
                    makeConnectionLine();
                }
            });
        }
        
        // In HP mode the bottom OK button stays visible, and a different help text is shown above
        // the form.
        if(ARes.isHP()){
        	String imageUrl = JUtil.getImageURL("../ServiceMode.png").toExternalForm();
        	String helptext = LRes.getString("CONNECTION_USB_KBD_RESET_HELP");
        	helptext = StringUtils.replace(helptext, "${0}", imageUrl);
        	JLabel jlHelptext = new JLabel(helptext);
        	jPanel1.add(jlHelptext,BorderLayout.NORTH);
        }
        if(!ARes.isHP()){
            final JButton jbOK = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
            jbOK.setEnabled(true);
            jbOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Clears doEthernet so that an earlier Ethernet choice cannot outrank the port
                    // combo.
                    doEthernet=false;
                    doClose(RET_OK);
                }
            });
            builder.append("",jbOK);
        }
        builder.appendSeparator(LRes.getString("EDIT_ETHERNET_DEVICES")+":");

        jcbIp = new JComboBox(new Vector());
        builder.append(LRes.getString("EDIT_ETHERNET_IP")+":", jcbIp);
        final JButton jbOKEthList = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
        jbOKEthList.setEnabled(true);
        jbOKEthList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The text of the list item is passed through HHRSocket.getIp. The dialog closes
                // only when that yields an address.
                Object o = jcbIp.getSelectedItem();
                if(o!=null){
                    ip = HHRSocket.getIp(o.toString());
                    if(ip!=null){
                        doEthernet=true;
                        doClose(RET_OK);
                    }
                }
            }
        });
        builder.append("",jbOKEthList);

        builder.appendSeparator(LRes.getString("EDIT_ETHERNET_DEVICE")+":");
        ipEditor = new JTextField();
        ipEditor.setText(ip);
        ipEditor.setColumns(18);
        builder.append(LRes.getString("EDIT_ETHERNET_IP")+":", ipEditor);
        final JButton jbOKEth = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
        jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()));
        // A caret update follows every edit, so the button tracks whether the field is empty.
        ipEditor.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()));
            }
        });
        jbOKEth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Surrounding blanks are dropped, so a field of only spaces leaves ip null and the
                // dialog open.
                ip = StringUtils.trimToNull(ipEditor.getText());
                if(ip!=null){
                    doEthernet=true;
                    doClose(RET_OK);
                }
            }
        });
        builder.append("",jbOKEth);
        
        jPanel1.add(builder.getPanel(), BorderLayout.SOUTH);
        if(!ARes.isHP()){
            // Runs at most three search rounds. A round that finds nothing waits one second before
            // the next, and the rounds stop once the list has a selection.
            Thread scanSocketTask = new Thread(){
                public void run() {
                    try{
                    for(int i=0;i<3;i++){
                        final List<String> ipList = new ArrayList<String>();
                        HHRSocket.searchSync(ipList);
                        if(!ipList.isEmpty()){
                            // The combo is filled on the event thread; the round waits for it.
                            EventQueue.invokeAndWait(new Runnable(){
                                public void run(){
                                    for(String ip : ipList){
                                        // Addresses starting with 0. are skipped. Each kept
                                        // address is selected as it is added, so the last one
                                        // found ends up selected.
                                        if(ip.startsWith("0.")) continue;
                                        jcbIp.addItem(ip);
                                        jcbIp.setSelectedItem(ip);
                                    }
                                }
                            });
                            if(jcbIp.getSelectedItem()!=null) break;
                        }else Thread.sleep(1000);
                    }
                    }catch(Exception x){
                        x.printStackTrace();
                    }
                }
            };
            scanSocketTask.start();
            
            portScan=true;
            // portScanEnd is reset before the scan thread starts, so doClose waits for it. Only
            // this branch starts a thread that sets it. When ARes.isHP() is true the flag keeps
            // its initial true, and doClose does not wait.
            portScanEnd=false;
            // polls the serial ports until a device answers or the dialog is closed
            Thread scanTask = new Thread(){
                public void run() {
                    try{
                        while(portScan){
                            try {
                                // The short sleep between passes keeps the loop from spinning when
                                // no port answers.
                                Thread.sleep(50);
                                Vector ports = getPorts();
                                for (int i = 0; i < ports.size() && portScan; i++) {
                                    String port = (String)ports.get(i);
                                    // The wildcard is not a port and is never probed.
                                    if(!portScan || port.contains("*")) continue;
                                    try {
                                        // Each port is probed at a fixed 115200 baud, no parity, 8
                                        // data bits and 1 stop bit, whatever the combos show. An
                                        // error on one port is printed and the next port is tried.
                                        connectionMuseo = Connection.get("RS232:"+port+":115200:N:8:1");
                                        connectionMuseo.setMuseo(true);
                                        String ids = Connection.readIdentification(connectionMuseo);
                                        // portScan is checked again because doClose may have
                                        // cleared it while the identification was being read. In
                                        // that case the device is not offered.
                                        if (portScan && StringUtils.isNotEmpty(ids)){
                                            final DeviceId deviceId = new DeviceId(ids);
                                            // The found device is shown on the event thread.
                                            EventQueue.invokeLater(new Runnable(){
                                                public void run(){
                                                    jLabelDeviceFound2.setText(deviceId.getName());
                                                    jLabelDeviceFound2.setToolTipText(ids);
                                                    jbDeviceMuseo.setEnabled(true);
                                                    jLabelDeviceFound2.setVisible(true);
                                                    jLabelDeviceFound.setVisible(true);
                                                    // The listener is added only once, because the scan
                                                    // ends right after finding a device.
                                                    jbDeviceMuseo.addActionListener(new ActionListener(){
                                                        public void actionPerformed(ActionEvent evt) {
                                                            connectionLineMuseo=connectionMuseo.getConnectionLine();
                                                            doClose(RET_OK);
                                                        }
                                                    });
                                                }
                                            });
                                            // Clearing the flag ends the outer loop as well, so
                                            // the finally block then sets portScanEnd.
                                            portScan=false;
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (InterruptedException interruptedException) {
                            }
                        }
                    }finally{
                        portScanEnd = true;
                    }
                }
            };
            scanTask.start();
        }
    }

    /**
     * Places the panel above the OK and Cancel buttons, which share one width and sit at the
     * bottom right. Closing the window counts as Cancel.
     */
    private void initComponents() {
        okButton = new JButton();
        cancelButton = new JButton();
        jPanel1 = new JPanel();
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.setLayout(new BorderLayout());
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup()
        .addContainerGap(120, Short.MAX_VALUE).add(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(cancelButton)
        .addContainerGap())
        .add(layout.createSequentialGroup()
        .add(23, 23, 23)
        .add(jPanel1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
        .add(24, 24, 24)));
        layout.linkSize(new Component[] {cancelButton, okButton}, GroupLayout.HORIZONTAL);
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel1, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(layout.createParallelGroup(GroupLayout.BASELINE)
        .add(cancelButton)
        .add(okButton))
        .addContainerGap()));
        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Runs on the event thread and waits there, in 50 ms steps for up to about four seconds, while
     * the serial scan finishes its current port. getPorts is called only for its side effect of
     * clearing and rereading the serial port list; its result is discarded. For a modal dialog,
     * setVisible(false) returns control to the code that opened it.
     */
    private void doClose(int retStatus) {
        portScan=false;
        long timeout = 4000;
        long time = System.currentTimeMillis();
        while(!portScanEnd){
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if(System.currentTimeMillis()-time>timeout) break;
        }
        getPorts();
        
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
    /**
     * Stays RET_CANCEL unless a close path passes RET_OK.
     */
    private int returnStatus = RET_CANCEL;
    private JTextField ipEditor;
            
    /**
     * @return the connection line
     */
    public String getConnectionLine() {
        // The line is rebuilt from the current state on every call, so after the dialog closes it
        // reflects the final choice. It is null when no Ethernet or found-device choice applies
        // and the port combo has no selection.
        makeConnectionLine();
        return connectionLine;
    }

    /**
     * @return whether the found device's line was chosen
     */
    public boolean isMuseoByLabel() {
        return connectionLineMuseo!=null;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        // Demo: opens a modal dialog preset to *, prints the chosen line once the dialog closes,
        // then exits.
        UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JSelectConnectionDialog cd = new JSelectConnectionDialog(new JFrame(), true);
                cd.setConnectionLine("*");
                cd.setVisible(true);
                System.out.println(cd.getConnectionLine());
                System.exit(0);
            }
        });
    }
    
}
