/*
 * Rebuilds CommonLocation objects from a Parcel through its Parcel constructor, and makes typed
 * arrays for Parcelable unmarshalling.
 */
package cn.telmelin.com.telmelin.calibrate.location;

import android.os.Parcel;
import android.os.Parcelable;

class CommonLocationCreator implements Parcelable.Creator<CommonLocation> {
    public CommonLocation createFromParcel(Parcel in) {
        return new CommonLocation(in);
    }

    public CommonLocation[] newArray(int size) {
        return new CommonLocation[size];
    }
}
