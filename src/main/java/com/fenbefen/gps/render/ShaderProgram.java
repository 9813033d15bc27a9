/*
 * Compiles a vertex shader and a fragment shader from source and links them into one GLES 2.0
 * program, whose id getHandle returns. All the work runs in the constructor through GLES20 calls,
 * so it must run on a thread with a current GL context.
 */
package com.fenbefen.gps.render;

import android.opengl.GLES20;

import com.fenbefen.gps.gl.GlLayer;

public final class ShaderProgram {

    int handle;

    boolean stale;

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    ShaderProgram(String vertexShader, String fragmentShader) {
        int vsHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fsHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        handle = GLES20.glCreateProgram();
        GLES20.glAttachShader(handle, vsHandle);
        // If an attach reports a GL error, the constructor stops early and handle refers to a
        // program that was never linked.
        if (GlLayer.checkGlError("glAttachShader")) {
            return;
        }
        GLES20.glAttachShader(handle, fsHandle);
        if (GlLayer.checkGlError("glAttachShader")) {
            return;
        }
        GLES20.glLinkProgram(handle);
        GlLayer.checkGlError("glLinkProgram");
    }

    public final int getHandle() {
        return handle;
    }
}
