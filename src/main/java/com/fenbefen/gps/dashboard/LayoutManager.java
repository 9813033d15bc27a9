/*
 * Keeps a static registry of dashboard layouts keyed by the "name" in their JSON, tracks which one
 * is active, and builds gauges for it. selectLayout or registerLayout marks a layout pending. The
 * next applyLayout call on a DashboardManager releases the old gauges and creates one gauge per
 * valid JSON element, each with its smoothing filter. It then clears the pending mark and posts
 * the active layout to every listener. downloadLayout fetches a layout file in the background, and
 * its callback reloads the file once done. Public methods that touch the layout list, the
 * selection or the listeners synchronize on the class.
 */
package com.fenbefen.gps.dashboard;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.DataType;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.format.AndroidResource;
import com.fenbefen.gps.format.ResourceSource;
import com.fenbefen.gps.gl.OverlayGroup;
import com.fenbefen.gps.gl.ReadoutGauge;
import com.fenbefen.gps.gl.ToastUtil;
import com.fenbefen.gps.tilecache.DownloadTaskListener;
import com.fenbefen.gps.tilecache.DownloadTask;
import com.fenbefen.gps.track.filter.KalmanFilter;
import com.fenbefen.gps.track.filter.SmoothingFilter;
import com.fenbefen.gps.ui.LabeledPoint;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages various dashboard layouts
 */
public final
class LayoutManager {

    /**
     * Names of layout files whose download is running. downloadLayout adds a name and
     * DownloadCallback removes it when the task finishes, whether or not it succeeded. It is
     * touched outside the class lock, and Vector's own methods are synchronized.
     */
    static Vector downloading = new Vector();

    /**
     * The layout waiting to be applied and the currently selected layout
     */
    private static Dashboard pendingLayout,
            activeLayout;
    /**
     * Registered layouts in registration order. Names are unique because registerLayout rejects
     * duplicates and empty names.
     */
    private static ArrayList layouts = new ArrayList();
    /**
     * LayoutListener instances without duplicates; applyLayout notifies a snapshot array of them.
     */
    private static ArrayList listeners = new ArrayList();

    /**
     * Registers listener to be notified about future layout selection changes
     *
     * @param listener listener to add
     */
    public synchronized static
    void addListener(LayoutListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        // A listener added while a layout is already active gets that layout at once, posted like
        // any other notification, without waiting for the next applyLayout.
        if (activeLayout != null)
            notifyListeners(new LayoutListener[]{listener}, activeLayout);
    }

    /**
     * Removes listener to be notified about future layout selection changes
     *
     * @param listener listener to remove
     */
    public synchronized static
    void removeListener(LayoutListener listener) {
        listeners.remove(listener);
    }

    /**
     * Changes active dashboard layout
     *
     * @param name name of the layout to switch to
     *
     * @return Dashboard instance if we switched to new layout, null otherwise
     *
     * @see #getLayoutNames() known layout names.
     */
    public synchronized static
    Dashboard selectLayout(String name) {
        final Dashboard layout;
        // Reselecting the active layout or an unknown name returns null and changes nothing,
        // including the saved preference. A new selection only becomes pending, and gauges are
        // rebuilt at the next applyLayout.
        if ((layout = findLayout(name)) != null &&
                layout != activeLayout) {
            pendingLayout = layout;
            activeLayout = layout;
            FidgetApplication.getPrefsManager().setValue(PrefKey.DashBoardName, name);

            return layout;
        }
        return null;
    }

    /**
     * Adds specified layout to the list of known layouts unless its name is
     * empty or already taken.
     *
     * @param layout layout specification to add
     */
    public synchronized static
    void registerLayout(Dashboard layout) {
        if (layout != null) {
            final String name = layout.json.optString("name");
            // optString yields an empty string when "name" is missing, so nameless layouts are
            // dropped; with a duplicate name the earlier layout is kept.
            if (name.length() != 0 && findLayout(name) == null) {
                layouts.add(layout);
                // The first layout registered while none is active becomes both active and
                // pending, so the next applyLayout builds it without any selectLayout call.
                if (activeLayout == null)
                    pendingLayout = activeLayout = layout;
            }
        }
    }

    /**
     * Allocates required texture areas within dashboard root view. This method is
     * used internally and normally is called only once for each layout.
     *
     * @param dashboard active dashboard
     */

    public synchronized static
    void applyLayout(DashboardManager dashboard) {
        // With nothing pending the gauges already match the active layout, so there is no rebuild
        // and no listener notification.
        if (pendingLayout == null)
            return;

        // Every gauge in every per-type list is released before the map is cleared, so no gauge
        // from the old layout stays behind.
        for (int i = 0; i < dashboard.gaugesByType.size(); i++) {
            for (ReadoutGauge gauge : (ArrayList<ReadoutGauge>) dashboard.gaugesByType.valueAt(i))
                gauge.release();
        }
        dashboard.gaugesByType.clear();
        // The zoom range starts at min 1, max 0 and is widened below by each element's
        // min_detail_level. loaded stays false unless a test element is built.
        dashboard.minZoom = 1;
        dashboard.maxZoom = 0;
        dashboard.loaded = false;

        final Dashboard layout = pendingLayout;
        final JSONObject json = dashboard.dashboardJson = layout.json;

        dashboard.mainScreen.setTopPadding((float) json.optDouble("top_margin", 0.0));
        final JSONArray elements = json.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                final JSONObject element = elements.optJSONObject(i);
                // Elements without "data" fall back to "nodata". A name that Measurement.valueOf
                // rejects throws, is caught, and the element is logged and skipped.
                final String dataType = element.optString("data", "nodata");
                Measurement type = null;
                try {
                    type = Measurement.valueOf(dataType);
                } catch (Exception e) {
                    // unknown data type, reported below
                }

                if (type == null) {
                    dashboard.logger.log("Undefined data type " + dataType);
                    continue;
                }

                // rect is always parsed and used without a null check, while end_rect may come
                // back null.
                RectF rect = dashboard.parseRect(element, "rect", true, false);

                RectF track = dashboard.parseRect(element, "end_rect", false, true);

                // An element is kept if either rect or end_rect has an area; for example, an empty
                // rect with a non-empty end_rect still gets a gauge.
                if (rect.isEmpty() && (track == null || track.isEmpty())) {
                    dashboard.logger.log("Empty area (" + rect + ") is defined for " + type);
                    continue;
                }
                final OverlayGroup target;
                final String screen = element.optString("screen");
                // optString returns an empty string for a missing key, so elements without
                // "screen" go to the main screen. Any name other than main, dashboard or map is
                // logged and skipped.
                if (screen == null || screen.length() == 0 || "main".equals(screen)) {
                    target = dashboard.mainScreen;
                } else if ("dashboard".equals(screen)) {
                    target = dashboard.dashboardScreen;
                } else if ("map".equals(screen)) {
                    target = dashboard.mapScreen;
                } else {
                    target = null;
                }

                if (target == null) {
                    dashboard.logger.log("Undefined screen " + screen);
                    continue;
                }

                final String align = element.optString("align");
                final boolean rightAligned = align != null && align.equals("right");

                // Detail levels default to 1..Integer.MAX_VALUE, so by default a gauge is visible
                // at every level. Values default to the full double range.
                final int minVisible = element.optInt("min_detail_level", 1);
                final int maxVisible = element.optInt("max_detail_level", Integer.MAX_VALUE);

                final double minValue = element.optDouble("min_value", -Double.MAX_VALUE);
                final double maxValue = element.optDouble("max_value", Double.MAX_VALUE);
                final Object outMin = element.opt("angle_start");
                final Object outMax = element.opt("angle_end");
                // Angles are used only when both angle_start and angle_end are JSON numbers. For
                // example, "angle_start": "90" given as a string leaves the gauge non-circular and
                // its out range untouched.
                final boolean circular = outMax != null && outMin != null &&
                        outMax instanceof Number && outMin instanceof Number;
                double outAngleMin = 0.00, outAngleMax = 0.00;
                if (circular) {
                    outAngleMin = circular ? ((Number) outMin).doubleValue() : 0.00;
                    outAngleMax = circular ? ((Number) outMax).doubleValue() : 0.00;
                }

                final DataType gaugeType = dashboard.parseGaugeType(element);

                // Automatically adjust min/max to values present in layout
                // so we know how to adjust zoom level
                if (minVisible < dashboard.minZoom)
                    dashboard.minZoom = minVisible;
                // Trace: elements with min_detail_level 1, 3 and 2 leave minZoom 1 and maxZoom 3.
                // This runs before the gauge type check, so elements of an unsupported type still
                // widen the range.
                if (minVisible > dashboard.maxZoom)
                    dashboard.maxZoom = minVisible;

                final int MAX_DIGITS = 5;

                final ReadoutGauge readout;
                // Digital gauges get "digits" cells (default 5) and honour align. Image and string
                // gauges get one cell and are never right-aligned.
                switch (gaugeType) {
                    case digital:
                        readout = dashboard.createGauge(
                                gaugeType,
                                type, target,
                                element.optInt("digits", MAX_DIGITS),
                                rect, track,
                                type, rightAligned,
                                element
                        );
                        break;
                    case image:
                        readout = dashboard.createGauge(
                                gaugeType,
                                type, target,
                                1, rect,
                                track,
                                type, false,
                                element
                        );
                        // The sprite is written under the gauge's own lock, the same lock
                        // UpdateQueue.flush takes when writing cells, so a concurrent flush cannot
                        // interleave with it.
                        synchronized (readout) {
                            // add image sprite
                            final float width = readout.getAlpha();
                            final float height = readout.getSpacing();
                            final ResourceSource source = layout.source;
                            // An image name containing a dot is resolved through the layout's
                            // ResourceSource, giving null when the layout has none. Otherwise it
                            // is looked up as an Android resource by name, with "compass" if no
                            // name is given.
                            final String resId = element.optString("image", "compass");
                            readout.setCell(0,
                                    LabeledPoint.of(width, height,
                                            resId.indexOf('.') >= 0 ? source == null ? null : source.resolve(resId) :
                                                    AndroidResource.fromName(FidgetApplication.getInstance().getResources(), resId)));
                        }
                        break;
                    case string:
                        readout = dashboard.createGauge(
                                gaugeType,
                                type, target,
                                1, rect,
                                track,
                                type, false,
                                element
                        );
                        break;
                    // Other gauge types produce no gauge, and the element is dropped after already
                    // counting toward the zoom range.
                    default:
                        readout = null;
                        break;
                }

                if (readout != null) {
                    // Building a gauge for Measurement.test marks the dashboard as loaded.
                    if (type == Measurement.test)
                        dashboard.loaded = true;

                    readout.setMinVisible(minVisible);
                    readout.setMaxVisible(maxVisible);
                    readout.setMinValue(minValue);
                    readout.setMaxValue(maxValue);
                    if (circular) {
                        readout.setOutMin(outAngleMin);
                        readout.setOutMax(outAngleMax);
                    }

                    // reset readout
                    readout.refresh();

                    // The filter becomes the gauge's item. UpdateQueue.flush feeds raw values into
                    // it and shows its output. When filter_weights is absent, create receives
                    // whatever optDoubleArray returns for a missing key.
                    double[] kernel = DashboardManager.optDoubleArray(element, "filter_weights");
                    final SmoothingFilter filter = SmoothingFilter.create(kernel);
                    filter.setWrapAngles(element.optBoolean("filter_mode_circle"));
                    readout.setItem(filter);
                    // With use_derivative, a second filter is chained via setNext. It uses
                    // derivative_filter_weights if given, else the first filter's weights. flush
                    // then shows the chained filter's value instead of the first one's.
                    if (element.optBoolean("use_derivative")) {
                        final double[] derivativeKernel = DashboardManager.optDoubleArray(element, "derivative_filter_weights");
                        if (derivativeKernel != null)
                            kernel = derivativeKernel;
                        filter.setNext(SmoothingFilter.create(kernel));
                    }
                    // The quantum takes num_discretes (default 0) and the width of the value range
                    // just set on the gauge; for example, min 0 and max 360 give a width of 360.
                    filter.setQuantum(
                            element.optDouble("num_discretes", 0.0),
                            Math.abs(readout.getMaxValue() - readout.getMinValue()));

                    // Check if we need to use special rectangles
                    RectF source = dashboard.parseRect(element, "start_texture_area", false, true);
                    // Texture areas and the track rect are optional overrides, applied only when
                    // their keys parse to a rect.
                    if (source != null)
                        readout.setStartRect(source);
                    source = dashboard.parseRect(element, "end_texture_area", false, true);
                    if (source != null)
                        readout.setEndRect(source);
                    if (track != null)
                        readout.setTrackRect(track);
                }
            }

            // The layout opens at the largest min_detail_level found among its elements.
            dashboard.setZoom(dashboard.maxZoom);

            // Each existing screen arranges its gauges into rows once all elements are added.
            if (dashboard.mainScreen != null)
                dashboard.mainScreen.layoutRows();
            if (dashboard.dashboardScreen != null)
                dashboard.dashboardScreen.layoutRows();
            if (dashboard.mapScreen != null)
                dashboard.mapScreen.layoutRows();

            // Any "map" object installs a new KalmanFilter as the map compass rotator; the
            // object's content is not read here.
            final JSONObject mapInfo = json.optJSONObject("map");
            if (mapInfo != null) {
                MapController.getInstance().setCompassRotator(new KalmanFilter());
            }
        }

        // The pending mark is cleared even when the layout has no elements array, so each
        // selection is applied once. Listeners get a snapshot array, so later adds or removes do
        // not change who is notified.
        pendingLayout = null;
        notifyListeners(
                (LayoutListener[]) listeners.toArray(new LayoutListener[listeners.size()]),
                activeLayout);
    }

    /**
     * Returns list of names of known layouts.
     *
     * @return list of names of known layouts
     */
    public synchronized static
    String[] getLayoutNames() {
        // Names come from Dashboard.name, in registration order.
        final String[] names = new String[layouts.size()];
        for (int i = 0; i < layouts.size(); i++)
            names[i] = ((Dashboard) layouts.get(i)).name;
        return names;
    }

    /**
     * Removes all known layouts.
     */
    public synchronized static
    void clearLayouts() {
        // Listeners and the downloading list are kept. With no active layout left, the next
        // registered layout becomes active.
        layouts.clear();
        pendingLayout = activeLayout = null;
    }

    private static
    Dashboard findLayout(String name) {
        // Linear scan by JSON name; a null name finds nothing. Its callers hold the class lock.
        if (name != null) {
            for (int i = 0; i < layouts.size(); i++) {
                final Dashboard layout = (Dashboard) layouts.get(i);
                if (name.equals(layout.json.optString("name")))
                    return layout;
            }
        }

        return null;
    }

    public static
    void downloadLayout(Uri uri, DownloadTaskListener callback) {

        final Uri httpUri = Uri.fromParts("http", uri.getSchemeSpecificPart(), uri.getFragment());

        URL url = null;
        String fileName = null;
        try {
            fileName = httpUri.toString();
            // The file name is the last path segment of the decoded URL, for example a.json. A
            // failure here leaves url null and ends in the toast below.
            url = new URL(Uri.decode(fileName));
            fileName = url.getFile();
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        } catch (Exception e) {
            // will be treated as error later
        }

        if (url != null && fileName != null) {
            // The name is recorded as downloading before the task starts, and
            // DownloadCallback.onFinished removes it.
            downloading.add(fileName);
            // The target is a file of the same name at the external storage root. Any existing
            // file there is deleted first, so the download starts without the old copy.
            final File file = new File(Environment.getExternalStorageDirectory(), fileName);
            file.setWritable(true);
            file.delete();
            FidgetApplication.execute(
                    new DownloadTask(null, "GPSP", url, file.getAbsolutePath(),
                            new DownloadCallback(callback, fileName, file)),
                    true);
        } else {
            // A malformed URI only produces a toast; the caller's callback is never invoked in
            // that case.
            ToastUtil.showToast(FidgetApplication.getInstance(), "Bad URL: " + uri.toString());
        }
    }

    private static
    void notifyListeners(LayoutListener[] listeners, Dashboard dashboard) {
        // Delivery goes through postToMainThread as a LayoutNotifier instead of running in the
        // caller's thread.
        FidgetApplication.postToMainThread(new LayoutNotifier(listeners, dashboard));
    }
}
