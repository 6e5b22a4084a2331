/*
 * Holds a place's id, names, region, country, district and coordinates, and carries them across
 * Android Parcels. writeToParcel writes the fields in a fixed order, the Parcel constructor reads
 * them back in that same order, and LocationCreator builds instances through that constructor. Two
 * display getters share one builder field and clear it on each call.
 */
package com.syvanex.forecaweather.provider;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Location implements Parcelable {

    public String id;

    public String name;

    public String region;
    public String country;
    public String district;
    public double latitude, longitude;

    public Location() {
        name = null;
        id = null;
        region = null;
        country = null;
        district = null;
        latitude = 0;
        longitude = 0;
    }

    //
    // Parcelable details
    //

    public static final Parcelable.Creator CREATOR = new LocationCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    public static class LocationCreator implements Parcelable.Creator<Location> {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any added field must go at the same
     * position in both methods.
     */
    public Location(Parcel in) {
        id = in.readString();
        name = in.readString();
        region = in.readString();
        country = in.readString();
        district = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeString(country);
        dest.writeString(district);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Reused by both name getters instead of a new builder per call; each getter resets its length
     * to zero first.
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Appends the name, then the region if it is non-empty, otherwise the country; name "Paris",
     * empty region and country "France" give "Paris, France". A null name is appended as "null".
     */
    public final String getFullName() {
        StringBuilder bbb = buffer;
        bbb.setLength(0);

        final String n = name;
        final String r = region;
        final String c = country;

        bbb.append(n);

        if (!TextUtils.isEmpty(r)) {
            bbb.append(", ");
            bbb.append(r);
        } else if (!TextUtils.isEmpty(c)) {
            bbb.append(", ");
            bbb.append(c);
        }

        return bbb.toString();
    }

    /**
     * Puts ", " only when both the district and the country are non-empty; "Soho" and "UK" give
     * "Soho, UK", and both empty give "".
     */
    public final String getShortName() {
        StringBuilder bbb = buffer;
        bbb.setLength(0);

        final String d = district;
        final String c = country;

        final boolean empty = TextUtils.isEmpty(d);

        if (!empty) {
            bbb.append(d);
        }

        if (!TextUtils.isEmpty(c)) {
            if (!empty) {
                bbb.append(", ");
            }
            bbb.append(c);
        }

        return bbb.toString();
    }
}
