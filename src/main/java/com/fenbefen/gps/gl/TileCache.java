/*
 * Returns textured quads for map tiles. When the requested tile is unavailable, it falls back to a
 * cropped part of a coarser tile. Quads are reused from tilePool before new ones are allocated,
 * and every returned quad is recorded in visibleTiles until clear empties both lists.
 */
package com.fenbefen.gps.gl;

import java.util.ArrayList;

import com.fenbefen.gps.render.Tile;
import com.fenbefen.gps.render.TileManager;

final public class TileCache {
	ArrayList<TileQuad> visibleTiles = new ArrayList<TileQuad>();
	ArrayList<TileQuad> tilePool = new ArrayList<TileQuad>();
	int maxTiles = 100;


	final TileManager tileSource;

	public TileCache(TileManager tileSource) {
		this.tileSource = tileSource;
	}

	public final synchronized TileQuad getTile(GlLayer role, int targetX, int targetY,
			int zoom) {
		tileSource.setTargetZoom(zoom);
		int tilesPerLevel = 1 << zoom;
		// Coordinates wrap to the level's tile count: zoom 3 has 8 tiles, so targetX 9 becomes 1
		// and -1 becomes 7.
		int tileX = targetX & (tilesPerLevel - 1);
		int tileY = targetY & (tilesPerLevel - 1);

		Tile tile = tileSource.getTile(tileX, tileY, zoom, true);
		int subdivisions = 1;

		int rx = 0;
		int ry = 0;

		// fall back to a part of a tile from a lower zoom level
		int level = zoom;
		// Each step drops one level and doubles subdivisions, up to 16. For example, tileX 5 first
		// maps to parent 2 with offset 1.
		while (tile == null && level > 1 && subdivisions <= 8) {

			subdivisions *= 2;

			rx = tileX % subdivisions;
			ry = tileY % subdivisions;

			level--;
			tile = tileSource.getTile(tileX / subdivisions, tileY
					/ subdivisions, level, false);
		}
		if (tile == null) {
			return null;
		}

		TileQuad bg = null;

		int size = tilePool.size();
		if (size > 0) {
			bg = tilePool.remove(size - 1);

			bg.reset(role, tileX, tileY, zoom, subdivisions, rx, ry);

		} else {
			bg = new TileQuad(role, tileX, tileY, zoom, subdivisions, rx, ry);
		}

		bg.setTile(tile);
		bg.onAttach();
		visibleTiles.add(bg);

		bg.getTile().acquireTexture();
		return bg;

	}

	public final void clear() {
		visibleTiles.clear();
		tilePool.clear();
	}

}
