// Stand-in for the QR scanner screen, which needs a camera. In place of a camera frame it reads
// the picture qrcode.png from the app's external files folder, decodes its QR code with ZXing,
// and finishes with RESULT_OK and the text in "qr_scan_result", or RESULT_CANCELED when no code
// is found.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap picture = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), "qrcode.png").getPath());
        setResult(RESULT_CANCELED);
        if (picture != null) {
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("qr_scan_result", text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
