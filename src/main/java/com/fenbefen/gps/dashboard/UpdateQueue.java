/*
 * Coalesces gauge values written from any thread and applies them later to a DashboardManager's
 * gauges. Each Measurement has one slot holding only its newest PendingUpdate. A newer write
 * replaces and recycles the older one, and every write asks the TileLoader for a render. flush
 * empties all slots in Measurement order, passes doubles through each gauge's smoothing filter,
 * and writes text, values and unit labels. It then requests a render for gauges in range.
 * PendingUpdate objects are reused through a free list, and all public methods synchronize on the
 * queue.
 */
package com.fenbefen.gps.dashboard;

import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.gl.ReadoutGauge;
import com.fenbefen.gps.gl.RenderQuality;
import com.fenbefen.gps.track.filter.SmoothingFilter;
import com.fenbefen.gps.ui.TextLabel;

import java.util.ArrayList;

/**
 * Supports asynchronous gauge updates from non-main thread
 */
public final
class UpdateQueue {

    /**
     * Cached Measurement.values(). A slot's index is its key's ordinal, and flush maps it back
     * through this array.
     */
    private static final Measurement[] keys = Measurement.values();

    /**
     * Free list of PendingUpdate objects. It grows to the largest number ever in use at once, and
     * this class never trims it.
     */
    ArrayList pool = new ArrayList();
    /**
     * Newest pending update per Measurement ordinal, or null when nothing is waiting.
     */
    PendingUpdate[] slots = new PendingUpdate[keys.length];
    final TileLoader invalidator;

    public UpdateQueue(TileLoader invalidator) {
        this.invalidator = invalidator;
    }

    public final synchronized
    void setDouble(Measurement key, double value, int detailLevel) {
        // Deduplication compares only with the still-pending value. Once a flush has emptied the
        // slot, any value is stored.
        final PendingUpdate old = slots[key.ordinal()];
        if (old != null) {
            final double filterWindow;
            // Angle keys ignore changes under 3: with 120.0 pending, 122.5 is dropped and 123.5 is
            // stored. Other keys use 0, and since a difference is never below 0, every new double
            // is stored, even an equal one.
            switch (key) {
                case compass:
                case target_bearing:
                case compass_minus_target_bearing:
                    filterWindow = 3.0;
                    break;
                default:
                    filterWindow = 0.0;
                    break;
            }
            // The detail level is not compared, so a dropped value also drops its level.
            if (old.type == UpdateType.Double &&
                    Math.abs(old.number - value) < filterWindow)
                return;
        }

        // Reused objects keep fields from earlier use. Only the fields for this type are set, and
        // those are all that flush reads for it.
        final PendingUpdate update = obtainUpdate();
        update.type = UpdateType.Double;
        update.number = value;
        update.intValue = detailLevel;

        store(key, update);
    }

    public final synchronized
    void setInt(Measurement key, int value) {
        final PendingUpdate old = slots[key.ordinal()];
        // An identical pending int is skipped; a different type or value replaces it.
        if (old == null || old.type != UpdateType.Int || old.intValue != value) {
            final PendingUpdate update = obtainUpdate();
            update.type = UpdateType.Int;
            update.intValue = value;

            store(key, update);
        }
    }

    public final synchronized
    void setString(Measurement key, String value) {
        final PendingUpdate old = slots[key.ordinal()];
        // Strings match if they are the same reference, which covers two nulls, or are equal by
        // equals; only a change is queued.
        if (old == null || old.type != UpdateType.String ||
                old.text != value &&
                        (old.text == null || !old.text.equals(value))) {
            final PendingUpdate update = obtainUpdate();
            update.type = UpdateType.String;
            update.text = value;

            store(key, update);
        }
    }

    public final synchronized
    void reset(Measurement key) {
        // A reset always replaces whatever is pending for the key, without any comparison.
        final PendingUpdate update = obtainUpdate();
        update.type = UpdateType.Reset;

        store(key, update);
    }

    public final synchronized
    void flush(DashboardManager dashboard) {
        // Slots are walked in Measurement order and cleared before they are handled, so each key
        // is applied at most once per flush. Writers wait on the queue lock until the flush ends.
        for (int i = 0; i < keys.length; i++) {
            final PendingUpdate update = slots[i];
            slots[i] = null;
            if (update != null) {
                final ArrayList readouts;
                ReadoutGauge readout;
                switch (update.type) {
                    case Double:
                        final double value = update.number;
                        final Measurement key = keys[i];
                        final int level = update.intValue;
                        // With no gauge list for the key (null), nothing is shown and the update
                        // is only recycled.
                        readouts = dashboard.gaugesFor(key, false);
                        if (readouts != null) {
                            for (int j = 0; j < readouts.size(); j++) {
                                readout = (ReadoutGauge) readouts.get(j);
                                if (readout != null) {
                                    final SmoothingFilter item = readout.getItem();
                                    if (item != null) {
                                        item.update(value, level);
                                        final SmoothingFilter derivative = item.getNext();
                                        // Every gauge's own filter receives the raw value and
                                        // level. With a chained filter, the shown value is the
                                        // chained filter's output, not the first filter's.
                                        double finalValue = derivative != null ? derivative.getValue() :
                                                item.getValue();
                                        // Rounding applies only to keys flagged by isNeedsRound
                                        // and only without a chained filter. For example, 12.6
                                        // shows as "13", while a chained value prints through
                                        // Double.toString, such as "0.25".
                                        if (derivative == null && key.isNeedsRound())
                                            finalValue = Math.round(finalValue);
                                        synchronized (readout) {
                                            switch (readout.getType()) {
                                                case digital:
                                                    readout.setText(derivative == null && key.isNeedsRound() ?
                                                            Long.toString((long) finalValue) : Double.toString(finalValue));

                                                    // Add unit label
                                                    readout.setCell(readout.getCellCount() - 1,
                                                            TextLabel.of(dashboard.getUnitLabel(readout)));

                                                    // The last cell's unit label is rebuilt from
                                                    // getUnitLabel on every value, so a unit change
                                                    // shows at the next update.
                                                    readout.setValue(finalValue, false);
                                                    break;

                                                case image:
                                                    readout.setValue(finalValue, true);
                                                    break;

                                            }
                                            // Only gauges that report isInRange trigger a render
                                            // of the main screen root; the others take the value
                                            // without a render request.
                                            if (readout.isInRange())
                                                dashboard.mainScreen.getRoot().requestRender(RenderQuality.GENERIC, true);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case Int:
                        final int ivalue = update.intValue;
                        // Int updates skip filtering and rounding, and the integer is shown as is.
                        readouts = dashboard.gaugesFor(keys[i], false);
                        if (readouts != null) {
                            for (int j = 0; j < readouts.size(); j++) {
                                readout = (ReadoutGauge) readouts.get(j);
                                if (readout != null) {
                                    synchronized (readout) {
                                        switch (readout.getType()) {
                                            case digital:
                                                readout.setText(Integer.toString(ivalue));

                                                // Add unit label
                                                readout.setCell(readout.getCellCount() - 1,
                                                        TextLabel.of(dashboard.getUnitLabel(readout)));

                                                readout.setValue(ivalue, false);
                                                break;

                                            case image:
                                                readout.setValue(ivalue, true);
                                                break;
                                        }
                                        if (readout.isInRange())
                                            dashboard.mainScreen.getRoot().requestRender(RenderQuality.GENERIC, true);
                                    }
                                }

                            }
                        }
                        break;

                    case String:
                        final String text = update.text;
                        readouts = dashboard.gaugesFor(keys[i], false);
                        if (readouts != null) {
                            for (int j = 0; j < readouts.size(); j++) {
                                readout = (ReadoutGauge) readouts.get(j);
                                if (readout != null) {
                                    synchronized (readout) {
                                        switch (readout.getType()) {
                                            case string:
                                                // A null or empty string clears the cell. Otherwise
                                                // cell 0 gets a new label sized from getAlpha and
                                                // getSpacing, in the dashboard's default color.
                                                // Image gauges ignore strings.
                                                if (text != null && text.length() > 0)
                                                    readout.setCell(0, TextLabel.of(
                                                            readout.getAlpha(),
                                                            readout.getSpacing(),
                                                            text, dashboard.defaultColor));
                                                else
                                                    readout.setCell(0, null);
                                                break;

                                            case digital:
                                                // Digital gauges take the text as is, null included.
                                                readout.setText(text);
                                                break;
                                        }
                                        if (readout.isInRange())
                                            dashboard.mainScreen.getRoot().requestRender(RenderQuality.GENERIC, true);
                                    }
                                }
                            }
                        }
                        break;

                    // Reset refreshes every gauge for the key and, unlike the other cases,
                    // requests no render itself.
                    case Reset:
                        readouts = dashboard.gaugesFor(keys[i], false);
                        if (readouts != null) {
                            for (int j = 0; j < readouts.size(); j++) {
                                readout = (ReadoutGauge) readouts.get(j);
                                if (readout != null) {
                                    readout.refresh();
                                }
                            }
                        }
                        break;
                }

                // Each handled update goes back to the pool, including ones whose key has no
                // gauges.
                recycle(update);
            }
        }
    }

    private
    void store(Measurement key, PendingUpdate update) {
        final int ordinal = key.ordinal();
        if (slots[ordinal] != null) {
            // A replaced update is recycled at once, so at most one object per key is held outside
            // the pool.
            recycle(slots[ordinal]);
        }

        slots[ordinal] = update;

        // request a redraw so the pending update gets flushed
        invalidator.requestRender(RenderQuality.GENERIC, false);
    }

    private
    PendingUpdate obtainUpdate() {
        // Takes the most recently recycled object, last in first out; a new one is created only
        // when the pool is empty.
        return pool.size() > 0 ? (PendingUpdate) pool.remove(pool.size() - 1) : new PendingUpdate();
    }

    private
    void recycle(PendingUpdate update) {
        // Fields are not reset here, because callers of obtainUpdate overwrite the ones they need.
        pool.add(update);
    }
}
