/*
 * A full-screen camera scanner that returns the first QR code it decodes to the activity that
 * started it. The camera runs between onStart and onStop, and the view is released in onDestroy. A
 * successful scan puts the text under "scanResult", copies the caller's "signboard" extra to
 * "CTag", and closes the screen. The scan box hint gains a darkness warning while the scene is
 * dark and loses it when light returns.
 */
package com.dalroro.smarthome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.dalroro.smarthome.R;

public class QRcodeActivity extends Activity implements QRCodeView.Delegate {
    private static final String TAG = "MainActivity";
    private QRCodeView qrCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        this.qrCodeView = findViewById(R.id.qr_code_view);
        findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRcodeActivity.this.finish();
            }
        });
        this.qrCodeView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.qrCodeView.startCamera();
        this.qrCodeView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        this.qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.qrCodeView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);
        setTitle("扫描结果为：" + result);
        Intent data = new Intent();
        data.putExtra("scanResult", result);
        data.putExtra("CTag", getIntent().getStringExtra("signboard"));
        System.out.println(result);
        // The result code is always RESULT_CANCELED, so callers must read the extras rather than
        // check for RESULT_OK.
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        String tipText = this.qrCodeView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            // The contains check keeps repeated dark events from appending the warning more than
            // once.
            if (!tipText.contains(ambientBrightnessTip)) {
                this.qrCodeView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
            return;
        }
        if (tipText.contains(ambientBrightnessTip)) {
            // Cuts the text at the start of the warning, so "hint" plus the warning becomes "hint"
            // again.
            this.qrCodeView.getScanBoxView().setTipText(tipText.substring(0, tipText.indexOf(ambientBrightnessTip)));
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }
}
