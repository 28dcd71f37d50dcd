/*
 * Reads the classpath resource /redis.properties once, during class initialization, into one
 * shared instance that returns raw values by key; if the resource is absent or fails to load, the
 * error is logged and lookups return null.
 */
package com.aldarix.redisclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config {

	/**
	 * Declared before the self-instance, so it is already set when the constructor logs.
	 */
	private static Logger logger = Logger.getLogger(Config.class);
	
	private static final String configFile = "/redis.properties";

	// 自初始化
	private static Config config = new Config();

	/**
	 * setup config file
	 */
	private Properties properties = new Properties();

	private Config() {
		InputStream inStream = this.getClass().getResourceAsStream(configFile);
		if (inStream == null) {
			logger.error("找不到redis.properties文件");
			return;
		}
		try {
			properties.load(inStream);
			inStream.close();
		} catch (IOException e) {
			logger.error("load config.properties error," + configFile, e);
		}
	}

	/**
	 * get config instance.
	 */
	public static Config getInstance() {
		return config;
	}

	/**
	 * get property value.
	 */
	public String getPropertiesValue(String key) {
		return properties.getProperty(key);
	}

}
