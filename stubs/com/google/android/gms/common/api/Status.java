// Stand-in for the Play services result status, which is not served as a jar; only its type is used.
package com.google.android.gms.common.api;

public final class Status {
}
