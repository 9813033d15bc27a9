/*
 * Paints the list label bitmap for a track or waypoint: an expand marker on the left, a shaded
 * rounded frame, a bearing arrow, the name, time and distance lines, and the item's icon at the
 * right edge. drawOverlay gets the node from the quad's owner, its selected state from the parent
 * layer, and bearing and distance from a BearingFidget owner that has a fix. It then lays out each
 * part from left to right in the shared Rect fields. The Paints are static and shared by every
 * instance. drawOverlay is synchronized, so two calls on one renderer cannot interleave on the
 * reused Rect, RectF and Matrix fields.
 */
package com.fenbefen.gps.fidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.IconLoader;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.TexturedQuad;

public final class TrackLabelRenderer implements com.fenbefen.gps.gl.BitmapOverlayRenderer {

    static final Paint textPaint;
    static final Paint subTextPaint;
    static final Paint shadowPaint;
    static final Paint strokePaint;
    static final Paint imagePaint;
    static final Paint bitmapPaint;
    final Rect bounds = new Rect();
    final Rect iconBounds = new Rect();
    final RectF boundsF = new RectF();
    final RectF labelRect = new RectF();
    /**
     * Width of the left marker square as a percent of the bitmap width; 10 on a 400-pixel bitmap
     * gives 40 pixels.
     */
    int sizePercent = 10;
    private Bitmap arrowBitmap;
    private Bitmap plusBitmap;
    private Bitmap minusBitmap;
    final Matrix matrix = new Matrix();
    private final static Paint arrowPaint;

    static {
        imagePaint = new Paint();
        imagePaint.setFilterBitmap(true);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // Saturation 0.7 and alpha 120 give the muted, translucent arrow that is used for inactive
        // items.
        ColorMatrix mat = new ColorMatrix();
        mat.setSaturation(0.7F);
        bitmapPaint
            .setColorFilter(new ColorMatrixColorFilter(mat));
        bitmapPaint.setAlpha(120);

        textPaint = new Paint();
        textPaint.setTextSize(25f);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff);

        subTextPaint = new Paint();
        subTextPaint.setTextSize(15f);
        subTextPaint.setAntiAlias(true);
        subTextPaint.setARGB(0xff, 0xff, 0xff, 0xff);

        shadowPaint = new Paint();
        // Alpha 120 of 255 makes the label background a translucent dark shade.
        shadowPaint.setARGB(120, 0, 0, 0);

        strokePaint = new Paint();
        strokePaint.setARGB(255, 180, 180, 180);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);

        arrowPaint = new Paint();
        arrowPaint.setFilterBitmap(true);
    }

    /**
     * The icons are loaded once per renderer, and drawOverlay relies on all three being loaded,
     * since it scales by arrowBitmap's height.
     */
    public TrackLabelRenderer() {
        arrowBitmap = IconLoader.getInstance().loadBitmapByName("arrow_jaluzi");
        plusBitmap = IconLoader.getInstance().loadBitmapByName("plus");
        minusBitmap = IconLoader.getInstance().loadBitmapByName("minus");
    }

    @Override
    public boolean acceptsItem(TreeNode node) {
        // drawOverlay treats any node that is not a waypoint as a Track, so only these two types
        // should reach it.
        NodeType nt = node.getType();
        return nt == NodeType.TRACK
                || nt == NodeType.WAYPOINT;
    }

    @Override
    public synchronized void drawOverlay(Bitmap bmp, GlPrimitive q) {
        final boolean onRoute;

        final TreeNode n = q.getOwner().getCommand();

        // Selection is only known inside a ScrollableListLayer; anywhere else the item counts as
        // not selected.
        if (q.getParent() instanceof ScrollableListLayer) {
            onRoute = ((ScrollableListLayer) q.getParent())
                    .isSelected(n);
        } else {
            onRoute = false;
        }

        Canvas bitmapCanvas = new Canvas(bmp);

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // Example: a width of 400 and sizePercent 10 give an areaSize of 40.
        int areaSize = (width * sizePercent) / 100;

        final String caption;
        final Bitmap icon;
        final boolean isActive;
        final long createTime;

        if (n.getType() == NodeType.WAYPOINT) {
            Waypoint w = (Waypoint) n;
            icon = w.loadThumbnail();
            final String wc = w.getName();
            // A null or empty name falls back to the source file's name, or to an empty string
            // when there is no file.
            if (wc == null || wc.length() == 0) {
                if (w.getSourceFile() != null) {
                    caption = w.getSourceFile().getFile().getName();
                } else {
                    caption = "";
                }
            } else {
                caption = wc;
            }
            createTime = w.getTimestamp();
            isActive = w.isVisible();
        } else {
            Track t = (Track) n;
            final String wc = t.getName();
            if (wc == null || wc.length() == 0) {
                if (t.getSourceFile() != null) {
                    caption = t.getSourceFile().getFile().getName();
                } else {
                    caption = "";
                }
            } else {
                caption = wc;
            }
            createTime = t.getTimestamp();
            isActive = t.isVisible();
            // Tracks always use the shared track icon, while waypoints use their own thumbnail.
            icon = IconLoader.getInstance().loadBitmapByName("track");
        }

        final String displayName;

        if (caption == null) {
            displayName = "Unnamed " + n.getType().toString().toLowerCase();
        } else {
            displayName = caption;
        }

        float theta = 0;
        float distance = 0;
        boolean hasAngle = false;

        // Bearing and distance appear only for visible items whose quad owner is a BearingFidget
        // with a fix; otherwise the arrow stays unrotated and no distance line is drawn.
        if (isActive && q instanceof TexturedQuad) {
            final TexturedQuad tq = (TexturedQuad) q;

            if (tq.getOwner() != null) {
                BearingFidget fidget = ((BearingFidget) tq.getOwner());
                if (fidget.hasFix) {
                    theta = fidget.getBearing();
                    distance = fidget.getDistance();
                    hasAngle = true;
                }
            }
        }

        // draw onRoute marker
        bounds.set(0, height / 2 - areaSize / 2,
                      areaSize, height / 2 + areaSize / 2);

        // The plus or minus marker appears only for nodes with children, plus when selected.
        // Example: height 100 and areaSize 40 place it from y 30 to y 70.
        if (n.getChildren().length != 0) {
            bitmapCanvas.drawBitmap(onRoute ? plusBitmap
                                    : minusBitmap,
                                    null, bounds,
                                    imagePaint);
        }

        // draw background
        boundsF.set(areaSize, 0, width, height);

        labelRect.set(boundsF);
        // The frame is inset by a twelfth of the height on every side; a height of 120 gives 10
        // pixels.
        float xMargin = boundsF.height() / 12;
        labelRect.set(labelRect.left + xMargin,
                 labelRect.top + xMargin,
                 labelRect.right - xMargin,
                 labelRect.bottom - xMargin);
        // The corner radius is height/8. The fill is drawn before the grey outline so the outline
        // stays on top.
        bitmapCanvas.drawRoundRect(labelRect, height / 8f,
                height / 8f, shadowPaint);

        bitmapCanvas.drawRoundRect(labelRect, height / 8f,
                height / 8f, strokePaint);

        // draw direction arrow

        bounds.left = areaSize;
        bounds.top = 0;
        // The arrow area is a height-wide square just right of the marker, from x = areaSize to x
        // = areaSize + height.
        bounds.bottom = bounds.right = bmp.getHeight();
        bounds.right += areaSize;

        matrix.reset();

        // The arrow is scaled to 95% of the bitmap height and rotated by the bearing about
        // (height/2, height/2), then moved right by areaSize. Rotating before the translate keeps
        // that pivot at the centre of the square.
        float scale = (height / (float) arrowBitmap.getHeight())
                * 0.95f;
        matrix.postScale(scale, scale);
        if (hasAngle) {
            matrix.postRotate(theta, height / 2f,
                              height / 2f);
        }
        matrix.postTranslate(areaSize, 0);
        // Inactive items use the desaturated translucent paint.
        bitmapCanvas.drawBitmap(arrowBitmap, matrix,
                                isActive ? arrowPaint : bitmapPaint);

        // Text starts where the arrow square ends. Example: areaSize 40 and height 100 put the
        // text at x 140.
        bounds.left = bounds.right;
        bounds.right = (width - 1);

        // draw text content
        bitmapCanvas.drawText(displayName, bounds.left, bounds.bottom
                - (2 * height / 5), textPaint);

        // A non-positive timestamp skips the date line. Baselines are measured up from
        // bounds.bottom, which equals the height. With height 90 the name sits at y 54, the date
        // at y 72 and the distance at y 30, above the name.
        if (createTime > 0) {
            Time cTime = new Time();
            cTime.set(createTime);
            // The strftime-style patterns give day, abbreviated month and year, then hours and
            // minutes in 24-hour form.
            bitmapCanvas.drawText(cTime.format("%d %b %Y") + " at "
                    + cTime.format("%H:%M"), bounds.left,
                    bounds.bottom - (height / 5), subTextPaint);
        }

        if (hasAngle) {

            // The distance is divided by 1000 before display. In imperial mode it is also
            // multiplied by the target_distance factor and labelled with that measurement's
            // imperial unit.
            float dm = distance / 1000f;
            StringBuilder sb;
            String unit;

            if (FidgetApplication.getPrefsManager().getBoolean(
                    PrefKey.IsImperial)) {
                dm = (float) (dm * Measurement.target_distance.getMul());
                unit = Measurement.target_distance.getImperial();
            } else {
                unit = Measurement.target_distance.getMetric();
            }

            sb = new StringBuilder();
            sb.append(dm);

            // Keeps at most 5 characters, or 4 when the fifth is not a digit. For example, 12.3456 becomes
            // 12.34 and 1234.56 becomes 1234, not a string ending in a dot.
            sb.setLength(sb.length() > 5
                    && !Character.isDigit(sb.charAt(4)) ? 4 : Math.min(sb.length(), 5));
            sb.append(' ').append(unit);
            sb.append(" away");
            bitmapCanvas.drawText(sb.toString(), bounds.left,
                    bounds.bottom - (6 * height / 9),
                    subTextPaint);
        }

        // draw icon
        bounds.left = bounds.right - height;

        // The icon goes in the rightmost height-wide square, inset by a twentieth of its height,
        // and then shifted right by one padding. Example: width 400 and height 100 give bounds 299
        // to 399 and padding 5, so the icon spans x 309 to 399 and y 5 to 95.
        int padding = bounds.height() / 20;

        iconBounds.set(bounds);
        iconBounds.left += padding;
        iconBounds.right -= padding;
        iconBounds.top += padding;
        iconBounds.bottom -= padding;

        iconBounds.left += padding;
        iconBounds.right += padding;

        bitmapCanvas.drawBitmap(icon, null, iconBounds, imagePaint);
    }

}
