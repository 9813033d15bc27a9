/*
 * Renders map tiles locally with mapsforge from a world map in the app cache plus any .map files
 * found under external storage. The constructor builds the data store, label store, renderer and
 * label layer and starts loading the render theme on a separate thread. Newly found map files are
 * queued and join the data store only at the start of the next getBitmap call, under a lock on the
 * queue. Each rendered tile takes budget from BitmapPool and releaseBitmap returns a fixed 512 by
 * 512 amount. When new files appear, listeners are notified and the map moves to the first new
 * file's start area.
 */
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
import java.util.HashSet;

import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public final class OfflineMapLayer extends BitmapSource {
    RenderThemeFuture renderThemeFuture;
    org.mapsforge.map.layer.labels.LabelLayer labelLayer;
    org.mapsforge.map.datastore.MultiMapDataStore mapStore;
    org.mapsforge.map.layer.renderer.DatabaseRenderer mapRenderer;
	org.mapsforge.map.model.DisplayModel displayModel;
	org.mapsforge.map.layer.labels.TileBasedLabelStore labelStore;
	
	/**
	 * Queue of MapFile objects waiting to be added to mapStore, guarded by synchronizing on this
	 * list.
	 */
	private ArrayList pendingMapFiles = new ArrayList();
	/** Map files already handed to openMapFiles, so a later loadMaps skips them. */
	private final HashSet openedFiles = new HashSet();
	
	 /**
	  * When true, the start view is the centre of the first new file's bounding box; otherwise the
	  * file's stored start position is used.
	  */
	 boolean useStartBounds = false;
	 
	static Paint textPaint;
	static {
		textPaint = new Paint();
		// Color 0 is transparent black; setting alpha to 0xFF afterwards makes the paint opaque
		// black.
		textPaint.setColor(0x0);
		textPaint.setAlpha(0xFF);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(20);
	
	}
	
	public OfflineMapLayer() {
		displayModel = new org.mapsforge.map.model.DisplayModel();
		
		// RETURN_ALL makes the store return the data of all added map files for a tile.
		mapStore = new org.mapsforge.map.datastore.MultiMapDataStore(org.mapsforge.map.datastore.MultiMapDataStore.DataPolicy.RETURN_ALL);
		File fe = new File(FidgetApplication.getInstance().getCacheDir(), "assets/world.map");
		org.mapsforge.map.reader.MapFile f = new org.mapsforge.map.reader.MapFile(fe);
		mapStore.addMapDataStore(f, false, false);
		
		// Map files found here are only queued in pendingMapFiles. The first getBitmap call hands
		// them to mapStore.
		loadMaps();
		
    	// Caches labels for up to 50 tiles and is shared by the renderer and the label layer.
    	labelStore = new org.mapsforge.map.layer.labels.TileBasedLabelStore(50);
    	
    	displayModel.getScaleFactor();
    	renderThemeFuture = new RenderThemeFuture(org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE, createRenderTheme(), displayModel);

    	mapRenderer = new org.mapsforge.map.layer.renderer.DatabaseRenderer(mapStore, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE, labelStore);
    	mapRenderer.getMapDatabase();

    	labelLayer = new org.mapsforge.map.layer.labels.LabelLayer(org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE, labelStore);
    	labelLayer.setDisplayModel(displayModel);
    	
    	// The theme is parsed on its own thread; render jobs take it from this future once it is
    	// ready.
    	new Thread(renderThemeFuture).start();
	}

	@Override public final Bitmap getBitmap(int mapX, int mapY, int mapZoom, int priority) {
		// openMapFiles adds to the same list under this lock, so files cannot be queued while the
		// queue is drained and cleared.
		synchronized (pendingMapFiles) {
			if (pendingMapFiles.size() > 0) {
				for(Object o : pendingMapFiles) {
					mapStore.addMapDataStore((org.mapsforge.map.datastore.MapDataStore)o, false, false);
				}
				pendingMapFiles.clear();
			}
		}
		Bitmap tile;
		// When BitmapPool refuses the reservation, null is returned and nothing is rendered.
		if (!BitmapPool.tryReserve())
			tile = null;
		else {
			// Tiles are always rendered at 512 pixels, whatever priority is passed. releaseBitmap
			// returns the budget for that size.
			org.mapsforge.core.model.Tile t = new org.mapsforge.core.model.Tile(mapX, mapY, (byte)mapZoom, 512);
	    	org.mapsforge.map.layer.renderer.RendererJob job = new org.mapsforge.map.layer.renderer.RendererJob(t, this.mapStore, this.renderThemeFuture, this.displayModel, 1.0f, false, false);
			// executeJob renders the tile, and AndroidGraphicFactory.getBitmap unwraps the result
			// to an Android Bitmap.
			tile = org.mapsforge.map.android.graphics.AndroidGraphicFactory.getBitmap(mapRenderer.executeJob(job));
		}
		
		return tile;
	}

	@Override
	public final void releaseBitmap(Bitmap b) {
		// Gives back 512 * 512 = 262144 units whatever bitmap is passed, matching the fixed tile
		// size in getBitmap.
		BitmapPool.returnBudget(512 * 512);
	}
	
	public final org.mapsforge.map.layer.labels.LabelLayer getLabelLayer() {
		return labelLayer;
	}

	/** The store the renderer fills and labelLayer reads; LabelLayer has no getter for it. */
	public final org.mapsforge.map.layer.labels.TileBasedLabelStore getLabelStore() {
		return labelStore;
	}

	public final void loadMaps() {
        ArrayList mapFiles = new ArrayList();
        File externalStorageDir = Environment.getExternalStorageDirectory();
        // Only the top level of the maps folder is scanned; files already opened are skipped in
        // openMapFiles.
        collectMapFiles(mapFiles, new File(externalStorageDir, "com.fenbefen.gps/maps"));
        openMapFiles(mapFiles);
	}
	
	public final void setOverlays(ArrayList overlays) {
		// Overlays go straight into mapStore rather than through the pending queue, and nothing
		// happens when mapStore is null.
		if (mapStore != null)
			for (Object o : overlays) mapStore.addMapDataStore((org.mapsforge.map.datastore.MapDataStore) o, false, false);
	}

    private void openMapFiles(ArrayList mapFiles) {
     	org.mapsforge.core.model.BoundingBox bounds = null;
     	org.mapsforge.core.model.LatLong startPosition = null;
     	double startZoom = 12.0d;
     	
		for(Object o : mapFiles) {
			File f = (File)o;
			// HashSet.add returns false for a file already recorded, so loaded is true only for
			// files seen by an earlier call, and those are skipped.
			boolean loaded = !openedFiles.add(f);
			if (!loaded) {
				org.mapsforge.map.reader.MapFile n = new org.mapsforge.map.reader.MapFile(f);
				synchronized (pendingMapFiles) {
					pendingMapFiles.add(n);
				}
				// Only the first new file in this batch sets the start position, bounds and zoom
				// and asks the active map view, if there is one, to refresh its tiles.
				if (startPosition == null) {
					startPosition = n.getMapFileInfo().startPosition;
					bounds = n.getMapFileInfo().boundingBox;
					startZoom = n.getMapFileInfo().startZoomLevel.byteValue();
					MapRenderer activeMap = FidgetApplication.getActiveMapView();
					if (activeMap != null) {
						activeMap.getTileManager().markRefreshNeeded();
					}
				}
			}
		}
		
		// Nothing further happens when no new file was opened in this call.
		if (startPosition != null) {
			notifyListeners();
			
			final GeoPoint center;
			if (!useStartBounds) {
				center = new GeoPoint(startPosition.latitude, startPosition.longitude);
			}else {
				// With start bounds chosen and no bounding box, the method returns after notifying
				// listeners and the map is not moved.
				if (bounds == null)
					return;
				BoundingBox b = new BoundingBox(bounds.minLongitude, bounds.maxLatitude, bounds.maxLongitude, bounds.minLatitude);
				center = new GeoPoint(b.getCenterLatitude(), b.getCenterLongitude());				
				// Here the zoom comes from the box's getZoomLevel instead of the file's start
				// zoom.
				startZoom = b.getZoomLevel();
			}
			// The move runs on the main thread after 500 ms and also switches the map source to
			// offline.
			FidgetApplication.postToMainThreadDelayed(new PositionUpdateTask(this, center, startZoom), 500);
		}
		
	}
    
	private static void collectMapFiles(ArrayList list, File directory) {
        // listFiles gives null when the directory is missing, is not a directory or cannot be
        // read, which leaves the list unchanged.
        File[] files = directory.listFiles();
        if (files != null) {
             for (File file : files) {
                  // The extension check ignores case, so NAME.MAP is accepted too.
                  if (file.getName().toLowerCase().endsWith(".map")) {
                       list.add(file);
                  }
             }
        }
	}

   private static org.mapsforge.map.rendertheme.XmlRenderTheme createRenderTheme() {
        org.mapsforge.map.rendertheme.XmlRenderTheme theme;
        try {

             // Loads the theme from the app's assets through the current activity; on IOException
             // the stack trace is printed and null is returned.
             theme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(FidgetApplication.getCurrentActivity(), "", "renderthemes/rendertheme-v4.xml");
             
        } catch (IOException e) {

             e.printStackTrace();
             theme = null;
        }
        return theme;
   }

}
