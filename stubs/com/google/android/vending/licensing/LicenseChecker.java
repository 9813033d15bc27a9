// Stand-in for the licence library's checker, which is not served as a jar and whose licence
// server cannot be reached here: every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once, where the library first asks Google Play's licence server.
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
