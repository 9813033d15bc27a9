// Stand-in for the Play services creator of hl$b, which is not served as a jar: it writes the
// version code and reads it back, with no status or results.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class nh implements Parcelable.Creator<hl$b> {

    static void a(hl$b item, Parcel parcel, int flags) {
        parcel.writeInt(item.c);
    }

    @Override
    public hl$b createFromParcel(Parcel parcel) {
        return new hl$b(parcel.readInt(), null, null);
    }

    @Override
    public hl$b[] newArray(int size) {
        return new hl$b[size];
    }
}
