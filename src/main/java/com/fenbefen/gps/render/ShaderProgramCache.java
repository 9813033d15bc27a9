/*
 * Shares ShaderProgram objects among ProgramEntry holders, keyed by a string built from both
 * sources. All access holds the class lock. clearAll flags every cached program, and each holder
 * rebuilds lazily on its next getOrCreate.
 */
package com.fenbefen.gps.render;

import java.util.HashMap;
import java.util.Iterator;

public final class ShaderProgramCache {

	/**
	 * Programs are keyed by makeKey of their two sources.
	 */
	private static HashMap cache = new HashMap();

	public static String makeKey(String vertexShader, String fragmentShader) {
		return vertexShader + "&&&" + fragmentShader;
	}

	/**
	 * A missing program, or one flagged stale, is replaced by the cached program for entry.key,
	 * which is created on a miss.
	 */
	public static synchronized ShaderProgram getOrCreate(final ProgramEntry entry) {
        ShaderProgram program = entry.program;
        if( program == null || program.stale ) {
        	// After clearAll the map is empty, so a holder with a stale program always gets a
        	// newly built one here. The new program is shared with later holders of the same key.
        	program = (ShaderProgram)cache.get(entry.key);
	        if( program == null ) {
	        	program = new ShaderProgram(entry.vertexSource, entry.fragmentSource);
	        	cache.put(entry.key, program);
	        }
	        entry.program = program;
        }
        return program;
	}

	/**
	 * Flags every cached program so holders fetch a fresh one on their next getOrCreate.
	 */
	public static synchronized void clearAll() {
		for( Iterator it = cache.values().iterator(); it.hasNext(); )
			((ShaderProgram)it.next()).stale = true;
		cache.clear();
	}
}
