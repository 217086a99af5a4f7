/*
 * Holds one probe reading (status flags, channel, alpha and beta values in two units, serial
 * number and calibration date) and makes it Parcelable so it can travel inside a Message bundle.
 * The Parcel constructor and writeToParcel must handle the fields in the same order, and CREATOR
 * routes unparceling to that constructor. ETIService uses its status constants for its own record.
 */
package fi.norvolin.android.probeif;

import android.os.Parcel;
import android.os.Parcelable;

public class NorvolinCSPProbe implements Parcelable {
	public int status;
	public int channel;
	public double alpha_bqpcm2, beta_bqpcm2, alpha_cps, beta_cps;
	public String serial_number, calibration_date;
		
	// static constants
	public static final int PROBE_UNKNOWN = 0xFFFF;
	public static final int PROBE_UNCALIBRATED = 1 << 15;
	public static final int PROBE_BKG_ERR = 1 << 12;
	public static final int PROBE_FRAM_ERR = 1 << 6;
	public static final int PROBE_INITIALIZING = 1 << 7;
	public static final int PROBE_ERROR = 1 << 0;
	public static final int PROBE_SATURATED = 1 << 1;
	public static final int PROBE_OK = 0;
	public static final int PROBE_POWER_ERR = 1 << 4;
	/**
	 * The three approval flags use bits 8, 9 and 10 and can be combined with one another.
	 */
	public static final int PROBE_APRV_DRACNTM = 1 << 8;
	public static final int PROBE_APRV_INTTEGRDOSE = 2 << 8;
	public static final int PROBE_APRV_DATALOG = 4 << 8;
	public static final int PROBE_HVPOWER_ERR = 1 << 5;

	
	public static final int  CHANNEL_ALPHA = 1;
	public static final int  CHANNEL_BETA = 2;
	
	/*
	* Empty constructor.
	*/
	public NorvolinCSPProbe() {
        // A new record starts as PROBE_UNKNOWN, not PROBE_OK.
        status = PROBE_UNKNOWN;
        channel = 0;
        alpha_bqpcm2 = 0.0;
        beta_bqpcm2 = 0.0;
		alpha_cps = 0.0;
		beta_cps = 0.0;
		serial_number = null;
		calibration_date = null;
	}
	
	/*
	* Constructor using copy from Parcel p.
	* Reads data from p in the same order as in writeToParcel.
	*/
	public NorvolinCSPProbe(Parcel p) {
        // Must read in exactly the order writeToParcel writes; a field added to one must be added
        // to the other at the same position.
        status = p.readInt();
        channel = p.readInt();
        alpha_bqpcm2 = p.readDouble();
        beta_bqpcm2 = p.readDouble();
        alpha_cps = p.readDouble();
        beta_cps = p.readDouble();
        serial_number = p.readString();
        calibration_date = p.readString();
	}

	/*
	* @return A NorvolinCSPProbe object with empty initial values.
	*/
	public static NorvolinCSPProbe getEmptyReading() {
		return new NorvolinCSPProbe();
	}
	
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(channel);
        dest.writeDouble(alpha_bqpcm2);
        dest.writeDouble(beta_bqpcm2);
        dest.writeDouble(alpha_cps);
        dest.writeDouble(beta_cps);
        dest.writeString(serial_number);
        dest.writeString(calibration_date);
	}

    /**
     * Android finds this field by the name CREATOR when rebuilding the object from a Parcel.
     */
    public static final Parcelable.Creator<NorvolinCSPProbe> CREATOR
    = new Parcelable.Creator<NorvolinCSPProbe>() {
    public NorvolinCSPProbe createFromParcel(Parcel in) {
        return new NorvolinCSPProbe(in);
    }

    public NorvolinCSPProbe[] newArray(int size) {
        return new NorvolinCSPProbe[size];
    }
};

}
