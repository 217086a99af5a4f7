/*
 * Runs the barcode scan screen under Robolectric and checks what it shows and returns: the code
 * list, the subtitle count, vibration, the finish result and camera state. Each test starts the
 * activity with camera scanning on and a chosen continuous flag. It then feeds codes through the
 * keyboard dialog, or by posting a decoded result to the camera view's handler. Media playback and
 * the scanner singleton are reset before each test.
 */
package com.norvolin.base.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norvolin.base.R;
import com.norvolin.base.emdk.EMDKWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

    /** The host's part: the beep's sound file plays (Robolectric's media player knows no sources). */
    public static void playSounds() {
        // Gives every media source an empty description, so the beep's player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Before
    public void setUp() {
        playSounds();
        // Clears the scanner wrapper singleton left by an earlier test.
        ReflectionHelpers.setStaticField(EMDKWrapper.class, "INSTANCE", null);
    }

    /**
     * With continuous false the activity ends after the first code; with true it keeps collecting
     * until send.
     */
    private static BarcodeScanActivity start(boolean continuous) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class)
                .putExtra(BarcodeScanContract.PARAM_CAMERA_SCAN, true)
                .putExtra(BarcodeScanContract.PARAM_CONTINUOUS_SCAN, continuous);
        return Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup().get();
    }

    /** Types a code in the keyboard dialog and accepts it. */
    public static void typeCode(Activity activity, String code) {
        // Opens the dialog and runs the looper so it shows. Accept is checked as disabled while
        // the field is empty and enabled once a code is typed, and the final idle lets the
        // accepted code reach the list.
        activity.findViewById(R.id.action_keyboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(accept.isEnabled());
        ((EditText) dialog.getCurrentFocus()).setText(code);
        assertTrue(accept.isEnabled());
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(BarcodeScanActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.scanner_codes);
        // Measures and lays out the list by hand at 320 by 400 so its rows exist; position is a
        // child index, so it matches the list position only while every row fits.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return ((TextView) list.getChildAt(position).findViewById(R.id.code_title)).getText().toString();
    }

    @Test
    public void keyboardCodesJoinTheListOnceNewestFirstDeleteUndoesAndSendReturnsThem() {
        BarcodeScanActivity activity = start(true);

        // Spaces around a code are trimmed and a repeated code is added only once, so two codes
        // remain, newest first.
        typeCode(activity, " 6410405082657 ");
        typeCode(activity, "12345");
        typeCode(activity, "12345");

        assertEquals("12345", row(activity, 0));
        assertEquals("6410405082657", row(activity, 1));
        assertEquals("Codes read: 2", activity.getSupportActionBar().getSubtitle());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A read code makes the vibrator run for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        ((RecyclerView) activity.findViewById(R.id.scanner_codes)).getChildAt(0).findViewById(R.id.code_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Codes read: 1", activity.getSupportActionBar().getSubtitle());
        assertEquals("6410405082657", row(activity, 0));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12345", row(activity, 0));

        // Send finishes the activity with RESULT_OK and returns the codes in list order.
        activity.findViewById(R.id.action_send).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("12345", "6410405082657"), shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(BarcodeScanContract.RESULT_BARCODE_ARRAY_LIST));
    }

    @Test
    public void singleModeReturnsTheFirstCameraCodeAtOnce() throws Exception {
        BarcodeScanActivity activity = start(false);
        // The inner view holds the handler that receives decoded results.
        BarcodeView barcodeView = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner_view)).getBarcodeView();
        // Plays the camera's decoder thread: a decoded result goes to the view's result handler.
        Message.obtain((Handler) ReflectionHelpers.getField(barcodeView, "resultHandler"), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("6410405082657", null, null, BarcodeFormat.EAN_13), null)).sendToTarget();
        // Idling delivers the message; in single mode the first code finishes the activity at
        // once, with a one-element list.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("6410405082657"), shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(BarcodeScanContract.RESULT_BARCODE_ARRAY_LIST));
    }

    @Test
    public void keyboardEntryLeavesAPausedCameraPaused() {
        // The host's part: the device has a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BarcodeScanActivity activity = start(true);
        BarcodeView barcodeView = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner_view)).getBarcodeView();
        // Pausing closes the camera and shows the overlay. Typing a code keeps it that way, and
        // only the next pause tap, which resumes, opens the camera again.
        activity.findViewById(R.id.action_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        typeCode(activity, "12345");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcode_pause_overlay).getVisibility());
        assertNull(barcodeView.getCameraInstance());
        activity.findViewById(R.id.action_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(barcodeView.getCameraInstance());
    }
}
