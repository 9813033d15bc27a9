// Replacement for the file-name helper library the app was built with, which is not served:
// turns a title into a safe file base name.
package lib.util.text;

public final class FileNames {

    private FileNames() {
    }

    /** Replaces each character that a file system may refuse with '_' and trims the ends. */
    public static String sanitize(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() ? "_" : safe;
    }
}
