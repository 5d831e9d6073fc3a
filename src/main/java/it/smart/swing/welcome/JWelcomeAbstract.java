/*
 * Abstract Swing welcome panel that paints a background image and a logo behind its children and
 * builds an 800-pixel-wide page from a title row, a device row and an action row supplied by
 * subclasses. The device row centres a large button showing the current device, and setDeviceId
 * keeps that button, the DX button and the deviceId field in step. For a device that is not
 * offline, setDeviceId first runs a one-time web firmware check controlled by a stored option (0
 * skip, 1 ask, 2 automatic). When the check finds a newer numeric release, it fires a
 * NEW_FIRMWARE_FOUND property change and clears the device. jf must be set before getMainPanel,
 * and getMainPanel must run before setDeviceId, because the button factories read actions from jf
 * and setDeviceId writes to buttons built by getDeviceFoundPanel.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.preferences.PrefsBean;
import it.smart.swing.updater.Updater;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;

public abstract class JWelcomeAbstract extends JPanel {
	/**
	 * Property name passed to firePropertyChange; the old value is the device that was checked and
	 * the new value is a DeviceId carrying the latest release.
	 */
	public final String NEW_FIRMWARE_FOUND = "NEW_FIRMWARE_IS_FOUND";
	// Immagine background
	protected static Image backgroundImageLLogo = JUtil.getImage("welcome_datalogic.png");
	/**
	 * Both images are loaded once for the class; paint skips whichever one is null.
	 */
	protected static Image backgroundImage = JUtil.getImage("welcome_background.jpg");

	/**
	 * Supplies the LResAction instances for every button and acts as parent for the dialogs; it
	 * starts null, so a subclass must assign it before building panels.
	 */
	protected JFrameMain jf = null;

	protected DeviceId deviceId;
	public JButton jbDevice;
	public JButton jbConfDx;
	public JPanel mainPanel;
	
	/**
	 * Recreated on each call to getResourceDetectionPanel; searchNewFirmwareOnline reads the
	 * selection after its confirm dialog closes.
	 */
	JRadioButton jrbDisableDetect;
	JRadioButton jrbManualDetect;
	JRadioButton jrbAutoDetect;
	
	public JLabel jlTitle;

	public JWelcomeAbstract() {
		setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
		setOpaque(false);
	}
	
	/**
	 * Draws the background shifted left so that only part of it shows. For example, a width of
	 * 1000 gives x=(1000-800)/2-624=-524, and any width up to 800 gives -624. The logo is pinned
	 * 105 px from the right and 25 px from the bottom, and super.paint runs last so children draw
	 * on top.
	 */
	final public void paint(Graphics g) {
		int x=0;
		int y=0;
		Dimension d= getSize();
		if(backgroundImage!=null) {
			if(d.getWidth()>800) {
				x=(d.width-800)/2;
			}
			x-=624;
			g.drawImage(backgroundImage, x, y, null);
		}
		if(backgroundImageLLogo!=null) {
			x=d.width-105;
			y=d.height-25;
			g.drawImage(backgroundImageLLogo, x, y, null);
		}
		super.paint(g);
	}

	/**
	 * With debugForm the builder draws on a FormDebugPanel, which paints the form's grid.
	 */
	protected DefaultFormBuilder getFormBuilder(FormLayout layout, boolean debugForm){
		DefaultFormBuilder builder;
		if(debugForm){
			builder = new DefaultFormBuilder(layout,new FormDebugPanel());
		}else{
			builder = new DefaultFormBuilder(layout);
		}
		return builder;
	}

	/**
	 * One centred 800 px column; DefaultFormBuilder.append adds a row for each of the three
	 * panels, stacking them top to bottom. The result is also kept in mainPanel.
	 */
	protected JPanel getMainPanel(boolean withHome, String title){
		JPanel titlePanel 		= getTitlePanel(title);
		JPanel devicePanel 		= getDeviceFoundPanel(withHome);
		JPanel actionPanel 		= getActionPanel();

		FormLayout layout = new FormLayout("c:800px", "top:p");
		DefaultFormBuilder builder = getFormBuilder(layout,false);
		builder.append(titlePanel);
		builder.append(devicePanel);
		builder.append(actionPanel);
		JPanel panel = builder.getPanel();
		setLF(panel);

		mainPanel = panel;
		return panel;
	}
	/**
	 * Fixed at 800x600 whatever the content.
	 */
	public java.awt.Dimension getPreferredSize() {
		return new Dimension(800,600);
	}

	protected JPanel getTitlePanel(String title){
		CellConstraints cc = new CellConstraints();

		FormLayout layout = null;
		// When ARes.isHP() is true the title sits in a single centred column; otherwise it goes in
		// the second column, after a 302 px left gap.
		if(ARes.isHP()) {
			layout = new FormLayout("c:p", "bottom:108px");		
		} else {
			layout = new FormLayout("302px,left:495px", "bottom:108px");
		}
		DefaultFormBuilder builder = getFormBuilder(layout,false);


		jlTitle = new JLabel(title);
		setLF(jlTitle);

		jlTitle.setFont(AppPreference.fontTitle);
		jlTitle.setForeground(AppPreference.colorTitle);
		if(ARes.isHP()) {
			builder.add(jlTitle);
		} else {
			builder.add(jlTitle, cc.xy(2, 1));
			
		}

		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;
	}



	protected JButton getJButtonConfigure(){
		// When the action has a key stroke, it is bound in the WHEN_IN_FOCUSED_WINDOW map under
		// the action's Name, so the shortcut fires from anywhere in the window.
		JButton jb = getJButtonV(jf.ACT_CONFIGURE_DEVICE);

		KeyStroke ks  = jf.ACT_CONFIGURE_DEVICE.getKeyStroke();
		if(ks!=null){
			InputMap imap = jb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap amap = jb.getActionMap();
			imap.put(ks, jf.ACT_CONFIGURE_DEVICE.getValue("Name"));
			amap.put(jf.ACT_CONFIGURE_DEVICE.getValue("Name"), jf.ACT_CONFIGURE_DEVICE);
		}

		setLFUp(jb);

		return jb;
	}

	protected JButton getJButtonConfigureDX(){
		return getJButtonV(jf.ACT_CONFIGURE_DEVICE_DX);
	}

	protected JPanel getDeviceFoundPanel(boolean withHome){
		// Columns are home button, gap, device button (at least 240 px), gap and DX button; the
		// first 35 px row is left empty and the buttons sit in row 2.
		FormLayout layout = new FormLayout("150px , 10px, max(240px;pref), 10px, 150px", "35px,top:200px");
		DefaultFormBuilder builder = getFormBuilder(layout,false);
		CellConstraints cc = new CellConstraints();

		jbDevice = getJButtonConfigure();
		// A new listener is added on every call. On a language change it reapplies the selected
		// device so the localized text is rebuilt, and any exception is swallowed. A repeat
		// firmware search is not triggered, because the device's search-on-web flag is already
		// set.
		AppPreference.get().addPropertyChangeListener(AppPreference.LANG_CHANGE, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try{
					setDeviceId( WelcomeDeviceList.get().getDeviceIdSelected());
				}catch(Exception e){}
			}
		});
		// Stays disabled until setDeviceIdNotNull shows a device.
		jbDevice.setEnabled(false);
		JButton	goHome 		= getJButtonV(jf.ACT_GOHOME);
		jbConfDx = getJButtonConfigureDX();
		jbConfDx.setEnabled(false);
		
		JPanel jbb = new JPanel();
		jbb.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 20));
		jbb.add(jbDevice);
		setLF(jbb);

		// goHome and jbConfDx are always created but are placed only when withHome is true.
		if(withHome){
			builder.add(goHome, cc.xy(1, 2));
			builder.add(jbConfDx, cc.xy(5, 2));
		}
		builder.add(jbb, cc.xy(3, 2));

		JPanel panel = builder.getPanel();
		setLF(panel);
		// Applied after setLF on the panel so the "up" foreground colour wins for these buttons.
		setLFUp(jbDevice);
		setLFUp(jbConfDx);
		setLFUp(goHome);
		return panel;
	}

	protected abstract JPanel getActionPanel();

	protected void setLFUp(JComponent component) {
		component.setForeground(AppPreference.colorTextUp);
	}

	/**
	 * Non-opaque so the painted background shows through.
	 */
	protected void setLF(JComponent component) {
		component.setForeground(AppPreference.colorText);
		component.setBackground(AppPreference.colorBackground);
		component.setFont(AppPreference.fontText); 
		component.setOpaque(false);
	}


	// Bottoni color
	protected JButton getJButtonV(LResAction action) {
		// Icon above centred text, with no filled content area; the border is painted only while
		// the mouse hovers.
		final JButton jb = new JButton(action);

		jb.setHorizontalTextPosition(JButton.CENTER);
		jb.setVerticalTextPosition(JButton.BOTTOM);
		setLF(jb);
		jb.setContentAreaFilled(false);
		jb.setBorderPainted(false);
		
		jb.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}
			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		LResAction.setBigImage(jb);
		return jb;
	}

	/**
	 * Same hover border as getJButtonV, but keeps the default text position and content fill.
	 */
	protected JButton getJButtonH(LResAction action){
		final JButton jb = new JButton(action);
		setLF(jb);

		jb.setBorderPainted(false);
		jb.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}
			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		LResAction.setBigImage(jb);
		return jb;
	} 

	public DeviceId getDevice() {
		return deviceId;
	}

	
	/**
	 * The radio matching the stored option starts selected: 0 disable, 1 manual, 2 auto.
	 */
	private JPanel getResourceDetectionPanel(PrefsBean pb) {
		JPanel jpResourceDetection = new JPanel();

		jpResourceDetection.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),},
			new RowSpec[] {
				FormFactory.PREF_ROWSPEC,
				FormFactory.PREF_ROWSPEC,
				FormFactory.PREF_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,}));

		CellConstraints cc = new CellConstraints();
		
		ButtonGroup btnGrp = new ButtonGroup();

		jrbDisableDetect = new JRadioButton(LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_DISABLE"), pb.getResourceSearchOption() == 0);
		btnGrp.add(jrbDisableDetect);
		
		jrbManualDetect = new JRadioButton(LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_MANUAL"), pb.getResourceSearchOption() == 1);
		btnGrp.add(jrbManualDetect);

		jrbAutoDetect = new JRadioButton(LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO"), pb.getResourceSearchOption() == 2);
		btnGrp.add(jrbAutoDetect);
		
		jpResourceDetection.add(jrbDisableDetect, cc.xy(2, 1));
		jpResourceDetection.add(jrbManualDetect,  cc.xy(2, 2));
		jpResourceDetection.add(jrbAutoDetect,    cc.xy(2, 3));
		
		return jpResourceDetection;		
	}
	
	/**
	 * The search runs at most once per DeviceId because setSearchOnWeb(true) is set first; later
	 * calls, a null device, or any option other than 1 or 2 return false without searching.
	 */
	private boolean searchNewFirmwareOnline(DeviceId _deviceId) {
		if(_deviceId==null){
			return false;
		}
		if(!_deviceId.isSearchOnWeb()) {
			_deviceId.setSearchOnWeb(true);
			PrefsBean prefBean = new PrefsBean();
			int iSearchOption = prefBean.getResourceSearchOption();
			
			// User asked to confirm search
			boolean bDoSearch = false;
			if (iSearchOption == 1) {
				// Stops the most recent progress monitor before the modal confirm dialog opens.
				ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
				
				// Ask user
				MessageFormat mf=new MessageFormat(LRes.getString("HTTP_SEARCH_CONFIRM_MSG"));
				Object objArray[]={_deviceId.getName()};
				String errMsg = mf.format(objArray);
				Object[] params = {errMsg, new JLabel("<html><b>Options</b> for next time:</html>"),getResourceDetectionPanel(prefBean)};
				// The dialog shows the formatted message plus the option radios, so the user can
				// change the stored option while answering.
				int iOptVal = JOptionPane.showConfirmDialog(jf, params, LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION);

				// Save prefs
				if (jrbAutoDetect.isSelected()) {
					prefBean.setResourceSearchOption(2);
					
				} else if (jrbManualDetect.isSelected()) {
					prefBean.setResourceSearchOption(1);
				} else {
					prefBean.setResourceSearchOption(0);
				}
				prefBean.save();
				
				bDoSearch = iOptVal == JOptionPane.YES_OPTION;
			
			// Auto-detect
			} else if (iSearchOption == 2) {
				bDoSearch = true;
			}
			
			if (bDoSearch) {
				// Search
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(jf, false, false);
				monitor.setCurrent(LRes.getString("HTTP_SEARCH_WAIT_MSG"));
				try {
					// restituisco true quando trovo un update per il FW:
					Updater u = new Updater();
					String sLatestSwRelease = u.getNewFirmwareFromServer(_deviceId.getModel(), _deviceId.getSwRelease());
					// Release strings that are not numeric count as 0; for example, latest "abc"
					// against current "5" gives 0 <= 5, so no newer firmware.
					int iLatestSwRel = 0;
					try {
						iLatestSwRel = Integer.parseInt(sLatestSwRelease);
					} catch (Exception e) {
						iLatestSwRel = 0;
					}
					int iCurSwRel = 0;
					try {
						iCurSwRel = Integer.parseInt(_deviceId.getSwRelease());
					} catch (Exception e) {
						iCurSwRel = 0;
					}
					
					// When no files are pending and the server release is not newer, manual mode
					// shows a not-found message and the method returns false. When files are
					// pending, they are downloaded and the configuration is reloaded before the
					// release comparison.
					int m = u.fileToUpdate.size();
					if(m==0) {
						// se non ho fw da aggiornare, allora verifico se il fw installato è >= del fw disponibile.
						if (iLatestSwRel <= iCurSwRel) {
							if (iSearchOption == 1) {
								Object[] arguments={_deviceId.getModel()};
								String sNotFoundMsg = java.text.MessageFormat.format(LRes.getString("HTTP_SEARCH_NOT_FOUND"), arguments);
								JOptionPane.showMessageDialog(jf, sNotFoundMsg,
										LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"),
										JOptionPane.INFORMATION_MESSAGE);
							}
							ProgressUtil.stopMonitor(monitor);
							return false;
						}
					} else {
						// se ho fw da aggiornare, allora uso questo metodo per aggiornarli
						u.downloadUpdates(jf);
						ConfigRepository.get().reload();
						ConfigRepository.get().setDeviceIdInfo(_deviceId);
					}
					
					// For example, current "100" and latest "101" fire NEW_FIRMWARE_FOUND with a
					// DeviceId for release "101" and return true.
					if (iLatestSwRel <= iCurSwRel) {
						return false;
					} else {
						// Create new DeviceId & fire property changed event
						DeviceId _newDeviceId = new DeviceId(_deviceId.getModel(), sLatestSwRelease, "");
						firePropertyChange(NEW_FIRMWARE_FOUND, _deviceId, _newDeviceId);
						return true;
					}
					
				} catch (Exception x) {
					// After the error dialog, control reaches the final return false.
					ProgressUtil.stopMonitor(monitor);
					JOptionPane.showMessageDialog(jf, x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					x.printStackTrace();
				} finally{
					// Runs on every exit from the try, so the monitor may be stopped twice.
					ProgressUtil.stopMonitor(monitor);	
				}
			}
		}
		return false;
	}
	
	/**
	 * The last step always mirrors jbDevice's enabled state onto jbConfDx.
	 */
	public void setDeviceId(DeviceId _deviceId) {
		boolean bFwUpdated = false;
		if(_deviceId!=null){
			if(_deviceId.isOffline()){
				deviceId = _deviceId;
				setDeviceIdNotNull();
			} else {
				// Search for new FW version in the online repository
				bFwUpdated = searchNewFirmwareOnline(_deviceId);
				if (!bFwUpdated) {
					deviceId = _deviceId;
					setDeviceIdNotNull();
				} else {
					// With a newer firmware reported, the device is dropped and its button shows
					// the empty state.
					deviceId = null;
					setDeviceIdNull();
				}
			}
		}else{			
			// A null argument resets only the button; the deviceId field keeps its previous value.
			setDeviceIdNull();
		}

		jbConfDx.setEnabled(jbDevice.isEnabled());
	}

	private void setDeviceIdNull(){
		// Two lines of non-breaking spaces stand in for the name and connection lines.
		jbDevice.setText("<html>&nbsp;&nbsp; <br>&nbsp;&nbsp;</html>");
		jbDevice.setToolTipText(null);
		jbDevice.setIcon(JUtil.getIcon("nessun_device.png"));
		jbDevice.setEnabled(false);
	}
	private void setDeviceIdNotNull(){
		// Builds two HTML lines: the name, then "[OFFLINE]" or "[<detected-on label> <port>]".
		String text = "";
		text+=deviceId.getName();
		text+="<br>";
		String connectionLine = deviceId.getConnectionLine();
		if(connectionLine.equals("OFFLINE")){
			text+="["+connectionLine+"]";
		}else{
			text+="["+LRes.getString("DETECTED_ON_LABEL")+" "+deviceId.getPortName()+"]";
		}
		jbDevice.setText("<html>" +text+ "</html>");
		jbDevice.setToolTipText("<html>"+LRes.getString("CLICK_TO_CONFIGURE") + " "+text+"</html>");
		jbDevice.setEnabled(true);
		String image=deviceId.getImage();
		// A blank image name falls back to the same icon used when no device is shown.
		if(StringUtils.isBlank(image)){
			image="nessun_device.png";
		}
		jbDevice.setIcon(JUtil.getIcon(image));
	}
}
