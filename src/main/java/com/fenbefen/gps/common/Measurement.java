/*
 * Lists the readings the app can show, each with metric and imperial unit labels and a factor from
 * metric to imperial. The IsImperial preference decides whether getActualUnits, getActualMul and
 * scaleToUnits use the imperial label and factor. Constants built with two arguments keep null
 * units and factor 1 and are not convertible, whatever units are passed. Only altitude needs
 * rounding.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.FidgetApplication;

public enum Measurement
{
    nodata(null, null), 
    test(null, null), altitude("m", "ft", 3.2808399), baro_altitude("m", "ft", 3.2808399), accuracy("m", "ft", 3.2808399), speed("km/h", "mph", 0.621371192), latitude("\260", "\260", 1.0), longitude("\260", "\260", 1.0), 
    compass("\260", "\260", 1.0), battery("%", "%", 1.0), actual_bearing("\260", "\260", 1.0), 
    compass_minus_actial_bearing("\260", "\260", 1.0), target_bearing("\260", "\260", 1.0), compass_minus_target_bearing("\260", "\260", 1.0), target_distance("km", "ml", 0.621371192), target_name(null, null), num_satellites_in_fix(null, null), num_satellites(null, null), num_satellites_combined(null, null), 
    copyright(null, null);

    Measurement(String metric, String imperial)
    {
        multiplier = 1.0D;
        needsRound = false;
        convertible = false;
        metricUnits = null;
        imperialUnits = null;
    }

    /**
     * toImperial converts metric to imperial, e.g. an altitude of 100 m × 3.2808399 ≈ 328.08 ft.
     */
    Measurement(String metric, String imperial, double toImperial)
    {
        multiplier = 1.0D;
        needsRound = false;
        convertible = true;
        metricUnits = metric;
        imperialUnits = imperial;
        multiplier = toImperial;
    }

    public final boolean isNeedsRound()
    {
        return needsRound;
    }

    public final String getMetric()
    {
        return metricUnits;
    }

    public final String getImperial()
    {
        return imperialUnits;
    }

    public final double getMul()
    {
        return multiplier;
    }

    public final boolean isConvertible()
    {
        return convertible;
    }

    public final String getActualUnits()
    {
        return FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial) ? getImperial() : getMetric();
    }

    /**
     * Returns the factor to multiply a metric value by, e.g. speed gives 0.621371192 when imperial
     * and 1 otherwise.
     */
    public final double getActualMul()
    {
        return FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial) ? multiplier : 1.0D;
    }

    /**
     * Example: a speed of 100 km/h gives about 62.14 when imperial; readings with factor 1, such
     * as degrees, stay unchanged.
     */
    public final double scaleToUnits(double value)
    {
        return FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial) ? value * multiplier : value;
    }

    double multiplier;
    boolean needsRound;
    private final boolean convertible;
    private final String metricUnits;
    private final String imperialUnits;

    static 
    {
        // Set after construction because both constructors start needsRound at false.
        altitude.needsRound = true;
    }
}
