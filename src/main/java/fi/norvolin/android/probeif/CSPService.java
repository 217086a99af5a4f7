/*
 * Keeps a Bluetooth serial link to a probe that reports alpha and beta count rates, polls it with
 * checksummed request frames, and forwards the decoded values to the owning service's client as
 * messages. run() is the only loop. It reconnects when needed, then calls csp_send_msg, which acts
 * only once the millisecond countdown timeout has run out, and read_msg, which assembles one reply
 * frame and hands it to csp_parse. The sender and the parser share csp_state: the sender advances
 * it when it sends or times out, and the parser moves it on according to each reply. Demo mode
 * replaces the link with do_demo, which fabricates values through the same send_data path. done()
 * and resetBt() only set volatile flags that the loop reads on its next pass.
 */
package fi.norvolin.android.probeif;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.UUID;

public class CSPService implements Runnable {
	private BluetoothSocket btSocket = null;
	private OutputStream os = null;
	private InputStream is = null;
	private volatile boolean done = false;
	private boolean demo = false;
	private final Random mGenerator = new Random();
	private static final int MAX_DATALEN = 128;
	/**
	 * Each pass of run() subtracts the elapsed milliseconds; request and demo steps run only when
	 * this is 0 or below.
	 */
	private long timeout; //probe comm timeout
	/**
	 * Four-slot ring buffers of the latest raw counts; csp_parse reports the sum of all four
	 * slots, not their mean.
	 */
	private int csp_cps_buf_beta[] = new int[4];
	private int csp_cps_buf_alpha[] = new int[4];
	private int csp_cps_buf_beta_n;
	private int csp_cps_buf_alpha_n;
	/**
	 * Pending transmitter mode, 0 when none; 0xc0 with channel bits 1 to 3 in the low bits.
	 */
	private int req_mode = 0xc3;
	private int retry = 0;
	private int csp_state = 0;
	private long prev_t = System.currentTimeMillis();
	private long avg_t = 0;	
	NorvolinProbeIF service;
	private NorvolinCSPProbe csp_val;
	private int csp_meas_unit;
	private float csp_coef_beta;
	private float csp_coef_alpha;
	private int csp_transmitter;
	private float csp_probe_area;
	private boolean spp_connected;
	private byte tx_buf[];
	private byte rx_buf[];
	/**
	 * While true, stream values are held back until four packets have refilled the ring buffers
	 * after reset_probevals.
	 */
	private boolean csp_prefill;
	
	private static final UUID SP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public CSPService(NorvolinProbeIF _service) {
		service = _service;
		csp_val = new NorvolinCSPProbe();
		csp_state = 0;
		reset_probevals();
		
		csp_transmitter = 0;  // UNKNOWN
		req_mode = 0xc3; // CSP Prober request a stream packet
		spp_connected = false;
		tx_buf = new byte[MAX_DATALEN];
		rx_buf = new byte[MAX_DATALEN];
	}
	
	public void done() {
		done = true;
	}
	
	private void debug(String s) {
		service.debug(s);
	}

	/**
	 * Returns -1 when available() throws, and read_msg treats that as a lost link.
	 */
	private int avail() {
		try {
			return is.available();	
		}
		catch (Exception e) {
			debug("cpse70: "+e.toString());				
		}
		return -1;
	}

	private float floatfrombytes(byte[] data, int idx) {
		// big-endian float
		int a;
		// Masking with 0xff stops negative bytes from sign-extending into the higher bits.
		a = data[idx+0]&0xff;
		a <<= 8;
		a |= data[idx+1]&0xff;
		a <<= 8;
		a |= data[idx+2]&0xff;
		a <<= 8;
		a |= data[idx+3]&0xff;
		return Float.intBitsToFloat(a);
	}
	
	
	// Spp
	private void btspp_connect() {
		// spp_connected becomes true only once the socket and both streams exist. A later failing
		// step closes the link through btspp_disconnect, which posts PS_DISCONNECTED before
		// PS_CONNECT_FAILED, and run() retries on its next pass.
		service.updateProbeStatus(NorvolinConstants.PS_CONNECTING);
		spp_connected = false;
		try {			
			btSocket = service.btdevice.createRfcommSocketToServiceRecord(SP_UUID);
		}
		catch (IOException e) {
			debug("cpse10: " + e.getMessage());				
			service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
			return;
		}
		debug("Connecting to " + service.btdevice.getName());
		try {
			btSocket.connect();
			debug("connect ok");
		}
		catch (Exception e) {			
			debug("cpse20: " + e.getMessage());				
			btspp_disconnect();
			service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
			return;
		}
		try {
			os = btSocket.getOutputStream();
		}
		catch (Exception e) {			
			debug("cpse30: " + e.getMessage());				
			btspp_disconnect();
			service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
			return;
		}
		try {
			is = btSocket.getInputStream();
		}
		catch (Exception e) {			
			debug("cspe40: " + e.getMessage());				
			btspp_disconnect();
			service.updateProbeStatus(NorvolinConstants.PS_CONNECT_FAILED);
			return;
		}
		spp_connected = true;
		debug("btspp connected");
	}
	
	private boolean spp_send(byte[] b, int len) {
		try {
			os.write(b, 0, len);
			return true;
		}
		catch (Exception e) {
			debug("cpse50: "+e.toString());	
		}
		return false;
	}
	
	/**
	 * Each close is in its own try block, so one failing close still lets the others run.
	 */
	private void btspp_disconnect() {
		spp_connected = false;
		service.updateProbeStatus(NorvolinConstants.PS_DISCONNECTED);
		try {
			if (is != null) {
				is.close();
			}
			is = null;
		}
		catch (Exception e) {
			debug("is_c: "+e.toString());
		}
		try {
			if (os != null) {
				os.close();
			}
			os = null;
		}
		catch (Exception e) {
			debug("os_c: "+e.toString());
		}
		try {
			if (btSocket != null) {
				btSocket.close();
			}
			btSocket = null;
		}
		catch (Exception e) {
			debug("so_c"+e.toString());
		}		
	}
	@Override
	public void run() {
		long prevtime = System.currentTimeMillis();
		long curtime;
		long dt;
		while (!done) {
			if (Thread.currentThread().isInterrupted()) {
				done = true;
				break;
			}
			if (demo) {
				do_demo();
				delay(1L);
				curtime = System.currentTimeMillis();
				dt = curtime - prevtime;
				if (dt <= 0) dt = 1;
				// dt is at least 1, so the countdown still ends if the clock has not moved.
				if (timeout > 0) timeout -= dt;
			} else {
				if (reset_bt) {
					reset_bt = false;
					btspp_disconnect();
				}
				if (service.btdevice == null) {
					delay(100L);
					continue;
				}
				if (!spp_connected) {
					delay(5L);
					// A fresh connection restarts from the device-type request and forgets serial
					// and calibration so they are read again.
					csp_state = 0;
					csp_val.serial_number = null;
					csp_val.calibration_date = null;
					csp_val.status = NorvolinCSPProbe.PROBE_UNKNOWN;
					btspp_connect();
					continue;
				}
				csp_send_msg();
				read_msg();
				delay(1L);
				curtime = System.currentTimeMillis();
				dt = curtime - prevtime;
				if (dt <= 0) dt = 1;
				if (timeout > 0) timeout -= dt;
			}
			prevtime = curtime;
			
		}
		btspp_disconnect();
		tx_buf = null;
		rx_buf = null;
	}
	
	private void read_msg() {
		// Frame layout: byte 0 is 0xaa and bytes 1-2 hold the big-endian total length, header and
		// checksum included. Until the length is known, mlen only carries the read up to byte 3.
		int mlen = 10;  /* first read min length */
		int cnt = 0;
		// Reset after each received byte, so 200 empty 1 ms waits in a row abandon the frame.
		int to = 200; /* check 200 * 1ms == 200ms */		
		int idx;
		int av;

		if ((av = avail()) == 0) return;
		if (av < 0) {
			btspp_disconnect();
			return;
		}
		idx = 0;
		while (mlen > 0 && to > 0 && cnt >= 0) {
			if (avail() <= 0) {
				to--;
				delay(1L);
				continue;
			}
			try {
				cnt = is.read(rx_buf, idx, 1);
			}
			catch (Exception e) {
				debug(e.toString());
				cnt = -1;
			}
			if (cnt <= 0) continue;
			mlen -= cnt;
			idx += cnt;
			/*  checks, where we can be */
			if (idx == 1) {
				if (rx_buf[0] != (byte)0xaa) {
					// A wrong first byte discards buffered input and ends the read without
					// parsing.
					mlen = 0;
					io_flush();
					continue;
				}
			} else 	if (idx == 3) {
				// Example: bytes 0x00 0x0e give 14. The allowed range of 9 to 127 keeps the frame
				// inside rx_buf, and after subtracting the 3 bytes already read, 11 more are read
				// and csp_parse gets 14.
				mlen = (rx_buf[1]&0xff) * 0x100 + (rx_buf[2]&0xff);
				if (mlen <= 8 || mlen >= 128) {
					mlen = 0;
					io_flush();
					continue;
				}
				mlen -= 3; /* rest of the header */
			}
			to = 200;
			if (mlen <= 0) {
				csp_parse(rx_buf,idx);
			}
		}
	}

	private void do_demo() {
		if (timeout > 0) return;
		// The channel comes from csp_transmitter before case 10 applies req_mode, so a new channel
		// shows from the next tick.
		csp_val.channel = csp_transmitter & 0x03;
		switch (csp_state) {
		case 0:			
			csp_val.status = NorvolinCSPProbe.PROBE_INITIALIZING;
			service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
			csp_state++;
			timeout = 1000;
			break;
		// These states only wait. Together with state 0, seven 1000 ms steps pass before state 7
		// reports connected.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			timeout = 1000;
			csp_state++;
			break;
		case 7:
			csp_val.status = NorvolinCSPProbe.PROBE_OK;
			service.updateProbeStatus(NorvolinConstants.PS_CONNECTED);
			csp_state = 10;
			break;
		case 10:
			if (req_mode > 0) {
				csp_transmitter = req_mode;
				req_mode = 0;
			}
			if ((csp_val.channel & 0x01) != 0) {
				// Alpha falls in [0, 5.8) cps and beta in [0, 159.2) cps; a channel whose bit is
				// clear reports 0.
				csp_val.alpha_cps =	mGenerator.nextDouble() * 4.0;
				csp_val.alpha_cps +=	mGenerator.nextDouble() * 1.8;
			} else {
				csp_val.alpha_cps =	0.0;
			}
			if ((csp_val.channel & 0x02) != 0) {
				csp_val.beta_cps =	mGenerator.nextDouble() * 140.7;
				csp_val.beta_cps +=	mGenerator.nextDouble() * 18.5;
			} else {
				csp_val.beta_cps =	0.0;
			}
			csp_val.alpha_bqpcm2 = csp_coef_alpha * csp_val.alpha_cps / csp_probe_area;
			csp_val.beta_bqpcm2 = csp_coef_beta * csp_val.beta_cps / csp_probe_area;
			timeout = 250;
			break;
		}
		// Every step, waiting ones included, pushes the current values to the client.
		send_data();
	}
	
	public boolean setDemo(boolean _demo) {
		demo = _demo;
		csp_state = 0;
		csp_val.serial_number = null;
		csp_val.calibration_date = null;
		csp_val.status = NorvolinCSPProbe.PROBE_UNKNOWN;
		csp_val.alpha_cps = 0.0;
		csp_val.beta_cps = 0.0;
		csp_val.alpha_bqpcm2 = 0.0;
		csp_val.beta_bqpcm2 = 0.0;
		csp_coef_alpha = 0.0f;
		csp_coef_beta = 0.0f;		
		csp_probe_area = 100;
		csp_transmitter = 0;  // UNKNOWN
		req_mode = 0xc3; // CSP Prober request a stream packet		
		if (demo) {
			csp_coef_alpha = (float)7.580132;
			csp_coef_beta = (float) 2.678547;
			csp_probe_area = 100;
			csp_val.calibration_date = "16-03-02";
			csp_val.serial_number = "0";
			csp_val.status = NorvolinCSPProbe.PROBE_INITIALIZING;
			service.updateProbeStatus(NorvolinConstants.PS_CONNECTING);
		}		
		debug("demo: "+demo);
		// The first demo step or request follows after 50 ms; the method always returns true.
		timeout = 50;
		return true;		
	}
	
	public boolean setChannel(int _channel) {
		if (_channel > 0 &&_channel <= 3) { // allowed values 1 - 3
			// Example: 2 gives 0xc2. The value is not sent here: the parser starts a mode change
			// once a device-type or stream reply shows a different mode.
			req_mode = 0xc0 | (_channel & 0x03);
			return true;
		}
		return false;
	}
	
	private void csp_send_msg() {
		int checksum = 0;
		int i;
		int txsize;
		byte c;		
		
		if (timeout > 0) return;
		// The length 0x000a is the total frame size for one-byte commands, 9 bytes plus checksum.
		// Commands with parameters add their extra bytes; for example, +5 gives 15 for the 14-byte
		// mode change.
		tx_buf[0] = (byte)0xaa;
		tx_buf[1] = (byte)0x00;
		tx_buf[2] = (byte)0x0a;
		tx_buf[3] = (byte)0x00;
		tx_buf[4] = (byte)0x00;
		tx_buf[5] = (byte)0xc1;
		tx_buf[6] = (byte)0;// reserved
		tx_buf[7] = (byte)0; // reserved
		if (retry > 0) retry--;
		switch (csp_state) {
		default:
			csp_state = 0;
			return;
		case 0:
			tx_buf[8] = 4; // device type req
			txsize = 9;
			csp_state = 1;
			timeout = 1000;
			break;
		// Still being in state 1 means no device-type reply came within 1000 ms. Values are
		// cleared and sent, and the next pass asks again.
		case 1:
			csp_val.status = NorvolinCSPProbe.PROBE_UNKNOWN;
			reset_probevals();
			send_data();
			//reconnect
			service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
			csp_state = 0;		
			return;
		case 2:
			tx_buf[8] = 8; // stream data request
			txsize = 9;
			csp_state = 3;
			timeout = 250;
			break;
		case 3:
			// Trace: a valid reply sets retry to 3. A timeout here drops it to 2 and steps back,
			// and the next pass drops it to 1 and resends. A second timeout drops it to 0 and
			// restarts initialisation.
			if (retry > 0) {
				csp_state--;
				return;
			}
			csp_state = 0;		
			// reconnect
			service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
			return;
		case 4:
			tx_buf[2] += 5;
			tx_buf[8] = 2; // mode change
			tx_buf[9] = 2; // length
			tx_buf[10] = 1; // transmitter
			tx_buf[11] = (byte)0x5d;
			tx_buf[12] = (byte)0xff;
			tx_buf[13] = (byte)req_mode;
			timeout = 1000;
			csp_state = 5;
			txsize = 14;
			break;
		case 5:
			if (retry > 0) {
				csp_state--;
				return;
			}
			csp_state = 0;
			return;
		case 6:
			tx_buf[2] += 4;
			tx_buf[8] = 0;
			tx_buf[9] = 2;
			tx_buf[10] = 3; // Read Calibration
			tx_buf[11] = (byte)0x5d;
			tx_buf[12] = (byte)0x71; // fixed
			txsize = 13;
			timeout = 1000;
			csp_state = 7;
			break;
		case 7:
			if (retry > 0) {
				csp_state--;
				return;
			}
			csp_state = 0;
			return;
		case 8:
			tx_buf[2] += 4;
			tx_buf[8] = 1;
			tx_buf[9] = 2;
			tx_buf[10] = 1; // serial
			tx_buf[11] = (byte)0x5d;
			tx_buf[12] = (byte)0x89; // fixed
			txsize = 13;
			timeout = 1000;
			csp_state = 9;
			break;
		case 9:
			if (retry > 0) {
				csp_state--;
				return;
			}
			csp_state = 0;
			return;
		}
		// The checksum is the negated low byte of the sum, so the whole frame sums to 0 mod 256.
		// Example: a sum of 0x5c gives 0xa4. csp_parse checks the same rule on replies.
		for (i = 0; i < txsize; i++) {
			checksum += tx_buf[i];
		}
		c = (byte)(checksum & 0xff);
		c = (byte)(c ^ 0xff);		
		c++;
		tx_buf[txsize] = c;
		// A failed write drops the link, and run() reconnects on its next pass.
		if (!spp_send(tx_buf, txsize+1)) {
			btspp_disconnect();
		}

	}

	private void io_flush() {
		try {
			// Any exception from reset() is only logged.
			is.reset();	
		}
		catch (Exception e) {
			debug("cpse f: "+e.toString());				
		}
	}
	
	private void delay(Long ms) {
		try {
			Thread.sleep(ms);	
		}
		catch (InterruptedException e) {
			// Restoring the interrupt flag lets run() see it and stop on its next check.
			Thread.currentThread().interrupt();
		}
	}

	private void csp_caldate(int year, int month, int day) {
		// csp_parse passes bytes 15, 14 and 13 as year, month and day; for example, 16, 3, 2 gives
		// "16-03-02".
		csp_val.calibration_date = String.format("%02d-%02d-%02d", year, month, day);	
	}
	
	
	private boolean coefs_ok() {
		// Accepts an area in (1, 1000] and coefficients in (0, 1000].
		if (csp_probe_area <= 1.0 || csp_probe_area > 1000) return false;
		if (csp_coef_alpha <= 0.0 || csp_coef_alpha > 1000) return false;
		if (csp_coef_beta <= 0.0  || csp_coef_beta > 1000) return false;
		return true;
	} 

	private void csp_parse(byte[] b, int len) {
		int i;
		int a1;
		if (len <= 8 || len >= MAX_DATALEN) {
			debug("invalid csp msg 0="+len);
			return;
		}
		if (b[0] != (byte)0xaa) {
			debug("invalid csp msg 1");
			return;
		}
		i = 0;
		// Summing signed bytes gives the same low 8 bits as the unsigned sum.
		for (int idx = 0;idx < len;idx++) i += b[idx];
		i = i &0xff;
		if (i != 0) {
			debug("csp msg corrupted");
			return;
		}
		csp_transmitter = b[4] & 0xff;
		// Both top bits of byte 4 must be set; otherwise the status becomes unknown and the frame
		// is ignored.
		if ((csp_transmitter & 0xc0) != 0xc0) {	
		    csp_val.status = NorvolinCSPProbe.PROBE_UNKNOWN;
			debug("unsupported probe "+Integer.toHexString(csp_transmitter));
			return;
		}
		csp_val.status = b[6]&0xff;
		csp_val.status <<= 8;
		csp_val.status |= b[7] & 0xff;		
		retry = 3;
		// A pending mode is cleared once the probe reports that mode.
		if (req_mode > 0 && req_mode == csp_transmitter) req_mode = 0;
		csp_val.channel = csp_transmitter & 3;
		switch (b[8]) {
		case 0:
			csp_caldate(b[15]&0xff,b[14]&0xff,b[13]&0xff);
			// Replies 0, 1 and 2 go back to state 0 after 50 ms, so the device-type request runs
			// again and decides the next step.
			csp_state = 0;
			timeout = 50;
			break;
		case 1:
			a1 = b[13]&0xff; a1 <<= 8;		
			a1 |= b[14]&0xff;
			csp_val.serial_number = ""+(a1 & 0xffff);
			csp_state = 0;
			timeout = 50;
			break;
		case 2:
			csp_state = 0;
			timeout = 50;
			break;
		
		case 4:
			// Fields sit at fixed offsets: beta coefficient at 12, area at 25 and alpha
			// coefficient at 29, each a 4-byte float.
			csp_meas_unit = b[9]&0xff;
			csp_coef_beta = floatfrombytes(b,12);
			csp_coef_alpha = floatfrombytes(b,29);
			csp_probe_area = floatfrombytes(b,25);		
			// Rejected coefficients leave csp_state unchanged, so in state 1 the 1000 ms timeout
			// clears the values and asks again.
			if (!coefs_ok()) {
				debug("unrealistic coefficients");
				return;
			}
			if ((csp_val.status & 0x10F1) != 0) {
				reset_probevals();
				csp_state = 0;// retry init
				service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
				break;
			}
			// Calibration is read first, then serial, each through state 6 or 8 and back through a
			// new device-type reply.
			if (csp_val.calibration_date == null) {
				service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
				csp_state = 6;
				timeout = 50;
				break;
			}
			if (csp_val.serial_number == null) {
				service.updateProbeStatus(NorvolinConstants.PS_INITIALIZING);
				csp_state = 8;
				timeout = 50;
				break;
			}
			if (csp_state == 1 && req_mode > 0) {			
				if (req_mode == csp_transmitter) { 
					req_mode = 0;
					csp_state = 2;
					timeout = 50;
					break;
				} else {
					csp_state = 4;
					timeout = 50;
					break;
				}
			}
			// A device-type reply in state 1 with everything known starts streaming and reports
			// connected.
			if (csp_state == 1) {
				csp_state = 2;
				timeout = 50;
				service.updateProbeStatus(NorvolinConstants.PS_CONNECTED);
			}
			break;
		case 8:
			// channel data stream
			if (req_mode > 0) {
				// A pending mode takes precedence, and this packet's counts are dropped.
				csp_state = 4;
				timeout = 50;
				return;
			}
			a1 = b[9]&0xff; a1 <<= 8;		
			a1 |= b[10]&0xff;
			csp_cps_buf_beta[csp_cps_buf_beta_n++] = a1;
			if (csp_cps_buf_beta_n > 3) csp_cps_buf_beta_n = 0;
			csp_val.beta_cps = 0;
			for (byte n = 0;n < 4;n++) csp_val.beta_cps += csp_cps_buf_beta[n];
			// Example: a coefficient of 2.678547, a four-sample sum of 400 and an area of 100 give
			// about 10.71.
			csp_val.beta_bqpcm2 = csp_coef_beta * csp_val.beta_cps / csp_probe_area; 
			a1 = b[11]&0xff; a1 <<= 8;
			a1 |= b[12]&0xff;
			csp_cps_buf_alpha[csp_cps_buf_alpha_n++] = a1;
			if (csp_cps_buf_alpha_n > 3) csp_cps_buf_alpha_n = 0;
			csp_val.alpha_cps = 0;
			for (byte n = 0;n < 4;n++) csp_val.alpha_cps += csp_cps_buf_alpha[n];
			csp_val.alpha_bqpcm2 = csp_coef_alpha * csp_val.alpha_cps / csp_probe_area; 
			// Back in state 2, the next request goes out when the 250 ms countdown from the last
			// request ends.
			if (csp_state == 3) csp_state = 2;	
			// wait until the averaging buffer has been filled once
			if (csp_prefill) {
				// After a reset, packets 1 to 3 are withheld and the 4th is the first one sent.
				if (csp_cps_buf_alpha_n != 0) return;
				csp_prefill = false;
			}
			//all done, send values to listeners
			break;
		default:
			// Unknown commands are ignored and nothing is sent.
			return;
		}
		send_data();
	}
	
	private void reset_probevals() {
			csp_val.serial_number = null;
			csp_val.calibration_date = null;
			csp_val.alpha_cps = 0.0;
			csp_val.beta_cps = 0.0;
			csp_val.alpha_bqpcm2 = 0.0;
			csp_val.beta_bqpcm2 = 0.0;
			// Slot contents are not cleared, but resetting the index and prefill means four new
			// samples overwrite them before any send.
			csp_cps_buf_beta_n = 0;
			csp_cps_buf_alpha_n = 0;
			csp_prefill = true;
	}
	
	private boolean send_data() {
		Bundle b = new Bundle();
		b.putParcelable(null, csp_val);
		Message msg = Message.obtain(null, NorvolinConstants.NEWVALUE, NorvolinConstants.PT_CSP_BT, 0);
		msg.setData(b);
		// If delivery to the client fails, the run loop ends.
		if (!service.sendToClient(msg)) {
			done = true;
			return false;
		}
		return true;
	}
	
	/**
	 * run() disconnects on its next pass and then reconnects.
	 */
	private volatile boolean reset_bt = false;
	public void resetBt() {
		reset_bt = true;
	}
	
}
