package welroren.secsignerext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log, written through java.util.logging under the name "welroren".
 */
public class Log {
	private static final Logger LOGGER = Logger.getLogger("welroren");

	/**
	 * trace maps to FINER and debug to FINE, so both stay hidden under the default INFO level
	 * unless the logger level is lowered.
	 */
	public static void trace(String message) {
		LOGGER.finer(message);
	}

	public static void debug(String message) {
		LOGGER.fine(message);
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void warn(String message) {
		LOGGER.warning(message);
	}

	public static void error(String message) {
		LOGGER.severe(message);
	}

	/**
	 * Logs an exception with its stack trace.
	 */
	public static void exception(Throwable throwable) {
		// String.valueOf gives the throwable's class name and message; passing the throwable adds
		// the stack trace.
		LOGGER.log(Level.SEVERE, String.valueOf(throwable), throwable);
	}
}
