package fi.norvolin.android.probeif;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Temperature probe reading that is passed between processes as a Parcel. Bit 0 of status marks
 * a button press; value_1 and value_2 are the two channels.
 */
public class NorvolinTemperProbe implements Parcelable {
	public int status;
	public double value_1, value_2;
	public int bat_mV;
	public double bat_temper;
	public byte channel_1_status, channel_2_status;
	public String serial_number, calibration_date;

	public NorvolinTemperProbe() {
	}

	/*
	* Reads data from p in the same order as in writeToParcel.
	*/
	public NorvolinTemperProbe(Parcel p) {
		status = p.readInt();
		value_1 = p.readDouble();
		value_2 = p.readDouble();
		bat_mV = p.readInt();
		bat_temper = p.readDouble();
		channel_1_status = p.readByte();
		channel_2_status = p.readByte();
		serial_number = p.readString();
		calibration_date = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeDouble(value_1);
		dest.writeDouble(value_2);
		dest.writeInt(bat_mV);
		dest.writeDouble(bat_temper);
		dest.writeByte(channel_1_status);
		dest.writeByte(channel_2_status);
		dest.writeString(serial_number);
		dest.writeString(calibration_date);
	}

	public static final Parcelable.Creator<NorvolinTemperProbe> CREATOR
			= new Parcelable.Creator<NorvolinTemperProbe>() {
		public NorvolinTemperProbe createFromParcel(Parcel in) {
			return new NorvolinTemperProbe(in);
		}

		public NorvolinTemperProbe[] newArray(int size) {
			return new NorvolinTemperProbe[size];
		}
	};

}
