// Stand-in for the maker's logging library, which cannot be had: hands on to java.util.logging.
package com.lorvevik.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LorvevikLogFactory {

    public static ILorvevikLogger getLogger(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new ILorvevikLogger() {
            public void debug(String message) {
                logger.fine(message);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable cause) {
                logger.log(Level.WARNING, message, cause);
            }

            public void error(String message) {
                logger.severe(message);
            }
        };
    }
}
