/*
 * Holds a place's key, names and coordinates, passes it through a Parcel and formats it for
 * display. writeFields and readFromParcel must keep the same field order, key through longitude,
 * because Parcel values are read back by position. buffer is not parceled.
 */
package com.syvanex.forecaweather.provider;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PWLocation implements Parcelable {
    public String key = null;
    public String name = null;
    public String district = null;
    public String region = null;
    public String country = null;
    public double latitude = 0;
    public double longitude = 0;
    /**
     * getShortName and getFullName both reuse this buffer and clear it first. Each returns a new
     * String, but two threads formatting the same object would share the buffer.
     */
    public StringBuilder buffer = new StringBuilder();

    /**
     * Appends name, then the district when it is non-empty, otherwise the region when that is
     * non-empty. For example, name N with an empty district and region R gives N, R.
     */
    public static void appendLocationParts(
            StringBuilder sb, String name, String district, String region) {
        sb.append(name);
        if (TextUtils.isEmpty(district)) {
            if (!TextUtils.isEmpty(region)) {
                sb.append(", ").append(region);
            }
        } else {
            sb.append(", ").append(district);
        }
    }

    public void readFromParcel(Parcel in) {
        key = in.readString();
        name = in.readString();
        district = in.readString();
        region = in.readString();
        country = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Joins country and region with a comma only when both are present. Both empty gives an empty
     * string.
     */
    public String getShortName() {
        StringBuilder sb = buffer;
        sb.setLength(0);
        boolean nonEmptyCountry = !TextUtils.isEmpty(country);
        if (nonEmptyCountry) {
            sb.append(country);
        }
        if (!TextUtils.isEmpty(region)) {
            if (nonEmptyCountry) {
                sb.append(", ");
            }
            sb.append(region);
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        StringBuilder sb = buffer;
        sb.setLength(0);
        appendLocationParts(sb, name, district, region);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeFields(Parcel dest) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(district);
        dest.writeString(region);
        dest.writeString(country);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest);
    }

    public PWLocation() {
    }

    public static final Parcelable.Creator<PWLocation> CREATOR = new Parcelable.Creator<PWLocation>() {
        @Override
        public PWLocation createFromParcel(Parcel in) {
            return new PWLocation(in);
        }

        @Override
        public PWLocation[] newArray(int size) {
            return new PWLocation[size];
        }
    };

    /**
     * CREATOR uses this constructor, which reads the fields in the order writeFields wrote them.
     */
    public PWLocation(Parcel in) {
        readFromParcel(in);
    }
}
