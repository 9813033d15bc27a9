/*
 * Quality level passed to draw and requestRender and forwarded unchanged.
 */
package com.fenbefen.gps.gl;

public enum RenderQuality {
    GENERIC,
    HIFI;
}
