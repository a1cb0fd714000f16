package oracle.goldengate.handler.jdbc.util;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Utility class for logging errors and exceptions.
 */
public class LoggerUtil {

  /**
   * @param logger
   *            logger to log with
   * @param contextString
   *            string describing the exception context
   * @param exception
   *            the exception that was thrown
   */
  public static void logSQLException(Logger logger, String contextString, SQLException exception) {
    /* Log first (and probably only) exception. */
    logger.error(contextString, exception);

    /* Handle and log any other exceptions contained within this exception. */
    while ((exception = exception.getNextException()) != null) {
      // The chain is walked through getNextException, not getCause, because drivers attach batch
      // and multi-error details there.
      logger.error("SQLException:", exception);
    }
  }

  /**
   * @param logger
   *            logger to log with
   * @param contextString
   *            string describing the exception context
   * @param exception
   *            the exception that was thrown
   */
  public static void logException(Logger logger, String contextString, Exception exception) {
    /* Log the exception */
    logger.error(contextString, exception);

    /* Get the stack trace information. */
    StackTraceElement[] stack = exception.getStackTrace();

    /* Loop around the stack elements. */
    for (StackTraceElement el : stack) {
      /* Show its details. */
      logger.error(el.toString());
    }
  }
}
