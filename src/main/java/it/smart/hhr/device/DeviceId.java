package it.smart.hhr.device;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ARes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Identity of a detected device (model, software release, connection line), built from the
 * identification reply; shown in the device lists.
 */
public class DeviceId {

	private String name;
	private String model;
	private String swRelease;
	private String connectionLine;
	private boolean searchOnWeb;
	private Collection<DeviceId> deviceIdSiblings = new ArrayList<DeviceId>();

	/** Parses the reply of Connection.readIdentification. */
	public DeviceId(String identification) {
		this(identification, null);
	}

	/**
	 * The reply of Connection.readIdentification, "&lt;model&gt; &lt;release&gt; ...", got on a
	 * connection line: the name (and model) is the text before the first space, the release the
	 * word after it.
	 */
	public DeviceId(String identification, String connectionLine) {
		String[] words = identification.trim().split("\\s+");
		this.name = words[0];
		this.model = words[0];
		this.swRelease = words.length > 1 ? words[1] : "";
		this.connectionLine = connectionLine;
	}

	public DeviceId(String model, String swRelease, String connectionLine) {
		this.name = model;
		this.model = model;
		this.swRelease = swRelease;
		this.connectionLine = connectionLine;
	}

	public boolean isSearchOnWeb() {
		return searchOnWeb;
	}

	public void setSearchOnWeb(boolean searchOnWeb) {
		this.searchOnWeb = searchOnWeb;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getSwRelease() {
		return swRelease;
	}

	public String getConnectionLine() {
		return connectionLine;
	}

	public boolean isOffline() {
		return "OFFLINE".equals(connectionLine);
	}

	/** The serial port of an RS232 line, "ip:port" of an Ethernet line, else the line. */
	public String getPortName() {
		if (connectionLine.startsWith("RS232"))
			return ConnectionLine.getPortName(connectionLine);
		return connectionLine.substring(connectionLine.indexOf(':') + 1);
	}

	/** Image file name for the device (setting image_&lt;model&gt;); blank means none. */
	public String getImage() {
		return ARes.getString("image_" + model, "");
	}

	/** The other devices found with this one. */
	public Collection<DeviceId> getDeviceIdSiblings() {
		return deviceIdSiblings;
	}

	/** The same device: same model, release and connection line. */
	public boolean equals(Object o) {
		if (!(o instanceof DeviceId))
			return false;
		DeviceId d = (DeviceId) o;
		return String.valueOf(model).equals(String.valueOf(d.model)) && String.valueOf(swRelease).equals(String.valueOf(d.swRelease))
				&& String.valueOf(connectionLine).equals(String.valueOf(d.connectionLine));
	}

	public int hashCode() {
		return (model + " " + swRelease + " " + connectionLine).hashCode();
	}

	public String toString() {
		return name + " " + swRelease + " [" + connectionLine + "]";
	}
}
