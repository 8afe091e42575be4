/* Stand-in for the QR scanner library's ZXing view (not served): the library's camera view, decoding
 * with zxing the preview frames the camera hands it. */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.PlanarYUVLuminanceSource;

public class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text of the QR code in a preview frame's luminance, or null when there is none.
     */
    @Override
    public String processData(byte[] data, int width, int height, boolean isRetry) {
        return QRCodeDecoder.decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
    }
}
