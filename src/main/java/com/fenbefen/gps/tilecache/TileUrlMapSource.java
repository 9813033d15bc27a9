/*
 * Map source built on an HTTP tile URL template with %x, %y and %z placeholders. Each source has
 * its own cache directory, which CacheScanner indexes.
 */
package com.fenbefen.gps.tilecache;

import com.fenbefen.gps.FidgetApplication;

import java.io.File;

public final class TileUrlMapSource extends MapSource {
    final String urlTemplate;
    File cacheDir;
    
    /**
     * Each map caches under <app cache>/com.fenbefen.gps/cache/<id>, and the directory is created
     * here.
     */
    public TileUrlMapSource(String name, String urlTemplate, String id, String copyright)
    {
        super(name, id, copyright);
        this.urlTemplate = urlTemplate;
        // cacheDir first holds the shared parent and is then replaced by the per-id child.
        cacheDir = new File(new File(FidgetApplication.getInstance().getCacheDir(), "com.fenbefen.gps"), "cache");
        File dir = new File(cacheDir, id);
        dir.mkdirs();
        cacheDir = dir;
    }

    public final String buildUrl(int x, int y, int zoom)
    {
        StringBuilder stringbuilder = new StringBuilder(urlTemplate);
        // Only the first occurrence of each placeholder is replaced. For example,
        // ".../%z/%x/%y.jpg" with x 3, y 5 and zoom 12 gives ".../12/3/5.jpg".
        replacePlaceholder(stringbuilder, "%x", x);
        replacePlaceholder(stringbuilder, "%y", y);
        replacePlaceholder(stringbuilder, "%z", zoom);
        return stringbuilder.toString();
    }

    /**
     * Reports whether the placeholder was found. buildUrl ignores this, so a template without a
     * given placeholder is left unchanged for that value.
     */
    private static boolean replacePlaceholder(StringBuilder stringbuilder, String placeholder, int value)
    {
        boolean replaced = false;
        int index = stringbuilder.indexOf(placeholder);
        if(index >= 0)
        {
            replaced = true;
            stringbuilder.replace(index, index + placeholder.length(), Integer.toString(value));
        }
        return replaced;
    }

    @Override
    public final boolean isOnline()
    {
        return true;
    }

    public final File getCacheDir()
    {
        return cacheDir;
    }

}
