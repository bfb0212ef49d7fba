/*
 * Marker interface that declares no members.
 */
package tmax.webt.io;

public interface Webt {
}
