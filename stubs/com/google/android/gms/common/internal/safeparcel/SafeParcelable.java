// Stand-in for the Play services parcelable marker, which is not served as a jar.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
