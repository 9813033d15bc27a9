/*
 * Wraps one GL texture id created at construction. A linear handle uploads a bitmap only on the
 * first upload call; any other handle binds and uploads again on every call.
 */
package com.fenbefen.gps.render;

import android.graphics.Bitmap;

import com.fenbefen.gps.gl.GlLayer;

public final class TextureHandle {

    final boolean linear;

    int textureId;

    boolean uploaded;

    TextureHandle(boolean linear) {
        this.linear = linear;
        textureId = GlLayer.createTexture();
    }

    public final void upload(Bitmap bitmap) {
        if (!linear || !uploaded) {
            GlLayer.bindTexture(textureId, bitmap);
            uploaded = true;
        }
    }

    public final int getTextureId() {
        return textureId;
    }
}
