/*
 * Immutable pair of a group name and a number that names one connection. Its text form, as
 * "[monitor-3]", is what MessageUtil puts before message texts.
 */
package tmax.webt.util;

public class WebtConnectionID {
    private final String groupName;
    private final int connectionID;

    public WebtConnectionID(String groupName, int connectionID) {
        this.groupName = groupName;
        this.connectionID = connectionID;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getConnectionID() {
        return connectionID;
    }

    public String toString() {
        return "[" + groupName + "-" + connectionID + "]";
    }
}
