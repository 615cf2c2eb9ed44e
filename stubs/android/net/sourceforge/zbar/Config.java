/*
 * Stand-in for the ZBar Android binding (net.sourceforge.zbar), a native library that Maven Central
 * does not serve. The settings that ImageScanner.setConfig takes.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
