package it.smart.hhr.device;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The selected device: its connection and its configuration (the parameters of its model from the
 * repository), read with "$c&lt;code&gt;" and written with "$C&lt;code&gt;&lt;value&gt;" then saved with
 * "$As". An offline device has no connection: it shows the defaults and writes nothing.
 */
public class DeviceManager {

	static Category log = Category.getInstance(DeviceManager.class);

	private Connection connection;
	private Configuration conf;

	public DeviceManager(DeviceId deviceId) throws Exception {
		conf = ConfigRepository.get().getConfiguration(deviceId);
		if (!deviceId.isOffline())
			connection = Connection.get(deviceId.getConnectionLine());
	}

	public Connection getConnection() {
		return connection;
	}

	public Configuration getConf() {
		return conf;
	}

	/** Reads every parameter's value from the device; one it does not know keeps its default, unchanged. */
	public void readAllParam() throws Exception {
		if (connection == null)
			return;
		for (Parameter p : conf.getParameters()) {
			String reply = connection.sendReceive("$c" + p.getCode());
			if (reply != null && reply.startsWith("$>"))
				p.setDeviceValue(reply.substring(2));
			else {
				log.warn("$c" + p.getCode() + ": " + reply);
				p.setDeviceValue(p.getActualValue());
			}
		}
	}

	/** Writes the given parameters to the device and saves them there. */
	public void writeParameterList(List<Parameter> parameters) throws Exception {
		if (connection == null)
			return;
		for (Parameter p : parameters) {
			String reply = connection.sendReceive("$C" + p.getCode() + p.getActualValue());
			if (reply == null || !reply.startsWith("$>"))
				throw new Exception("$C" + p.getCode() + p.getActualValue() + ": " + reply);
			p.setDeviceValue(p.getActualValue());
		}
		connection.sendReceive("$As");
	}

	/** Writes every parameter whose value was changed since it was read or written. */
	public void writeAllParam() throws Exception {
		List<Parameter> changed = new ArrayList<Parameter>();
		for (Parameter p : conf.getParameters())
			if (p.isChanged())
				changed.add(p);
		writeParameterList(changed);
	}
}
