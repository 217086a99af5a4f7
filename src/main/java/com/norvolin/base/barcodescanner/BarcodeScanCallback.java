/*
 * Turns camera decoder results into calls on a BarcodeResultListener. A result's text is passed on
 * only when it is non-null and its format, if the format is known, is one of
 * SUPPORTED_BARCODE_FORMATS; rejected formats are logged and dropped.
 */
package com.norvolin.base.barcodescanner;

import android.util.Log;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

public class BarcodeScanCallback implements BarcodeCallback {

    private BarcodeScanContract.BarcodeResultListener listener;

    BarcodeScanCallback(BarcodeScanContract.BarcodeResultListener listener) {
        this.listener = listener;
    }

    private boolean isValidCode(BarcodeResult result) {
        boolean isValid = result.getText() != null;

        String format = result.getBarcodeFormat() != null ? result.getBarcodeFormat().toString() : null;
        // matches() requires the whole format name to match the alternation, so "CODE_128" passes
        // and "QR_CODE" fails. A null format skips this check and is accepted.
        if (format != null && !format.matches(BarcodeScanContract.SUPPORTED_BARCODE_FORMATS)) {
            Log.e("barcodeResult():", "Unsupported format:" + result.getBarcodeFormat() + " for data:" + result
                    .getText());
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if (isValidCode(result)) {
            listener.onBarcodeScanResult(result.getText());
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        // Do nothing.
    }
}
