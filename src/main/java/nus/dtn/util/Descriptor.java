/*
 * Wraps one int code as a Parcelable value that can cross a Binder call, and compares and hashes
 * it by that code alone.
 */
package nus.dtn.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handle for an (upper layer, user) pair in the forwarding layer. Two
 * descriptors are equal when their codes are equal. The code can be rewritten
 * in place, so a descriptor already handed out can take a new component's code.
 */
public class Descriptor implements Parcelable {

	public Descriptor(int descriptor) {
		this.descriptor = descriptor;
	}

	public int getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(int descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public int hashCode() {
		// Returning the code itself keeps hashCode consistent with equals, since equal codes hash
		// alike.
		return descriptor;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject)
			return true;
		// Comparing exact classes rather than using instanceof means a subclass instance never
		// equals a plain Descriptor with the same code.
		if (otherObject == null || !getClass().equals(otherObject.getClass()))
			return false;
		return descriptor == ((Descriptor) otherObject).descriptor;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Only the int is written, so createFromParcel reads it back into a new Descriptor with
		// the same code.
		out.writeInt(descriptor);
	}

	public static final Parcelable.Creator<Descriptor> CREATOR =
		new Parcelable.Creator<Descriptor>() {
			public Descriptor createFromParcel(Parcel in) {
				return new Descriptor(in.readInt());
			}

			public Descriptor[] newArray(int size) {
				return new Descriptor[size];
			}
		};

	private int descriptor;
}
