/*
 * Tests the presenter's rules on their own, against a view that only records which of its methods
 * were called.
 */
package com.norvolin.base.barcodescanner;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanPresenterTest {

    /** The view's calls, by name (with the arguments of confirmRemove). */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each view call is logged by name and answered with null, so the tests see the presenter only
     * through the order of these calls.
     */
    private final BarcodeScanPresenter presenter = new BarcodeScanPresenter((BarcodeScanContract.View) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { BarcodeScanContract.View.class }, (proxy, method, args) -> {
                calls.add(method.getName().equals("confirmRemove") ? "confirmRemove " + Arrays.toString(args) : method.getName());
                return null;
            }));

    @Test
    public void codeIsAddedOnceAndOnlyInASupportedCameraFormat() {
        BarcodeScanCallback camera = new BarcodeScanCallback(presenter);
        // The QR code is rejected as an unsupported camera format. The CODE_39 code is added, and
        // the same code from the EMDK scanner and the scan result is ignored, giving one insert.
        camera.barcodeResult(new BarcodeResult(new Result("https://x", null, null, BarcodeFormat.QR_CODE), null));
        camera.barcodeResult(new BarcodeResult(new Result("A-1", null, null, BarcodeFormat.CODE_39), null));
        presenter.onEMDKScannerResponse("A-1");
        presenter.onBarcodeScanResult("A-1");

        assertEquals(Arrays.asList("A-1"), presenter.getItems());
        assertEquals(Arrays.asList("notifyItemInserted", "itemAdded"), calls);
    }

    @Test
    public void pauseDisablesFlashAndResumeRestoresItsState() {
        // Trace: flash on gives flashOn; pause gives pauseScanning and disableFlash; resume gives
        // resumeScanning, enableFlash and flashOn, restoring the on state. After flash off, the
        // same pause and resume end with flashOff.
        presenter.onFlashButtonClicked();
        presenter.onPauseButtonClicked();
        presenter.onPauseButtonClicked();
        presenter.onFlashButtonClicked();
        presenter.onPauseButtonClicked();
        presenter.onPauseButtonClicked();

        assertEquals(Arrays.asList("flashOn", "pauseScanning", "disableFlash", "resumeScanning", "enableFlash", "flashOn",
                "flashOff", "pauseScanning", "disableFlash", "resumeScanning", "enableFlash", "flashOff"), calls);
    }
}
