/*
 * Runs a polling loop that talks to a temperature probe over a Bluetooth RFCOMM socket, or
 * simulates one in demo mode, and passes each reading to the owning service as a message. run
 * drives everything: it waits for a device, connects, then on each pass sends a 128-byte request
 * frame (eti_send_msg) and reads one 128-byte reply (read_msg → eti_parse). All decoded values are
 * kept in the single temper_val record, and send_data posts it. The timeout countdown, reduced by
 * elapsed time in run, spaces out requests and demo steps. The sm field follows connection
 * progress, and reconnects and setDemo reset it.
 */
package fi.norvolin.android.probeif;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class ETIService implements Runnable {
	NorvolinProbeIF service;
	private BluetoothSocket btSocket = null;
	private OutputStream os = null;
	private InputStream is = null;
	/**
	 * Volatile because done() and send_data set it while run polls it on the worker thread.
	 */
	private volatile boolean done = false;
	private boolean demo = false;
	private final Random mGenerator = new Random();
	private boolean ch_1_is_F = false;
	private boolean ch_2_is_F = false;
	/**
	 * Milliseconds left before the next request or demo step; eti_send_msg and do_demo return at
	 * once while it is above zero.
	 */
	private long timeout;
	private int retry = 0;
	/**
	 * Progress state: 0 before the first valid reply, 1 while waiting for serial number and
	 * calibration date, 2 once both are known; demo mode uses 10 for its running step.
	 */
	private int sm = 0;
	private long prev_t = System.currentTimeMillis(), avg_t = 0L;
	private NorvolinTemperProbe temper_val;
	private boolean spp_connected;
	
	private int ch_1_unit, ch_2_type, ch_3_unit;
	private int ch_1_type;
	private byte[] tx_buf, rx_buf;
	/**
	 * Buffer size; frames use only the first 128 bytes (payload 0–125, checksum 126–127).
	 */
	private final static int MAX_DATALEN = 144;
	/**
	 * Standard Serial Port Profile UUID used to open the RFCOMM channel.
	 */
	private final static UUID SP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Bits of the 16-bit section mask in bytes 2–3 of a frame: eti_send_msg sets them to choose
	 * sections, and eti_parse decodes only those sections whose bits are set in the reply.
	 */
	private final static int SID_SN      	= 1 << 0;
	private final static int SID_NAMES     	= 1 << 1;
	private final static int SID_S1_HIGH   	= 1 << 3;
	private final static int SID_S1_LOW    	= 1 << 4;
	private final static int SID_TRIM      	= 1 << 5;
	private final static int SID_TEMP1     	= 1 << 2;
	private final static int SID_TEMP2     	= 1 << 6;
	private final static int SID_S2_HIGH   	= 1 << 7;
	private final static int SID_S2_LOW    	= 1 << 8;
	private final static int SID_S2_TRIM   	= 1 << 9;
	private final static int SID_CAL1   	= 1 << 11;
	private final static int SID_CAL2      	= 1 << 12;
	private final static int SID_CAL3      	= 1 << 13;
	private final static int SID_FW_VER    	= 1 << 14;
	private final static int SID_BATTERY   	= 1 << 10;
	private final static int SID_TU   		= 1 << 15;

	public ETIService(NorvolinProbeIF service) {
		this.service = service;
		temper_val = new NorvolinTemperProbe();
		sm = 0;
		reset_probevals();
		spp_connected = false;
		tx_buf = new byte[MAX_DATALEN];
		rx_buf = new byte[MAX_DATALEN];
	}

	/**
	 * Returns -1 on any exception, including a null or closed stream; read_msg treats a negative
	 * value as a lost link.
	 */
	private int avail() {
		try {
			return is.available();
		} catch (Exception e) {
			debug("etie70: " + e.toString());
			return -1;
		}
	}

	/**
	 * Each failure after the socket is created goes through btspp_disconnect, so the client sees
	 * PS_DISCONNECTED and then PS_CONNECT_FAILED; spp_connected becomes true only when both
	 * streams were obtained.
	 */
	private void btspp_connect() {
		service.updateProbeStatus(NorvolinConstants.PS_CONNECTING);
		spp_connected = false;
        try {
			btSocket = service.btdevice.createRfcommSocketToServiceRecord(SP_UUID);
        } catch (Exception e) {
        	debug("etie10: " + e.getMessage());
        	service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
        	return;
        }
        debug("Connecting to " + service.btdevice.getName());
        try {
		btSocket.connect();
		debug("connect ok");
        } catch (Exception e) {
        	debug("etie20: " + e.getMessage());
        	btspp_disconnect();
        	service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
        	return;
        }
        try {
        	os = btSocket.getOutputStream();
        } catch (Exception e) {
        	debug("etie30: " + e.getMessage());
        	btspp_disconnect();
        	service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
        	return;
        }
        try {
        	is = btSocket.getInputStream();
        } catch (Exception e) {
        	debug("cspe40: " + e.getMessage());
        	btspp_disconnect();
        	service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
        	return;
        }
        spp_connected = true;
        debug("btspp connected");
	}

	/**
	 * Each resource is closed in its own try block, so a failing close does not stop the remaining
	 * ones from closing.
	 */
	private void btspp_disconnect() {
		spp_connected = false;
		service.updateProbeStatus(NorvolinConstants.PS_DISCONNECTED);
		try { if (is != null) is.close();
		is=null;
		} catch (Exception e) { debug("is_c: " + e.toString()); }
		try { if (os != null) os.close();
		os=null;
		} catch (Exception e) { debug("os_c: " + e.toString()); }
		try { if (btSocket != null) btSocket.close(); 
		btSocket=null;
		} catch (Exception e) { debug("so_c" + e.toString()); }
	}

	private void eti_parse(byte[] buf, int len) {
	/*
     * Get message type, sid field and checksum.
	 */
	int msg_type = buf[0] & 0xFF;
	// The mask is little-endian, e.g. buf[2]=0x44, buf[3]=0x84 gives 0x8444 =
	// TEMP1|TEMP2|BATTERY|TU; the checksum below is stored big-endian.
	int sid_mask = (buf[3] & 0xFF) << 8 | buf[2] & 0xFF;
	int msg_cs   = (buf[126] & 0xFF) << 8 | buf[127] & 0xFF;

	int cs = eti_crc16(buf, 126);
	// A frame with a bad checksum is dropped whole: no state advance and no send_data.
	if (msg_cs != cs) {
		debug("etimsg, cs err len=" + len + " cs=" + Integer.toHexString(msg_cs) + " calc=" + Integer.toHexString(cs));
		return;
	} 
    switch (sm) {
    // The first valid frame moves to initializing; later frames move to connected once serial
    // number and calibration date have both been decoded.
    case 0: service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING); sm++; break;
    case 1: if (temper_val.calibration_date != null && temper_val.serial_number != null) {
    		sm++; service.updateProbeStatus(NorvolinConstants.PS_CONNECTED); } break;
    default: break;
    }

	switch (msg_type) {
	case 1:
		if ((sid_mask & SID_SN) != 0) {
			eti_sn(buf, 4);
		}
		if ((sid_mask & SID_BATTERY) != 0) {
			// Low 12 bits of a little-endian word at 94–95 give millivolts, e.g. 0x74,0x0E →
			// 0x0E74 = 3700 mV; the top four bits are dropped.
			int v = ((buf[95] & 0xFF) << 8) | (buf[94] & 0xFF);
			temper_val.bat_mV = v & 0x0FFF;
			temper_val.bat_temper = temper_frombytes(buf, 96);
		}
		if ((sid_mask & (SID_CAL1 | SID_CAL2)) != 0) {
			// Little-endian 32-bit seconds at 112–115, built in a long so values above 0x7FFFFFFF
			// stay positive.
			long t = buf[115] & 0xFF;
			t = t << 8 | buf[114] & 0xFF;
			t = t << 8 | buf[113] & 0xFF;
			t = t << 8 | buf[112] & 0xFF;
			eti_caldate(t);
		}
		if ((sid_mask & (SID_TU)) != 0) {
			// Decoded before the temperatures, so a status of 4 set below for an out-of-range
			// value wins over the one set here.
			update_channel_states(1, buf[120]);
			update_channel_states(2, buf[121]);		
		}

		if ((sid_mask & SID_TEMP1) != 0) {
			temper_val.value_1 = temper_frombytes(buf, 54);
			// Only the -400 result of temper_frombytes falls below -300.
			if (temper_val.value_1 < -300) {
				temper_val.channel_1_status = 4;
			}
		}
		if ((sid_mask & SID_TEMP2) != 0) {
			temper_val.value_2 = temper_frombytes(buf, 74);
			if (temper_val.value_2 < -300) {
				temper_val.channel_2_status = 4;
			}
		}
		// Bit 0 (same value as NorvolinCSPProbe.PROBE_ERROR) is cleared by a data frame and set by
		// a type 3 frame.
		temper_val.status &= ~1;	
		break;
	case 3:
		temper_val.status |= 1;
		break;
	// Falls through to default, so type 5 only logs.
	case 5:
		debug("POWERDOWN from probe");
	default:
		break;
	}
	// Any frame that passes the checksum, of whatever type, pushes a snapshot to the client.
	send_data();
}

	private void debug(String s) {
        service.debug(s);
}

	private void delay(Long t) {
        try { Thread.sleep(t); } catch (InterruptedException e) { Thread.currentThread().interrupt(); };
}

	/**
	 * Demo steps run only after timeout expires: 0 shows initializing and waits 250 ms, 1 shows
	 * connected at 0 degrees, and 10 adds 0.8 every 250 ms until the value passes 20.7 (about 26
	 * steps), then jumps to a random value between -20 and 20.
	 */
	private void do_demo() {
    	if (timeout > 0) return;
    	switch (sm) {
    	case 0: service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
    	        sm++;
     	 	 	timeout = 250;
     	 	 	break;
    	case 1: service.updateProbeStatus(NorvolinConstants.PS_CONNECTED);
    	        temper_val.channel_1_status = 1;
    		 	temper_val.value_1 = 0;
    	        sm = 10;
    	        break;
    	case 10:
    		temper_val.value_1 += 0.8;
    		if (temper_val.value_1 > 20.7) {
    			temper_val.value_1 = mGenerator.nextDouble() * 20;
    			if (mGenerator.nextDouble() < 0.5) {
    				temper_val.value_1 *= -1;
    			}
    		}
    		timeout = 250;
    		break;
    	}
		send_data();
}

	/**
	 * secs counts from the fixed start set below, midnight of 1 January 2005 in the local time
	 * zone.
	 */
	private void eti_caldate(long secs) {
		// Example: secs = 86400 lands on 2 January 2005 and yields "05-01-02" (two-digit year,
		// month, day).
		Calendar cal = Calendar.getInstance();
        cal.set(2005, 0, 1, 0, 0, 0);
        long t = cal.getTimeInMillis();
        t += secs * 1000L;
        cal.setTimeInMillis(t);
		temper_val.calibration_date = String.format("%02d-%02d-%02d", cal.get(Calendar.YEAR) % 100,
			cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
}

	/**
	 * Reflected CRC-16 with polynomial 0xA001, start 0, inverted at the end and returned
	 * byte-swapped; len must not exceed 127 because the loop counters are bytes, and both callers
	 * pass 126.
	 */
	private int eti_crc16(byte[] buf, int len) {
		byte b;
		int crc = 0;

		for (byte i = 0; i < len; i++) {
			b = buf[i];
			for (byte j = 0; j < 8; j++) {
				if (((crc & 1) ^ (b & 1)) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc = (crc >> 1);
				}
				b = (byte) (b >> 1);
			}
		}
		crc = ~crc;
		return (((crc << 8) & 0xFF00) | ((crc >> 8) & 0x00FF)) & 0xFFFF;
	}

	private void eti_send_msg() {
		if (timeout > 0) return;
		// On the first request the mask is 0x8444|0x0001|0x1800 = 0x9C45, so tx_buf[2]=0x45 and
		// tx_buf[3]=0x9C; serial number and calibration date are requested only while still null.
		int m = SID_TEMP1 | SID_TEMP2 | SID_BATTERY | SID_TU;
		if (temper_val.serial_number == null) m |= SID_SN;
		if (temper_val.calibration_date == null) m |= SID_CAL1 | SID_CAL2;
		tx_buf[0] = 1; 
		tx_buf[1] = 1;
		tx_buf[2] = (byte) (m & 0x00FF);
		tx_buf[3] = (byte) (m >> 8 & 0x00FF);
		int idx = 4;
		for (; idx < 126; idx++) tx_buf[idx] = 0;

		int cs = eti_crc16(tx_buf, 126);   
		tx_buf[idx++] = (byte) (cs >> 8 & 0x00FF);
		tx_buf[idx++] = (byte) (cs & 0x00FF);
		// Polls at most every 500 ms until connected, then every 250 ms.
		timeout = sm < 2 ? 500 : 250;
		// A failed write closes the link; run then reconnects on its next pass.
		if (!spp_send(tx_buf, idx)) {
			btspp_disconnect();
		}
}

	/**
	 * Reads up to 32 bytes and stops at the first zero byte; a leading zero gives an empty but
	 * non-null string, which still lets sm reach connected.
	 */
	private void eti_sn(byte[] buf, int off) {
		StringBuilder s = new StringBuilder();
		char c;
		for (int i = 0; i < 32; i ++) {
			c = (char) buf[off + i];
			if (c == 0) break;
			s.append(c);
		}
		temper_val.serial_number = s.toString();
}

	private void io_flush() {
		try { is.reset();
			 } catch (Exception e) {
			 debug("etie f: " + e.toString());
			 }
}

	/**
	 * Collects exactly one 128-byte frame per call; each read asks for no more than the bytes
	 * still missing, so bytes of the next frame stay in the stream.
	 */
	private void read_msg() {
		int available = avail();
		if (available == 0) { 
			return;
		} else if (available < 0) {
            btspp_disconnect();
            return;
		}
		// to is the wait budget: 200 empty polls with 1 ms sleeps, restored after each read; if it
		// runs out, the partial frame is discarded because len starts at 0 on the next call.
		int n = 0, len = 0, rem = 128, to = 200;
		// Ends after the frame is parsed (rem reaches 0) or when read returns -1 (end of stream or
		// exception).
		while (rem > 0 && to > 0 && n >= 0) {
			if ((available = avail()) <= 0){
				to--;
				delay(1L);
				continue;
			}
			//  bytes available
			if (available >= rem) 
				available = rem;
			try { n = is.read(rx_buf, len, available); }
			catch (Exception e) { debug(e.toString()); n = -1; }
			if (n <= 0) continue;
			rem -= n;
			len += n;
			// restart the wait budget after each successful read
			to = 200;
			if (rem > 0) continue;
			eti_parse(rx_buf, len);
		}
}

	/**
	 * -300 marks a temperature not yet received; called at construction, on every reconnect
	 * attempt and in setDemo, so values from an earlier link are not sent again.
	 */
	private void reset_probevals() {
		temper_val.serial_number = null;
		temper_val.calibration_date = null;
		temper_val.value_1 = -300;
		temper_val.value_2 = -300;
		temper_val.status = NorvolinCSPProbe.PROBE_OK;
		temper_val.bat_mV = 0;
		temper_val.bat_temper = 25;
		temper_val.channel_1_status = 0;
		temper_val.channel_2_status = 0;
}

	/**
	 * Sends temper_val in a bundle under a null key, tagged with NEWVALUE and PT_ETILTD_BT in
	 * arg1; if the client cannot be reached, done is set so run stops.
	 */
	private boolean send_data() {
		   boolean ok = true;
		   Bundle b = new Bundle();
		   b.putParcelable(null, temper_val);
		   Message msg = Message.obtain(null, NorvolinConstants.NEWVALUE, NorvolinConstants.PT_ETILTD_BT, 0);
		   msg.setData(b);
		   if (service.sendToClient(msg) == false) {
			   ok = false;
			   done = true;
		   }
		   return ok;
		} 

	/**
	 * Returns false on any exception, including a null output stream.
	 */
	private boolean spp_send(byte[] buf, int len) {
		boolean ok = false;
		try {
			os.write(buf, 0, len);
			ok = true;
		} catch (Exception e) {
			debug("etie50: " + e.toString());
		}
		return ok;
	}

	private void update_channel_states(int n, byte b) {
		// Only the high nibble counts: 1, 2, 3 and 5 map to 1, 4 to 2, 14 to 3, others to 0; e.g.
		// 0x4A → 4 → 2. Any n other than 1 updates channel 2.
		int s = (b & 0xFF) >> 4;
		switch (s) {
		case 1: 
		case 2: 
		case 3: 
		case 5: s = 1; break;
		case 4: s = 2; break;
		case 14: s = 3; break;
		default: s = 0; break;
		}
		if (n == 1) {
			temper_val.channel_1_status = (byte) s;
		} else {
			temper_val.channel_2_status = (byte) s;
		}
	}
	
	
/* Service interface */
	
	public void done() {
		// run sees the flag on its next loop check, then closes the link and drops the buffers.
		done = true;
}

    public void resetBt() {
        // Clearing spp_connected makes run reset values and reconnect on its next pass.
        btspp_disconnect();
	}
/* Thread interface */

	@Override
	public void run() {
		long t = System.currentTimeMillis();
		long t2;

		// Each pass sleeps about 1 ms, so timeout falls in roughly real time.
		while (!done) {
			if (Thread.currentThread().isInterrupted()) { 
				done = true;
				break;
			}
			/* wait 1mS */
			if (demo) {
				do_demo();
				delay(1L);
			} else {
				// Waits 100 ms at a time until the service has a device.
				if (service.btdevice == null) { 
					delay(100L);
					continue;
				}
				if (!spp_connected) {
					sm = 0;
					delay(5L);
					reset_probevals();
					btspp_connect();
					continue;
				}
				eti_send_msg();
				read_msg();
				delay(1L);
			}
			t2 = System.currentTimeMillis();
    		long dt = t2 - t;
    		// At least 1 ms counts per pass, so timeout keeps falling even when the clock reading
    		// has not moved.
    		if (dt <= 0) { dt = 1; }
    		if (timeout > 0) {
    			 timeout -= dt;
    		}
    		t = t2;
		}
		
		btspp_disconnect();
		tx_buf = null;
		rx_buf = null;
	}

	public boolean setChannel(int ch) {
		// Always false: this probe has no selectable channel.
		return false; // no channel selection for ETI
}

	/**
	 * Resets state in both directions; in demo mode it fills a fixed serial number and date so sm
	 * can reach connected, and the 50 ms timeout delays the first demo step.
	 */
	public boolean setDemo(boolean demo) {
        this.demo = demo;
        sm = 0;
		reset_probevals();
        if (this.demo) {
    		temper_val.calibration_date = "16-03-08";
    		temper_val.serial_number = "0";
    		temper_val.status = NorvolinCSPProbe.PROBE_OK;
    		service.updateProbeStatus(NorvolinConstants.PS_CONNECTING);
        }
        debug("demo: " + this.demo);
		timeout = 50;
		return true;
	}
	

/* utils */
	float temper_frombytes(byte[] buf, int off) {
		// Unsigned little-endian 32-bit value in units of 0.00001 degree offset by -300, e.g. raw
		// 32,500,000 → 325 - 300 = 25.0; raw 0 gives -300.
		long t = buf[off + 3] & 0xFF;
		t = t << 8 | buf[off + 2] & 0xFF;
		t = t << 8 | buf[off + 1] & 0xFF;
		t = t << 8 | buf[off + 0] & 0xFF;
		// Raw values from 0xFFFFFF00 up return -400, which eti_parse treats as below -300.
		if ((t & ~0xFFL) == 0xFFFFFF00L) {
			return -400f;
		}
		return (float) (t / 100000. - 300);
	}

	String tohex(byte[] buf, int len) {
		// Two lowercase hex digits per byte, e.g. {0x0A, 0xFF} → "0aff".
		StringBuilder s = new StringBuilder();
		int b;
		for (int i = 0; i < len; i++) {
			b = buf[i] & 0xFF;
			if (b <= 0x0F) s.append('0');
			s.append(Integer.toHexString(b));
		}
		return s.toString();
	}
};
