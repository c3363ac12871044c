package com.hp.jcore.util;

import java.util.Properties;

/**
 * Stand-in for the host's PropertyDB: a driver's private data, which the configuration manager
 * loads from a properties file. A key of a section is stored as "section.key".
 */
public class PropertyDB extends Properties {

	public boolean getBoolean(String section, String key, boolean defaultValue) {
		String value = getProperty(section == null ? key : section + "." + key);
		return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
