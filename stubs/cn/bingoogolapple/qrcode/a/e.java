/* Stand-in for the QR scanner library's camera view (the camera is a device): it opens no camera, and
 * tells its delegate of a camera error where the device has none. */
package cn.bingoogolapple.qrcode.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class e extends FrameLayout {

    public interface a_2 {
        /**
         * A code was read.
         */
        void a(String result);

        /**
         * The camera could not be opened.
         */
        void i_();
    }

    protected a_2 delegate;
    protected boolean previewing;
    protected boolean spotting;

    public e(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(a_2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Starts the camera.
     */
    public void b() {
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (delegate != null) {
                delegate.i_();
            }
            return;
        }
        previewing = true;
    }

    /**
     * Stops the camera.
     */
    public void c() {
        previewing = false;
        spotting = false;
    }

    /**
     * Starts looking for a code in the frames.
     */
    public void d() {
        spotting = previewing;
    }

    /**
     * Releases the view.
     */
    public void g() {
        c();
        delegate = null;
    }
}
