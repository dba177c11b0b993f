/*
 * Single shared Properties store that is filled from and saved to one fixed properties file. Reads
 * come only from memory, so readFromFile must run first or every read returns its default. Each
 * writeString updates memory and then rewrites the whole file. File errors are logged and
 * swallowed, leaving the in-memory values as they were.
 */
package pelnerix.uvp.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Deze service leest en schrijft de configuratie parameters van UVP
 * in uvp4j.properties.
 * 
 */
public class ConfigService {
	
	private static ConfigService instance;
	private final Properties properties = new Properties();
	private static final Logger LOG = Logger.getLogger(ConfigService.class);
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final String FILENAME = "./bin/conf/uvp4j.properties";

	public static ConfigService getinstance() {
		if (instance != null)
			return instance;
		instance = new ConfigService();
		return instance;
	}

	/**
	 * A key that is absent returns defaultValue.
	 */
	public String readString(String key, String defaultValue) {
		String res = defaultValue;
		try {
			res = properties.getProperty(key);
			if ( res == null)
				res = defaultValue;
		} catch (NumberFormatException e) {
			res = defaultValue;
		}
		return res;
	}

	public void writeString(String key, String value) {
		properties.setProperty(key, value);
		writeToFile();
	}

	/**
	 * An absent key yields null, which parseInt rejects with NumberFormatException, so both
	 * missing and non-numeric values such as "abc" return defaultValue.
	 */
	public int readInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(properties.getProperty(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * load merges into existing entries, overwriting equal keys; a missing file is logged and
	 * changes nothing.
	 */
	public void readFromFile() {

		File configfile = new File(FILENAME);
		LOG.debug("Laden van instellingen vanuit " + configfile);
		try (FileInputStream in = new FileInputStream(configfile)) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			LOG.error("", e);
			return;
		} catch (IOException e) {
			LOG.error("", e);
			return;
		}
		LOG.debug("Instellingen succesvol geladen");
	}

	/**
	 * Replaces the file with all current entries, under an empty comment header.
	 */
	public void writeToFile() {

		File configfile = new File(FILENAME);
		LOG.debug("Bewaren van instellingen vanuit " + configfile);
		try {
			FileOutputStream out = new FileOutputStream(configfile);
			properties.store(out, "");
			out.close();
		} catch (FileNotFoundException e) {
			LOG.error("", e);
			return;
		} catch (IOException e) {
			LOG.error("", e);
			return;
		}
		LOG.debug("Instellingen succesvol opgeslagen");
	}
}
