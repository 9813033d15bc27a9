/*
 * Textured quad whose texture is looked up in TextureCache by position. requestPosition stores a
 * pending position and clears the current one. The next draw calls onAttach, which promotes the
 * pending position and fetches its texture. Drawing needs both a texture and setVisible(true);
 * detach drops the texture, so the next draw fetches it again.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.render.TextureCache;
import com.fenbefen.gps.render.TextureHandle;
import com.fenbefen.gps.ui.FloatPoint;

public final class LazyMapLayer extends TexturedQuad {
    TextureHandle source;
    volatile FloatPoint currentPosition;
    volatile FloatPoint pendingPosition;
    boolean visible;

    public LazyMapLayer(GlLayer parent) {
        super(parent, 1);
    }

    public final synchronized void requestPosition(FloatPoint location) {
        this.pendingPosition = location;
        this.currentPosition = null;
        this.requestRedraw();
    }

    @Override
    public final TextureHandle getTexture() {
        return this.source;
    }

    @Override
    public final synchronized void draw(float[] matrix, RenderQuality quality) {
        // While either piece is missing, every draw repeats onAttach and requests another frame.
        if (this.source == null || this.currentPosition == null) {
            this.onAttach();
            this.requestRedraw();
        }

        if (this.source != null && this.visible) {
            super.draw(matrix, quality);
        }

    }

    @Override
    public final synchronized void onAttach() {
        super.onAttach();
        
        if (this.pendingPosition != null) {
            this.currentPosition = this.pendingPosition;
            this.source = TextureCache.getTexture(this.pendingPosition);
        } else {
            this.source = TextureCache.getTexture(this.currentPosition);
        }

        this.pendingPosition = null;
    }

    @Override
    public final void detach() {
        super.detach();
        this.source = null;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
