// Stand-in for the peer platform's settings (com.outhink.spin.api.common.TDProperties): defaults from
// spin.properties on the classpath (stubs/resources), user values in <user.data>/user.properties.
package com.outhink.spin.api.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

public class TDProperties {
	private static TDProperties instance;

	private Properties defaults = new Properties();

	private Properties user = new Properties(defaults);

	private File userFile = new File(userDataDir(), "user.properties");

	public static synchronized TDProperties getInstance() {
		if (instance == null)
			instance = new TDProperties();
		return instance;
	}

	/** The directory of system property user.data, default ~/.spin. */
	static File userDataDir() {
		return new File(System.getProperty("user.data", System.getProperty("user.home") + File.separator + ".spin"));
	}

	private TDProperties() {
		try {
			InputStream in = TDProperties.class.getResourceAsStream("/spin.properties");
			defaults.load(in);
			in.close();
			if (userFile.exists()) {
				in = new FileInputStream(userFile);
				user.load(in);
				in.close();
			}
		} catch (Exception e) {
			Log.err("TDProperties:load", e);
		}
	}

	public String getProperty(String key) {
		return user.getProperty(key);
	}

	public int getIntProperty(String key) {
		String value = getProperty(key);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	public boolean getBooleanProperty(String key) {
		return Boolean.valueOf(getProperty(key)).booleanValue();
	}

	public boolean propertyExists(String key) {
		return getProperty(key) != null;
	}

	/** The host[:port] held by the key. */
	public String getLocationProperty(String key) {
		return getProperty(key);
	}

	public synchronized void updateUserProperty(String key, String value) {
		user.setProperty(key, value);
		try {
			userFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(userFile);
			user.store(out, "user settings");
			out.close();
		} catch (Exception e) {
			Log.err("TDProperties:updateUserProperty", e);
		}
	}

	/** Every key, the user's values over the defaults. */
	public Properties getProperties() {
		Properties all = new Properties();
		for (Iterator i = user.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			all.setProperty(key, user.getProperty(key));
		}
		return all;
	}
}
