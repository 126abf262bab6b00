/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a binder call: a code (0 for success) and a text.
 */
public class ErrorCode implements Parcelable {

	private int errorCode;
	private String errorString;

	public int errorCode() {
		return errorCode;
	}

	public String errorString() {
		return errorString;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorString);
	}

	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorString = in.readString();
	}
}
