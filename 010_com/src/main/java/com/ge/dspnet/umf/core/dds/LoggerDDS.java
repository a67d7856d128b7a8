/*
 * Routes DDS log messages to slf4j through the LoggerDevice callback. Error maps to error, warning
 * to warn, and both status levels to info; debug messages are written only when debug is enabled,
 * and other levels are dropped. Each message is trimmed and prefixed with its level name.
 */
package com.ge.dspnet.umf.core.dds;

import com.lornevex.ndds.config.LogLevel;
import com.lornevex.ndds.config.LogMessage;
import com.lornevex.ndds.config.LoggerDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 
 * Maps DDS log messages into slf4j
 */
public class LoggerDDS implements LoggerDevice {
	/**
	 * The category is LoggerDevice's name, not this class's, so logging configuration must target
	 * that name.
	 */
	private static Logger _logger = LoggerFactory.getLogger(LoggerDevice.class);
	/**
	 * The slf4j placeholders take the level name and then the trimmed text.
	 */
	private static String messageFormat = "[{}]: {}";

	@Override
	public void write(LogMessage message) {
		if (LogLevel.NDDS_CONFIG_LOG_LEVEL_ERROR.equals(message.level)) {
			_logger.error(messageFormat,message.level.name(),message.text.trim());
		} else if (LogLevel.NDDS_CONFIG_LOG_LEVEL_WARNING
				.equals(message.level)) {
			_logger.warn(messageFormat,message.level.name(),message.text.trim());
		} else if (LogLevel.NDDS_CONFIG_LOG_LEVEL_STATUS_LOCAL
				.equals(message.level)
				|| LogLevel.NDDS_CONFIG_LOG_LEVEL_STATUS_REMOTE
						.equals(message.level)) {
			_logger.info(messageFormat,message.level.name(),message.text.trim());	
		} else if (LogLevel.NDDS_CONFIG_LOG_LEVEL_DEBUG.equals(message.level)) {
			// The guard skips trimming and formatting when debug output is off.
			if (_logger.isDebugEnabled()) {
				_logger.debug(messageFormat,message.level.name(),message.text.trim());	
			}
		}		
	}

	@Override
	public void close() {
		// Closing releases nothing; it only logs at debug level.
		if (_logger.isDebugEnabled()) {
			_logger.debug("[DDS]: Closing logger");
		}			
	}
}
