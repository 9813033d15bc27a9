/*
 * Parcelable holder pairing a Status with a List, plus a version number that the public
 * constructor fixes at 1.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.List;

public class hl$b
  implements SafeParcelable
{
  public static final nh CREATOR = new nh();
  final int c;
  public Status a;
  public List b;

  public hl$b()
  {
    this.c = 1;
  }

  hl$b(int versionCode, Status status, List results)
  {
    this.c = versionCode;
    this.a = status;
    this.b = results;
  }

  @Override
  public int describeContents()
  {
    // Zero reports that the parcelled form holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    nh.a(this, parcel, flags);
  }
}
