// Stand-in for the QR scanner view library, which no reachable registry serves: see README.
// The camera is the device's; each preview frame is decoded with ZXing.
package cn.bingoogolapple.qrcode.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeView extends FrameLayout implements Camera.PreviewCallback {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    // mean luminance of a frame below which the scene is dark
    private static final int DARK_LUMINANCE = 60;

    private final ScanBoxView scanBoxView;
    private Delegate delegate;
    private Camera camera;
    private boolean dark;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scanBoxView = new ScanBoxView(context);
        addView(scanBoxView);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no camera permission");
            }
            camera = Camera.open();
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
            delegate.onScanQRCodeOpenCameraError();
        }
    }

    public void startSpotAndShowRect() {
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void onDestroy() {
        stopCamera();
    }

    /**
     * Decodes each frame synchronously on the calling thread and reports the result before
     * returning. The library itself decodes preview data in a background task.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        int pixels = size.width * size.height;
        long luminance = 0;
        for (int i = 0; i < pixels; i++) {
            luminance += data[i] & 0xff;
        }
        boolean isDark = luminance / pixels < DARK_LUMINANCE;
        if (isDark != dark) {
            dark = isDark;
            delegate.onCameraAmbientBrightnessChanged(isDark);
        }
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            frameCamera.setPreviewCallback(null);
            delegate.onScanQRCodeSuccess(text);
        } catch (ReaderException e) {
            // no QR code in this frame
        }
    }
}
