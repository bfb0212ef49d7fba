/*
 * Holds one public, mutable user id and nothing else.
 */
package tmax.webt.te;

public class TEDialogue {
    public int userId;
}
