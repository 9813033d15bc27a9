// Stand-in for the licence library's obfuscator (see LicenseChecker): it stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Ignores its arguments, where the library derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
