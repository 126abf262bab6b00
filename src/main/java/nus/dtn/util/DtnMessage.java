/*
 * Carries a message's content as a byte array that can be written to an Android Parcel and rebuilt
 * from it.
 */
package nus.dtn.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message carried by the forwarding layer: its content as bytes.
 */
public class DtnMessage implements Parcelable {

	public DtnMessage(byte[] content) {
		// The array is kept as given, not copied, so later changes by the caller show through
		// getContent.
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// writeByteArray pairs with createByteArray on the read side, which yields a fresh array
		// with the same bytes.
		out.writeByteArray(content);
	}

	public static final Parcelable.Creator<DtnMessage> CREATOR =
		new Parcelable.Creator<DtnMessage>() {
			public DtnMessage createFromParcel(Parcel in) {
				return new DtnMessage(in.createByteArray());
			}

			public DtnMessage[] newArray(int size) {
				return new DtnMessage[size];
			}
		};

	private byte[] content;
}
