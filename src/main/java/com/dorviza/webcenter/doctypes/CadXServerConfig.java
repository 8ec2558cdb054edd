package com.dorviza.webcenter.doctypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CadXServerConfig {

	private static final CadXServerConfig INSTANCE = new CadXServerConfig();
	private String PROPERTYFILE="cadxserver.properties";
	private String DEFAULTHOST="127.0.0.1";
	private String DEFAULTPORT="2052";
	private String DEFAULTOBJECT="CadXServer";
	/**
	 * Null means loading failed and every getter returns its default; when loading succeeded, a
	 * missing key still falls back to the default.
	 */
	private Properties _properties=null;

	public CadXServerConfig() {
		// get the properties file; on failure the defaults are used
		try {
			loadProperties(PROPERTYFILE);
		} catch (Exception ex) {
		}
	}


	/**
	 * Returns the shared configuration instance.
     */
	public static CadXServerConfig getInstance() {
		return INSTANCE;
	}

	public String getHost() {
		if (null != _properties) {
			return _properties.getProperty("rmiHost", DEFAULTHOST);
		} else {
			return DEFAULTHOST;
		}
	}


	public String getPort() {
		if (null != _properties) {
			return _properties.getProperty("rmiPort", DEFAULTPORT);
		} else {
			return DEFAULTPORT;
		}
	}


	public String getObjectName() {
		if (null != _properties) {
			return _properties.getProperty("rmiObjectName", DEFAULTOBJECT);
		} else {
			return DEFAULTOBJECT;
		}
	}

	protected void loadProperties(String propFile) throws Exception {
		// If the file is absent, getSystemResourceAsStream returns null, so load throws
		// NullPointerException. That failure is then reported as a read error, not as a missing
		// file.
		try (InputStream in = ClassLoader.getSystemResourceAsStream(propFile)) {
			_properties=new Properties();
			_properties.load(in);
		}
		catch (IOException ee) {
			_properties=null;
			throw new Exception("Failed to find properties file");
		}
		catch (Exception e) {
			_properties=null;
			throw new Exception("Error reading properties files");
		}

	}


}
