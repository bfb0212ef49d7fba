/*
 * Reads the system property webt.enableFastBackup once, at class load; only "true", in any case,
 * turns it on.
 */
package tmax.webt.util;

public class WebtProperties {
    public static final boolean ENABLE_FAST_BACKUP = Boolean.getBoolean("webt.enableFastBackup");
}
