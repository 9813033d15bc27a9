package com.fenbefen.gps.tilecache;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Environment;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.render.BitmapPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.mapsforge.map.e.b.r;

/**
 * Renders offline tiles from map files in the app cache directory and in the maps folder on
 * external storage.
 */
public final class OfflineMapLayer extends BitmapSource {
    r renderThread;
    org.mapsforge.map.b.b.a_2 tileLayer;
    org.mapsforge.map.d.g mapStore;
    org.mapsforge.map.b.d.c mapRenderer;
	org.mapsforge.map.c.a_2 tileCache;
	
	/**
	 * Map files queued by openMapFiles. getBitmap moves them into mapStore before rendering, and
	 * both sides lock on this list.
	 */
	private ArrayList pendingTiles = new ArrayList();
	
	 boolean useStartBounds = false;
	 
	static Paint textPaint;
	static {
		textPaint = new Paint();
		// Color 0x0 has alpha 0. Setting alpha to 0xFF afterwards makes it 0xFF000000, which is
		// opaque black.
		textPaint.setColor(0x0);
		textPaint.setAlpha(0xFF);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(20);
	
	}
	
	public OfflineMapLayer() {
		tileCache = new org.mapsforge.map.c.a_2();
		
		mapStore = new org.mapsforge.map.d.g(org.mapsforge.map.d.h.RETURN_ALL);
		File fe = new File(FidgetApplication.getInstance().getCacheDir(), "assets/world.map");
		org.mapsforge.map.d.d f = new org.mapsforge.map.d.d(fe);
		mapStore.a(f);
		
		// Map files found here are only queued in pendingTiles. The first getBitmap call hands
		// them to mapStore.
		loadMaps();
		
		org.mapsforge.map.d.g store = mapStore;
    	
    	org.mapsforge.map.b.b.c tileRendererLayer = new org.mapsforge.map.b.b.c();
    	
    	tileCache.e();
    	renderThread = new r (org.mapsforge.map.android.a.c.a, createRenderTheme(), tileCache);

    	mapRenderer = new org.mapsforge.map.b.d.c(store, org.mapsforge.map.android.a.c.a, new org.mapsforge.map.b.a.a_2());
    	mapRenderer.a();

    	tileLayer = new org.mapsforge.map.b.b.a_2(org.mapsforge.map.android.a.c.a, tileRendererLayer);
    	tileLayer.a(tileCache);
    	
    	// The thread starts last, once the cache, renderer and tile layer are set up.
    	new Thread(renderThread).start();
	}

	@Override public final Bitmap getBitmap(int mapX, int mapY, int mapZoom, int tileSize) {
		synchronized (pendingTiles) {
			if (pendingTiles.size() > 0) {
				for(Object o : pendingTiles) {
					mapStore.a((org.mapsforge.map.d.c)o);
				}
				pendingTiles.clear();
			}
		}
		Bitmap tile;
		// When BitmapPool refuses, no tile is rendered and null is returned, so callers must
		// handle a null tile.
		if (!BitmapPool.tryReserve())
			tile = null;
		else {
			// Tiles are always rendered at 512 pixels, whatever tileSize asks for. releaseBitmap
			// returns the budget for that size.
			org.mapsforge.a.c.l t = new org.mapsforge.a.c.l(mapX, mapY, (byte)mapZoom, 512);
	    	org.mapsforge.map.b.d.g job = new org.mapsforge.map.b.d.g(t, this.mapStore, this.renderThread, this.tileCache, 1.0f, false, false);
			tile = org.mapsforge.map.android.a.c.a(mapRenderer.a(job));
		}
		
		return tile;
	}

	@Override
	public final void releaseBitmap(Bitmap b) {
		// Returns a fixed 512 * 512 = 262144 budget to match the tile size in getBitmap. b itself
		// is not used.
		BitmapPool.returnBudget(512 * 512);
	}
	
	public final org.mapsforge.map.b.b.a_2 getTileLayer() {
		return tileLayer;
	}

	public final void loadMaps() {
        ArrayList mapFiles = new ArrayList();
        File externalStorageDir = Environment.getExternalStorageDirectory();
        collectMapFiles(mapFiles, new File(externalStorageDir, "com.fenbefen.gps/maps"));
        openMapFiles(mapFiles);
	}
	
	public final void setOverlays(ArrayList overlays) {
		if (mapStore != null)
			mapStore.a(overlays);
	}

    private void openMapFiles(ArrayList mapFiles) {
     	org.mapsforge.a.c.a_2 bounds = null;
     	org.mapsforge.a.c.c startPosition = null;
     	double startZoom = 12.0d;
     	
		for(Object o : mapFiles) {
			File f = (File)o;
			boolean loaded = mapStore.a(f) != null;
			if (!loaded) {
				org.mapsforge.map.d.d n = new org.mapsforge.map.d.d(f);
				synchronized (pendingTiles) {
					pendingTiles.add(n);
				}
				// Only the first newly queued file sets the start position, bounds and zoom, and
				// resets the route source. Later files are only queued.
				if (startPosition == null) {
					startPosition = n.f().l;
					bounds = n.f().a;
					startZoom = n.f().m.byteValue();
					MapRenderer activeMap = FidgetApplication.getActiveMapView();
					if (activeMap != null) {
						activeMap.getRouteSource().reset();
					}
				}
			}
		}
		
		// If no file was newly queued, listeners are not notified and the map is not moved.
		if (startPosition != null) {
			notifyListeners();
			
			final GeoPoint center;
			if (!useStartBounds) {
				center = new GeoPoint(startPosition.a, startPosition.b);
			}else {
				// Without bounds nothing is posted, although listeners were already notified
				// above.
				if (bounds == null)
					return;
				BoundingBox b = new BoundingBox(bounds.b, bounds.c_3, bounds.d_3, bounds.c_3);
				center = new GeoPoint(b.getCenterX(), b.getCenterY());				
				startZoom = b.getZoomLevel();
			}
			// Runs on the main thread after 500 ms. It moves the map to center and switches to the
			// offline source.
			FidgetApplication.postToMainThreadDelayed(new PositionUpdateTask(this, center, startZoom), 500);
		}
		
	}
    
	private static void collectMapFiles(ArrayList list, File directory) {
        // listFiles returns null for a missing or unreadable directory, and then nothing is added.
        // Only the top level is scanned, and the suffix check ignores case, so "Alps.MAP" counts.
        File[] files = directory.listFiles();
        if (files != null) {
             for (File file : files) {
                  if (file.getName().toLowerCase().endsWith(".map")) {
                       list.add(file);
                  }
             }
        }
	}

   private static org.mapsforge.map.e.c createRenderTheme() {
        org.mapsforge.map.e.c theme;
        try {

             // If loading fails, theme stays null and is passed to the render thread constructor
             // as is.
             theme = new org.mapsforge.map.android.c.a_2(FidgetApplication.getCurrentActivity(), "", "renderthemes/rendertheme-v4.xml");
             
        } catch (IOException e) {

             e.printStackTrace();
             theme = null;
        }
        return theme;
   }

}
