// Stand-in for the licence library's policy type (see LicenseChecker).
package com.google.android.vending.licensing;

public interface Policy {

    /** The only answer this stand-in gives: the app is not licensed. */
    int NOT_LICENSED = 1;
}
