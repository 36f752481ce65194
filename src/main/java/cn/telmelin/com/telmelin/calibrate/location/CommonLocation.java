/*
 * Holds a region, a list of place names read as province then city, and a carrier string, and can
 * travel in a Parcel. writeToParcel writes region, name count, the names array only when the count
 * is positive, carrier, then the valid flag as 0 or 1. readFromParcel reads in the same order, so
 * both must change together.
 */
package cn.telmelin.com.telmelin.calibrate.location;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonLocation implements Parcelable {
    public static final Creator CREATOR = new CommonLocationCreator();
    private String region;
    private String[] names;
    private String carrier;
    private boolean valid = false;

    public CommonLocation() {
    }

    CommonLocation(final Parcel in) {
        readFromParcel(in);
    }

    public CommonLocation(final String region, final String code, final String simOperator, final String... names) {
        this.region = region;
        this.names = names;
        carrier = code;
    }

    public void setRegion(final String region) {
        this.region = region;
    }

    public void setNames(final String... names) {
        this.names = names;
    }

    /**
     * Index 0 is the province and index 1 the city; each getter returns null when the array is too
     * short.
     */
    public String getProvince() {
        return hasProvince() ? names[0] : null;
    }

    public boolean hasProvince() {
        return names != null && names.length > 0;
    }

    public String getCity() {
        return hasCity() ? names[1] : null;
    }

    public boolean hasCity() {
        return names != null && names.length > 1;
    }

    public boolean hasNames() {
        return names != null && names.length != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(region);
        if (names != null && names.length > 0) {
            dest.writeInt(names.length);
            dest.writeStringArray(names);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(carrier);
        dest.writeInt(valid ? 1 : 0);
    }

    public void readFromParcel(final Parcel in) {
        region = in.readString();
        final int namesLen = in.readInt();
        // With a zero count, names keeps its previous value, which is null for a newly created
        // object.
        if (namesLen > 0) {
            names = new String[namesLen];
            in.readStringArray(names);
        }
        carrier = in.readString();
        valid = in.readInt() == 1;
    }
}
