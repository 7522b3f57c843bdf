// Stand-in for the AMap SDK's AMapOptions: only its Parcelable CREATOR, which the app touches to
// see whether the SDK is packaged.
package com.amap.api.maps;

import android.os.Parcel;
import android.os.Parcelable;

public class AMapOptions implements Parcelable {
    public static final Parcelable.Creator<AMapOptions> CREATOR = new Parcelable.Creator<AMapOptions>() {
        @Override
        public AMapOptions createFromParcel(Parcel source) {
            return new AMapOptions();
        }

        @Override
        public AMapOptions[] newArray(int size) {
            return new AMapOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
