package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's nl.zenvaro.util library, which can't be had: the settings read once
 * from configuration.properties on the classpath.
 */
public class ConfigurationProperties {

	/**
	 * The only instance, loaded on first use
	 */
	private static ConfigurationProperties iInstance;

	/**
	 * The settings
	 */
	private Properties iProperties = new Properties();

	/**
	 * Load configuration.properties; without that file every setting is null
	 */
	private ConfigurationProperties() {
		try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
			if (lIn != null) {
				iProperties.load(lIn);
			}
		} catch (IOException e) {
			throw new IllegalStateException("configuration.properties can't be read", e);
		}
	}

	/**
	 * @return the settings, loaded once
	 */
	public static synchronized ConfigurationProperties get() {
		if (iInstance == null) {
			iInstance = new ConfigurationProperties();
		}
		return iInstance;
	}

	/**
	 * @param pKey the name of the setting
	 * @return its value, or null when it is not set
	 */
	public String get(String pKey) {
		return iProperties.getProperty(pKey);
	}
}
