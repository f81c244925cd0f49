// Stand-in for the maker's logging library, which cannot be had: only the members this project calls.
package com.lorvevik.log;

public interface ILorvevikLogger {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable cause);

    void error(String message);
}
