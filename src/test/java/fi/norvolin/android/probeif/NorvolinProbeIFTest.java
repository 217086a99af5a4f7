/*
 * Runs the real NorvolinProbeIF service and its ETI and CSP workers under Robolectric, with the
 * test playing the probe over piped socket streams. The test reads each request a worker writes,
 * answers with hand-built frames and records every listener call as text in events. waitFor and
 * read poll while idling the main looper, which is where the service's messages reach the manager
 * and the recording listener. ETI frames are 128 bytes, little-endian, with a CRC-16 in the last
 * two bytes, while CSP frames are big-endian and their bytes add up to 0 modulo 256. Teardown
 * stops the provider, destroys the service and closes both pipes.
 */
package fi.norvolin.android.probeif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Looper;

import com.norvolin.base.devices.BTProvider;
import com.norvolin.base.devices.BTProviderManager;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * BTProviderManager with the ProbeIf provider, which binds NorvolinProbeIF; the test plays the
 * probe at the other end of the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class NorvolinProbeIFTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final int SID_SN = 1, SID_TEMP1 = 4, SID_CAL1 = 1 << 11;
    private static final String TEMPERATURE = "onTemperatureMeasurementReceived";

    /** Every call the manager makes on its data and connection listeners, as "name[args]". */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private ServiceController<NorvolinProbeIF> service;
    private PipedOutputStream toWorker;
    private PipedInputStream fromWorker;
    private BTProviderManager manager;

    interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice probe = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(probe).setName("Probe");
        shadowOf(adapter).setBondedDevices(Collections.singleton(probe));
        // The host's part: the bound service, and the socket the shadow device hands out.
        service = Robolectric.buildService(NorvolinProbeIF.class).create();
        // Binding NorvolinProbeIF now yields this service's binder, so the provider works with the
        // same service instance whose fields the calibration test reads.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NorvolinProbeIF.class), service.get().onBind(null));
        BluetoothSocket socket = probe.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        // Bytes written to toWorker are what the worker reads from the socket; what it writes is
        // read back from fromWorker.
        toWorker = shadowSocket.getInputStreamFeeder();
        fromWorker = shadowSocket.getOutputStreamSink();

        ReflectionHelpers.setStaticField(BTProviderManager.class, "mInstance", null);
        manager = BTProviderManager.getInstance(app);
        // Each call is recorded as the method name plus Arrays.toString of its arguments, such as
        // onProbeStatusChanged[2], or as the bare name when there are none.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BTProviderManager.DataListener.class, BTProviderManager.ConnectionListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        manager.registerDataListener((BTProviderManager.DataListener) listener);
        manager.addConnectionListener((BTProviderManager.ConnectionListener) listener);
        events.clear(); // the replay of the initial status
        manager.setProvider(BTProvider.PROVIDER_PROBEIF, app);
    }

    @After
    public void tearDown() throws Exception {
        manager.stopProvider();
        // What Android does once the client unbinds: the service stops its worker.
        service.destroy();
        // Closed pipes make a worker still on the socket get an IOException on write or end of
        // stream on read.
        fromWorker.close();
        toWorker.close();
    }

    @Test
    public void etiProbeTemperatureReachesDataListener() throws Exception {
        manager.startProvider(NorvolinConstants.PT_ETILTD_BT, manager.getDeviceFullName("Probe", MAC));

        // The worker opens with a 128-byte request: first byte 1, and the CRC of bytes 0-125
        // little-endian in the last two bytes. The & 0xFFFF makes the signed short match crc's
        // unsigned result.
        byte[] request = read(128);
        assertEquals(1, request[0]);
        assertEquals(crc(request), ByteBuffer.wrap(request, 126, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF);
        toWorker.write(eti(1, SID_SN | SID_CAL1 | SID_TEMP1, 32_150_000L));
        waitFor(() -> events.contains(TEMPERATURE + "[21.5, -300.0]"));
        // Serial number and calibration date are known now: the next frame reports the probe connected.
        toWorker.write(eti(1, SID_TEMP1, 32_200_000L));
        waitFor(() -> events.contains(TEMPERATURE + "[22.0, -300.0]"));

        // The list is compared whole, so any extra, missing or reordered listener call fails.
        assertEquals(Arrays.asList("onProbeTypeChanged[3]",
                "onProbeStatusChanged[2]", "onDeviceConnecting",
                "onProbeStatusChanged[3]", "onDeviceConnecting",
                "onDeviceConnected", TEMPERATURE + "[21.5, -300.0]",
                "onProbeStatusChanged[0]", "onDeviceConnected", TEMPERATURE + "[22.0, -300.0]"), events);
    }

    @Test
    public void etiWorkerTakesWholeFramesWithGoodCrcAndButtonFrames() throws Exception {
        manager.startProvider(NorvolinConstants.PT_ETILTD_BT, manager.getDeviceFullName("Probe", MAC));
        read(128);

        byte[] corrupted = eti(1, SID_TEMP1, 39_900_000L);
        // One changed CRC byte fails the check; its 39_900_000 reading must not appear among the
        // measurements asserted below.
        corrupted[126]++;
        toWorker.write(corrupted);
        byte[] good = eti(1, SID_TEMP1, 32_150_000L);
        toWorker.write(good, 0, 60); // a frame that arrives in two parts
        // The pause lets the worker read the first 60 bytes alone, so it must wait for the other
        // 68 to complete the frame.
        Thread.sleep(20);
        toWorker.write(good, 60, 68);
        waitFor(() -> events.contains(TEMPERATURE + "[21.5, -300.0]"));
        toWorker.write(eti(3, 0, 0)); // the probe's button
        waitFor(() -> events.contains("onETILTDButtonPressed[21.5, -300.0]"));
        toWorker.write(eti(1, SID_TEMP1, 0xFFFFFF00L)); // no sensor
        waitFor(() -> events.contains(TEMPERATURE + "[-400.0, -300.0]"));
        assertEquals(Arrays.asList(TEMPERATURE + "[21.5, -300.0]", "onETILTDButtonPressed[21.5, -300.0]",
                TEMPERATURE + "[-400.0, -300.0]"), measurements());

        // With Bluetooth off, a lost link counts as a failed connection.
        shadowOf(adapter).setEnabled(false);
        fromWorker.close();
        waitFor(() -> events.contains("onDeviceConnectionFailed"));
    }

    @Test
    public void etiCalibrationDateCountsSecondsFromTheStartOf2005() throws Exception {
        manager.startProvider(NorvolinConstants.PT_ETILTD_BT, manager.getDeviceFullName("Probe", MAC));
        read(128);
        ByteBuffer frame = ByteBuffer.wrap(eti(1, SID_CAL1 | SID_TEMP1, 32_150_000L)).order(ByteOrder.LITTLE_ENDIAN);
        // 30 days are 2,592,000 seconds, written at byte 112; putInt runs before crc's argument is
        // evaluated, so the rewritten CRC covers the new bytes.
        frame.putInt(112, 30 * 86_400).putShort(126, (short) crc(frame.array())); // 30 days
        toWorker.write(frame.array());
        waitFor(() -> events.contains(TEMPERATURE + "[21.5, -300.0]"));

        NorvolinTemperProbe probe = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "eti"), "temper_val");
        // Counting from the start of 2005, 30 days land on 31 January 2005, given in
        // year-month-day order.
        assertEquals("05-01-31", probe.calibration_date);
    }

    @Test
    public void workersStopWhenInterruptedInTheirSleep() throws Exception {
        for (Runnable worker : new Runnable[] {new ETIService(service.get()), new CSPService(service.get())}) {
            Thread thread = new Thread(worker); // no probe chosen: the worker waits in 100 ms sleeps
            thread.start();
            Thread.sleep(50);
            thread.interrupt();
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void cspWorkerChecksFramesThenStreamsContamination() throws Exception {
        manager.startProvider(NorvolinConstants.PT_CSP_BT, manager.getDeviceFullName("Probe", MAC));

        int streamReplies = 0;
        while (true) {
            // Either the worker has written at least a frame header, or a non-zero contamination
            // event has arrived and the exchange is over.
            waitFor(() -> fromWorker.available() >= 3 || streamed() != null);
            if (streamed() != null) break;
            byte[] head = read(3);
            // Bytes 1-2 hold the whole frame's length big-endian, header included; for example,
            // 0x00 0x22 gives 34, the length the replies use.
            int length = (head[1] & 0xFF) << 8 | head[2] & 0xFF;
            byte[] request = new byte[length];
            System.arraycopy(head, 0, request, 0, 3);
            System.arraycopy(read(length - 3), 0, request, 3, length - 3);
            // sum adds signed bytes, but the sign does not change the value modulo 256, so & 0xFF
            // is 0 exactly when the bytes add up to a multiple of 256.
            assertEquals("request checksum", 0, sum(request) & 0xFF);

            // Every reply is 34 bytes: 0xAA first, the length 34 at bytes 1-2, 0xC3 at byte 4 and
            // the request's command byte echoed at byte 8. ByteBuffer is big-endian by default, so
            // the floats and shorts below are big-endian too, unlike the ETI frames.
            ByteBuffer reply = ByteBuffer.allocate(34).put(0, (byte) 0xAA).put(2, (byte) 34).put(4, (byte) 0xC3).put(8, request[8]);
            switch (request[8]) {
                case 4: // device type: coefficients beta 2.5, alpha 5 and probe area 100
                    reply.putFloat(12, 2.5f).putFloat(25, 100f).putFloat(29, 5f);
                    break;
                case 0: // calibration date
                    reply.put(13, (byte) 8).put(14, (byte) 3).put(15, (byte) 16);
                    break;
                case 1: // serial number
                    reply.putShort(13, (short) 1234);
                    break;
                case 8: // stream: beta 10 and alpha 2 counts
                    reply.putShort(9, (short) 10).putShort(11, (short) 2);
                    // With the first stream reply the worker also gets a frame with counts of 1000
                    // and a bad checksum, plus a header claiming 128 bytes; both must be dropped,
                    // or the sums below would change.
                    if (streamReplies++ == 0) {
                        byte[] corrupted = reply.array().clone();
                        ByteBuffer.wrap(corrupted).putShort(9, (short) 1000);
                        seal(corrupted)[33]++;
                        toWorker.write(corrupted);
                        toWorker.write(new byte[] {(byte) 0xAA, 0, (byte) 128, 0, 0, 0}); // too long
                    }
                    break;
            }
            toWorker.write(seal(reply.array()));
        }
        // The counts of the last four stream frames, times coefficient, per probe area, and the
        // probe's channel 3 (alpha and beta) from the frames' transmitter byte.
        assertEquals("onContaminationMeasurementReceived[0.4, 1.0, 3]", streamed());
        assertEquals(4, streamReplies);
    }

    private String streamed() {
        for (String e : events)
            if (e.startsWith("onContaminationMeasurementReceived") && !e.contains("[0.0, 0.0")) return e;
        return null;
    }

    private List<String> measurements() {
        List<String> list = new ArrayList<>();
        for (String e : events)
            if (e.startsWith(TEMPERATURE) || e.startsWith("onETILTD")) list.add(e);
        return list;
    }

    /** Runs the main looper, where the provider gets the service's messages, until the check holds. */
    private void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!check.ok()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            // Idling delivers what the service posted to the main looper, which is how events
            // grows; the 5 ms sleep gives the worker threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private byte[] read(int n) throws Exception {
        // Waiting for n available bytes keeps readFully from blocking the test thread, which has
        // to keep idling the looper. A new DataInputStream on each call loses nothing, since it
        // reads no more than asked.
        waitFor(() -> fromWorker.available() >= n);
        byte[] b = new byte[n];
        new DataInputStream(fromWorker).readFully(b);
        return b;
    }

    /** An ETI frame: type, little-endian data mask, serial, temperature 1, CRC; 128 bytes. */
    private static byte[] eti(int type, int mask, long rawTemperature) {
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) type).putShort(2, (short) mask).put(4, (byte) 'E').put(5, (byte) '7');
        // In this chain putInt runs before crc's argument is evaluated, so the CRC covers the
        // temperature; (int) 0xFFFFFF00L keeps the bit pattern.
        b.putInt(54, (int) rawTemperature).putShort(126, (short) crc(b.array()));
        return b.array();
    }

    /** CRC-16 with the reflected polynomial 0xA001 over bytes 0-125, inverted. */
    private static int crc(byte[] frame) {
        int crc = 0;
        // Bytes 126-127 are never read, so a frame whose CRC field is already filled gives the
        // same result.
        for (int i = 0; i < 126; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
        }
        return ~crc & 0xFFFF;
    }

    /** Sets the last byte so that all bytes add up to 0 modulo 256. */
    private static byte[] seal(byte[] frame) {
        // Clearing the old last byte keeps it out of the sum. If the other bytes add up to 0x1C3,
        // the last byte becomes (byte) -0x1C3, which is 0x3D, and the total 0x200 is 0 modulo 256.
        frame[frame.length - 1] = 0;
        frame[frame.length - 1] = (byte) -sum(frame);
        return frame;
    }

    private static int sum(byte[] frame) {
        int s = 0;
        for (byte b : frame) s += b;
        return s;
    }
}
