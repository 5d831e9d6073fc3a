package it.smart.hhr.device;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;

import java.util.List;

/**
 * The selected device: its connection and its configuration, and writing parameters to it.
 */
public class DeviceManager {

	private Connection connection;
	private Configuration conf;

	public Connection getConnection() {
		return connection;
	}

	public Configuration getConf() {
		return conf;
	}

	/** Writes the given parameters to the device. */
	public void writeParameterList(List<Parameter> parameters) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void writeAllParam() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
