/*
 * Stand-in for the ZBar Android binding (net.sourceforge.zbar): scans a Y800 image for the enabled
 * symbologies. The decoding is handed on to ZXing (com.google.zxing:core); the stand-in reads QR
 * codes only, the one symbology that the app enables. Symbology 0 sets a value for all of them.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
    private boolean mQrEnabled = true;
    private List<Symbol> mResults = new ArrayList<Symbol>();

    public void setConfig(int symbology, int config, int value) {
        if (config == Config.ENABLE && (symbology == 0 || symbology == Symbol.QRCODE)) {
            mQrEnabled = value != 0;
        }
    }

    /**
     * @return the number of codes found, 0 for none.
     */
    public int scanImage(Image image) {
        List<Symbol> results = new ArrayList<Symbol>();
        if (mQrEnabled) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            try {
                results.add(new Symbol(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
            } catch (ReaderException e) {
                // no code in this frame
            }
        }
        mResults = results;
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(mResults);
    }
}
