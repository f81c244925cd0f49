// Stand-in for the maker's logging library, which cannot be had: hands on to LorvevikLogFactory.
package com.lorvevik.util;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.log.LorvevikLogFactory;

public class Dbg {

    public static ILorvevikLogger getLogger(Class<?> clazz) {
        return LorvevikLogFactory.getLogger(clazz);
    }
}
