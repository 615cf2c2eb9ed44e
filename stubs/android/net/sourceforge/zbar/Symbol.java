/*
 * Stand-in for the ZBar Android binding (net.sourceforge.zbar): a decoded code.
 */
package net.sourceforge.zbar;

public class Symbol {
    public static final int QRCODE = 64;

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
