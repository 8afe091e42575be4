/* Stand-in for the QR scanner library's ZXing view (the camera is a device): decodes, with zxing, the
 * frames it is given. */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.a.e;

public class ZXingView extends e {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A camera frame; while spotting, the first code found goes to the delegate and spotting stops.
     */
    public void onPreviewFrame(Bitmap frame) {
        if (spotting && delegate != null) {
            String result = QRCodeDecoder.syncDecodeQRCode(frame);
            if (result != null) {
                spotting = false;
                delegate.a(result);
            }
        }
    }
}
