/*
 * Builds a 512×512 QR code bitmap of a member id on AsyncTask's thread pool. On the main thread it
 * then shows the bitmap in an ImageView or notifies a listener, and cancels a status-bar
 * notification. A task copies the shared fields when it is created, so a later generate call
 * doesn't change a task that is already running.
 */
package net.caldetra.mea.util.profile;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.MainActivity;

/**
 * Both generate methods overwrite shared fields. A task takes their values when it is started.
 */
public class QRCodeGenerator {

    private ImageView mImage;
    private QrCodeGeneratorListener qrCodeGeneratorListener;
    private String mMemberId;

    /**
     * mImage isn't cleared here, so an ImageView set by an earlier generate(ImageView, ...) call
     * also receives this code.
     */
    public void generate(QrCodeGeneratorListener listener, String userID){
        qrCodeGeneratorListener = listener;
        mMemberId = userID;
        // With no content in the id no task starts, and the listener is never called.
        if(Utils.hasContent(userID)){
            new GenerateQRTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void generate(ImageView image, String userID){
        mImage = image;
        mMemberId = userID;
        if(Utils.hasContent(userID)){
            new GenerateQRTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class GenerateQRTask extends AsyncTask<Object, Object, Bitmap> {
        /**
         * These initializers run in the constructor on the caller's thread, which fixes the values
         * before executeOnExecutor returns.
         */
        private final ImageView mImage = QRCodeGenerator.this.mImage;
        private final QrCodeGeneratorListener qrCodeGeneratorListener = QRCodeGenerator.this.qrCodeGeneratorListener;
        private final String mMemberId = QRCodeGenerator.this.mMemberId;

        @Override
        protected Bitmap doInBackground(Object... params) {
            Map<EncodeHintType, Object> hintMap = new HashMap<>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Q is the QR standard's level that can recover roughly a quarter of damaged
            // codewords.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            // The quiet zone is one module wide instead of the usual four, so the code fills more
            // of the bitmap.
            hintMap.put(EncodeHintType.MARGIN, 1);


            // generate a 512x512 QR code
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode(mMemberId, BarcodeFormat.QR_CODE, 512, 512, hintMap);

                // black for set modules, white otherwise
                int[] pixels = new int[512 * 512];
                for (int y = 0; y < 512; y++) {
                    for (int x = 0; x < 512; x++) {
                        if (matrix.get(x, y)) {
                            // The alpha byte is zero, but RGB_565 keeps no alpha, so these pixels
                            // come out opaque black.
                            pixels[y * 512 + x] = 0x00000000;
                        } else {
                            pixels[y * 512 + x] = 0xffffffff;
                        }
                    }
                }
                // The offset is 0 and the stride is 512, so each row of 512 pixels is read
                // straight from the array.
                return Bitmap.createBitmap(pixels, 0, 512, 512, 512, Bitmap.Config.RGB_565);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // A null result leaves the ImageView untouched, but the listener below is still
            // notified.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if(mImage != null && bitmap != null) mImage.setImageBitmap(bitmap);
            if(qrCodeGeneratorListener != null) qrCodeGeneratorListener.onQrCodeGenerated();
            final MainActivity mainActivity = (MainActivity) Controller.getInstance().getCurrentActivity();
            if (mainActivity == null) return;
            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification whose id is R.id.statusBarSpinner; the cancel is skipped
            // when there is no current activity.
            notificationManager.cancel(R.id.statusBarSpinner);
        }
    }

    public interface QrCodeGeneratorListener{
        void onQrCodeGenerated();
    }
}
