/*
 * Returns a new Journal on each call, named directly or by the connection ID's group name.
 */
package tmax.webt.io;

import jeus.util.logging.Journal;

import tmax.webt.util.WebtConnectionID;

public class WebtLogger {
    public static Journal getLogger(String name) {
        return new Journal(name);
    }

    public static Journal getLogger(WebtConnectionID connectionID) {
        return getLogger(connectionID.getGroupName());
    }
}
