package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's nl.zenvaro.util library, which can't be had: creates log4j loggers.
 */
public class Log4jUtil {

	/**
	 * Create the logger named after the calling class
	 * 
	 * @return the log4j logger of the caller
	 */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
