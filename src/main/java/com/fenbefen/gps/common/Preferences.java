/*
 * Keeps app settings, "don't ask again" flags and per-tip show counts in one JSON document stored
 * in the .prefs file under the GPS storage directory. The file is read lazily on first access. The
 * settings, dont_asks and ui_tips sub-objects are fetched or created and attached to that root, so
 * edits to them change the root directly. Typed getters go through loadValue, which caches each
 * PrefKey's value by ordinal and falls back to defaultValue. setValue, setDontAsk and consumeTip
 * only change memory; nothing reaches disk until save() copies the cache and tip counts into the
 * JSON and rewrites the whole file.
 */
package com.fenbefen.gps.common;

import android.content.Context;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.BoundingBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class Preferences {
    public static final File prefsFile = new File(GPSService.getStorageDirectory(), ".prefs");
    final Context context;
    JSONObject root;
    JSONObject settings;
    JSONObject dontAsks;
    JSONObject uiTips;
    /**
     * Remaining show counts per UiTip, indexed by ordinal; loaded on first use and written back
     * into ui_tips only by save().
     */
    int[] tipCounts;
    /**
     * Cached value per PrefKey, indexed by ordinal; null means not loaded, or no stored value and
     * no default, so loadValue reads the JSON again on the next call.
     */
    Object[] cache = new Object[PrefKey.values().length];

    public Preferences(Context context) {
        this.context = context;
    }

    /**
     * Reads the whole file into one buffer sized by available(). A missing, unreadable or
     * unparsable file leaves an empty root, so reads yield defaults and the next save overwrites
     * the file.
     */
    private JSONObject loadRoot() {
        if (root == null) {
            InputStream in = null;
            try {
                in = new FileInputStream(prefsFile);
                byte[] data = new byte[in.available()];
                in.read(data);
                root = new JSONObject(new String(data));
            } catch (Exception ignore) {
            }
            if (root == null) {
                root = new JSONObject();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return root;
    }

    private JSONObject getDontAsks() {
        JSONObject root = loadRoot();
        if (dontAsks == null) {
            // optJSONObject gives null for a missing or non-object entry; a new empty object is
            // then attached to root, so flags put into it are included when save() serializes
            // root.
            dontAsks = root.optJSONObject("dont_asks");
            if (dontAsks == null) {
                dontAsks = new JSONObject();
                try {
                    root.put("dont_asks", dontAsks);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return dontAsks;
    }

    private JSONObject getSettings() {
        JSONObject root = loadRoot();
        if (settings == null) {
            settings = root.optJSONObject("settings");
            if (settings == null) {
                settings = new JSONObject();
                try {
                    root.put("settings", settings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return settings;
    }

    private synchronized JSONObject getUiTips() {
        JSONObject root = loadRoot();
        if (uiTips == null) {
            uiTips = root.optJSONObject("ui_tips");
            if (uiTips == null) {
                uiTips = new JSONObject();
                try {
                    root.put("ui_tips", uiTips);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return uiTips;
    }

    private synchronized int[] getTipCounts() {
        if (tipCounts == null) {
            JSONObject uiTips = getUiTips();
            UiTip[] tips = UiTip.values();
            tipCounts = new int[tips.length];
            for (UiTip tip : tips) {
                // A tip not yet in ui_tips starts at 20 showings, except MAP_SELECTED, which
                // starts at Integer.MAX_VALUE.
                tipCounts[tip.ordinal()] = uiTips.optInt(tip.name(), tip == UiTip.MAP_SELECTED ? Integer.MAX_VALUE : 20);
            }
        }
        return tipCounts;
    }

    /**
     * Called from save() so the counts are copied into ui_tips before the file is written; if the
     * counts were never loaded, ui_tips is left as it was read.
     */
    private synchronized void saveTipCounts() {
        if (tipCounts != null) {
            JSONObject uiTips = getUiTips();
            for (UiTip tip : UiTip.values()) {
                try {
                    uiTips.put(tip.name(), tipCounts[tip.ordinal()]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final boolean isDontAsk(String message) {
        return getDontAsks().optBoolean(message);
    }

    public final void setDontAsk(String message) {
        JSONObject obj = getDontAsks();
        try {
            obj.put(message, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers true and uses up one showing while the count is not zero. For example, a fresh tip
     * answers true 20 times and then false.
     */
    public final boolean consumeTip(UiTip tip) {
        int[] tipCounts = getTipCounts();
        if (tipCounts[tip.ordinal()] == 0) {
            return false;
        }
        tipCounts[tip.ordinal()]--;
        return true;
    }

    /**
     * Fallback for keys with no stored value. AGPSAutoUpdateInterval evaluates to 43200000L, and
     * every other LONG key gets 0L, so the Long cast in loadValue never unboxes null. The
     * remaining keys return null; for DefaultContentDownloaded, loadValue then reads false.
     */
    private static Object defaultValue(PrefKey key) {
        switch (key) {
        case IsImperial:
            return true;
        case CurrentArea:
            return new BoundingBox(61.460036315027416, -23.123518907482662, -11.47947956087602, 66.87648109251734);
        case AGPSAutoUpdateInterval:
            return 86400000L / 2;
        case MapTypeId:
            return "";
        default:
            switch (key.type) {
            case LONG:
                return 0L;
            }
            return null;
        }
    }

    /**
     * Serves the cache first. On a miss it reads the entry from settings according to the key's
     * ValueType, then caches either that value or the default.
     */
    private synchronized Object loadValue(PrefKey key) {
        Object result = cache[key.ordinal()];
        if (result == null) {
            JSONObject settings = getSettings();
            switch (key.type) {
            case BOOLEAN:
                Object defaultBoolean = defaultValue(key);
                // A BOOLEAN key without a Boolean default reads as false when it is absent.
                result = settings.optBoolean(key.name(), defaultBoolean instanceof Boolean ? (Boolean) defaultBoolean : false);
                break;
            case LONG:
                result = settings.optLong(key.name(), (Long) defaultValue(key));
                break;
            case LAT_LON_RECT:
                JSONObject rect = settings.optJSONObject(key.name());
                if (rect != null) {
                    // Reads the four edge fields that save() writes; optDouble gives NaN for a
                    // missing field.
                    result = new BoundingBox(rect.optDouble("left"), rect.optDouble("top"), rect.optDouble("right"), rect.optDouble("bottom"));
                }
                break;
            case STRING:
                // With a null fallback, optString returns null when the key is absent, which sends
                // control to the default branch below.
                result = settings.optString(key.name(), null);
                break;
            }

            if (result != null) {
                setValue(key, result);
            } else {
                // With no stored value and no default (SortType, for example), nothing is cached
                // and null is returned, so every call looks in the JSON again.
                Object defaultValue = defaultValue(key);
                if (defaultValue != null) {
                    setValue(key, result = defaultValue);
                }
            }
        }
        return result;
    }

    /**
     * Changes only the in-memory cache. The value must match the key's ValueType (Boolean, Long,
     * String or BoundingBox), because the getters and the rectangle branch of save() cast it.
     */
    public final synchronized void setValue(PrefKey key, Object value) {
        cache[key.ordinal()] = value;
    }

    /**
     * Writes every non-null cached value into settings, then the tip counts, then writes the
     * serialized root over the file. A value that throws while being put is skipped without
     * affecting other keys, and a failed open or write gives the caller no indication.
     */
    public final void save() {
        JSONObject settings = getSettings();
        PrefKey[] keys = PrefKey.values();
        for (int i = 0; i < keys.length; i++) {
            Object value = cache[i];
            if (value != null) {
                PrefKey pref = keys[i];
                try {
                    switch (pref.type) {
                    case BOOLEAN:
                        settings.put(pref.name(), value);
                        break;
                    case LONG:
                        settings.put(pref.name(), value);
                        break;
                    case STRING:
                        settings.put(pref.name(), value.toString());
                        break;
                    case LAT_LON_RECT:
                        JSONObject rect = new JSONObject();
                        BoundingBox bb = (BoundingBox) value;
                        rect.put("left", bb.topLeft.getLongitude());
                        rect.put("top", bb.topLeft.getLatitude());
                        rect.put("right", bb.bottomRight.getLongitude());
                        rect.put("bottom", bb.bottomRight.getLatitude());
                        // stored as an object so that loadValue can read it back
                        settings.put(pref.name(), rect);
                        break;
                    }
                } catch (Exception ignore) {
                }
            }
        }

        saveTipCounts();

        // Creates the storage directory if needed so that the first save can open the file.
        prefsFile.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(prefsFile);
            out.write(loadRoot().toString().getBytes());
        } catch (Exception ignore) {
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BOOLEAN keys do not yield null here, because optBoolean returns a primitive that loadValue
     * caches.
     */
    public final boolean getBoolean(PrefKey key) {
        return (Boolean) loadValue(key);
    }

    public final Long getLong(PrefKey key) {
        return (Long) loadValue(key);
    }

    /**
     * Returns null for STRING keys with no stored value and no default, such as SortType and
     * DashBoardName.
     */
    public final String getString(PrefKey key) {
        return (String) loadValue(key);
    }

    public final BoundingBox getRect(PrefKey key) {
        return (BoundingBox) loadValue(key);
    }
}
