package com.fenbefen.gps.render;

public final class ProgramEntry {

    final String vertexSource;

    final String fragmentSource;

    final String key;

    ShaderProgram program;

    public ProgramEntry(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        // The key comes from ShaderProgramCache.makeKey over both sources; program starts null.
        this.key = ShaderProgramCache.makeKey(vertexSource, fragmentSource);
    }
}
