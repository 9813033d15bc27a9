package com.fenbefen.gps.tilecache;

import com.fenbefen.gps.FidgetApplication;

import java.io.File;

public final class TileUrlMapSource extends MapSource {
    final String urlTemplate;
    final String id2;
    File cacheDir;
    
    /**
     * Each map caches under <app cache>/com.fenbefen.gps/cache/<id>, and the directory is created
     * here.
     */
    public TileUrlMapSource(String s, String urlTemplate, String id, String copyright)
    {
        super(s, id, copyright);
        this.urlTemplate = urlTemplate;
        id2 = id;
        cacheDir = new File(new File(FidgetApplication.getInstance().getCacheDir(), "com.fenbefen.gps"), "cache");
        File dir = new File(cacheDir, id);
        dir.mkdirs();
        cacheDir = dir;
    }

    /**
     * Only the first %x, %y and %z are replaced, and a missing placeholder is skipped. Example:
     * .../%z/%x/%y.jpg with x=3, y=5, zoom=2 gives .../2/3/5.jpg.
     */
    public final String buildUrl(int x, int y, int zoom)
    {
        StringBuilder stringbuilder = new StringBuilder(urlTemplate);
        replacePlaceholder(stringbuilder, "%x", x);
        replacePlaceholder(stringbuilder, "%y", y);
        replacePlaceholder(stringbuilder, "%z", zoom);
        return stringbuilder.toString();
    }

    private static boolean replacePlaceholder(StringBuilder stringbuilder, String s, int i)
    {
        boolean flag = false;
        int j = stringbuilder.indexOf(s);
        if(j >= 0)
        {
            flag = true;
            stringbuilder.replace(j, j + s.length(), Integer.toString(i));
        }
        return flag;
    }

    @Override
    public final boolean isOnline()
    {
        return true;
    }

    public final File getCacheDir2()
    {
        return cacheDir;
    }

}
