/*
 * Keeps the renderer's map tiles in four collections: a hash table of cached tiles capped at 50
 * new allocations, a free list of tiles ready for reuse, a list of tiles whose load is running,
 * and a queue of tiles marked outdated. getTile returns a cached tile, or starts an asynchronous
 * LoadTask and returns null until that tile is cached. updateZoom frees a few outdated tiles per
 * call and evicts by age once the cache nears its cap. Each collection has its own lock, and a
 * tile must be out of the hash table, with nextInBucket null, before it enters the free list.
 */
package com.fenbefen.gps.render;

import android.graphics.Bitmap;
import android.util.Log;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.tilecache.BitmapSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class TileManager {

    /**
     * Orders tiles by lastUsedZoom, highest first, for bulk eviction.
     */
    private static final Comparator ageOrder = new AgeComparator();
    private ArrayDeque freeTiles;
    EntryHashTable cache;
    /**
     * Filled all at once by pollOutdated after markRefreshNeeded and drained from the end a few
     * tiles per updateZoom.
     */
    private ArrayList outdatedTiles;
    /**
     * Last value passed to updateZoom; each new tile gets a lastUsedZoom ten above it.
     */
    int currentZoom;
    /**
     * Set by setTargetZoom and compared against in isNearTargetZoom.
     */
    int targetZoom;
    /**
     * Tiles with a load running; isLoading scans it so a second load is not started for the same
     * coordinates.
     */
    ArrayList loadingTiles;
    final BitmapSource recycler;
    /**
     * volatile, so a markRefreshNeeded call from another thread is seen by the next pollOutdated.
     */
    private volatile boolean needsRefresh;
    /**
     * Incremented for each new Tile that takeOrCreate builds.
     */
    int created;
    /**
     * Scratch list reused to collect cache entries in updateZoom.
     */
    ArrayList candidates;

    public TileManager(BitmapSource recycler) {
        freeTiles = new ArrayDeque();
        cache = new EntryHashTable();
        outdatedTiles = new ArrayList();
        loadingTiles = new ArrayList();
        candidates = new ArrayList();
        this.recycler = recycler;
    }

    public final void setTargetZoom(int zoom) {
        targetZoom = zoom;
    }

    /**
     * exactZoom only matters on a cache hit: when it is false, a hit also notifies the bitmap
     * source's listeners.
     */
    public final Tile getTile(int x, int y, int level, boolean exactZoom) {
        Tile tile = findCached(x, y, level);
        if (tile != null) {
            if (!exactZoom) {
                recycler.notifyListeners();
            }
        } else if (isLoading(x, y, level)) {
            tile = null;
        } else {
            synchronized (this) {
                Tile newTile = takeOrCreate(x, y, level);
                if (newTile != null) {
                    synchronized (loadingTiles) {
                        // The tile joins loadingTiles before its task is queued, so a second
                        // getTile for the same tile sees it as loading.
                        loadingTiles.add(newTile);
                    }
                    // When takeOrCreate gives null, because no tile is free and the cache holds 50
                    // or no texture is left, nothing is queued and the caller gets null.
                    FidgetApplication.execute(new LoadTask(this, newTile, x, y, level), false);
                }
            }
        }
        return tile;
    }

    private Tile findCached(int x, int y, int level) {
        Tile tile;
        synchronized (cache) {
            tile = cache.find(x, y, level);
        }
        return tile;
    }

    private Tile takeOrCreate(int x, int y, int level) {
        Tile tile = null;
        synchronized (freeTiles) {
            if (freeTiles.size() > 0) {
                tile = (Tile)freeTiles.removeFirst();
                tile.setCoords(x, y, level);
                // updateZoom treats a tile as old once its lastUsedZoom is more than 1 behind
                // currentZoom.
                tile.lastUsedZoom = currentZoom + 10;
                // A tile in the free list must have nextInBucket null; anything else throws.
                if (tile.nextInBucket != null) {
                    throw new RuntimeException(tile.toString());
                }
                return tile;
            }
        }
        synchronized (cache) {
            // The cap limits only new allocations; a free tile is reused even when the cache is
            // full.
            if (cache.size() >= 50) {
                return tile;
            }
        }
        // No texture from the cache means no tile is created.
        TextureHandle texturehandle = TextureCache.acquire();
        if (texturehandle != null) {
            tile = new Tile(texturehandle);
            tile.setCoords(x, y, level);
            // The same +10 applies to reused tiles; the fallback eviction computes age as
            // currentZoom minus this, so a tile made at zoom c is not picked there before
            // currentZoom reaches c + 12.
            tile.lastUsedZoom = currentZoom + 10;
            created++;
        }
        return tile;
    }

    /**
     * Precondition: the tile is already out of the hash table. The bitmap is taken under the tile
     * lock but released outside it, and contains keeps a tile from entering the free list twice.
     */
    final void recycleTile(Tile tile) {
        if (tile.nextInBucket != null) {
            throw new RuntimeException(tile.toString());
        }
        Bitmap bitmap;
        synchronized (tile) {
            bitmap = tile.bitmap;
            tile.bitmap = null;
        }
        if (bitmap != null) {
            tile.recycler.releaseBitmap(bitmap);
        }
        synchronized (freeTiles) {
            if (!freeTiles.contains(tile)) {
                freeTiles.addLast(tile);
            }
        }
    }

    /**
     * Removes the tile so that isLoading stops matching its coordinates.
     */
    final void forgetLoading(Tile tile) {
        synchronized (loadingTiles) {
            loadingTiles.remove(tile);
        }
    }

    // Whether the tile's zoom lies between four levels below and one level above the target zoom.
    static boolean isNearTargetZoom(TileManager manager, Tile tile) {
        // Example: a target of 15 accepts zooms 11 to 16.
        int diff = tile.zoom - manager.targetZoom;
        return diff <= 1 && diff >= -4;
    }

    private boolean isLoading(int x, int y, int level) {
        synchronized (loadingTiles) {
            int size = loadingTiles.size();
            for (int index = 0; index < size; index++) {
                Tile tile = (Tile)loadingTiles.get(index);
                if (tile.tileX == x && tile.tileY == y && tile.zoom == level) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * i is reused three times: first as the new zoom, then as a flag that something was freed,
     * then as a countdown.
     */
    public final void updateZoom(int i) {
        Object obj = null;
        currentZoom = i;
        // Each call polls at most size/3 + 2 times: with 9 queued, j starts at 4 and the loop
        // stops after the fifth poll or when the queue is empty.
        int j = outdatedTiles.size() / 3 + 1;
        i = 0;
        do {
            // Right after markRefreshNeeded, the first poll refills the queue and returns null, so
            // that call frees nothing.
            obj = pollOutdated();
            if (obj != null) {
                synchronized (cache) {
                    // A tile already gone from the cache is not recycled a second time.
                    if (cache.remove(((Tile) (obj)))) {
                        recycleTile(((Tile) (obj)));
                        i = 1;
                    }
                }
                Log.d("OUTD", "Freed outdated tile " + obj + ", " + outdatedTiles.size() + " are remaining...");
            }
            if (obj == null || j-- <= 0) {
                break;
            }
        } while (true);
        // Listeners are notified once for the whole batch.
        if (i != 0) {
            recycler.notifyListeners();
        }
        // Trimming starts at 40 cached tiles, ten below the cap that takeOrCreate enforces.
        if (cache.size() + 10 >= 50) {
            synchronized (cache) {
                cache.collectInto(candidates);
                j = candidates.size() - 10;
                // With more than 11 candidates, everything above 10 is evicted in one pass, and
                // listeners are notified after each eviction.
                if (j > 1) {
                    // Sorted highest lastUsedZoom first, so removing from the end evicts the lowest
                    // lastUsedZoom until 10 candidates remain.
                    Collections.sort(candidates, ageOrder);
                    do {
                        i = j - 1;
                        if (j > 0) {
                            obj = (Tile)candidates.remove(candidates.size() - 1);
                            cache.remove(((Tile) (obj)));
                            recycleTile(((Tile) (obj)));
                            recycler.notifyListeners();
                            j = i;
                            continue;
                        }
                        break;
                    } while (true);
                } else {
                    // Otherwise at most one tile goes: the one with the largest age above 1, with
                    // ties going to the lower zoom. At currentZoom 20, tiles last used at 17 and
                    // 18 have ages 3 and 2, so the first is freed.
                    Tile oldest = null;
                    int bestAge = 0;
                    int minZoom = 100;
                    for (int index = 0; index < candidates.size(); index++) {
                        Tile candidate = (Tile)candidates.get(index);
                        int age = currentZoom - candidate.lastUsedZoom;
                        if (age > 1 && (bestAge < age || bestAge == age && candidate.zoom < minZoom)) {
                            minZoom = candidate.zoom;
                            oldest = candidate;
                            bestAge = age;
                        }
                    }

                    if (oldest != null) {
                        cache.remove(oldest);
                        recycleTile(oldest);
                        recycler.notifyListeners();
                    }
                }
            }
        }
    }

    /**
     * Works in two modes. After markRefreshNeeded it copies every cached tile into outdatedTiles,
     * skipping tiles already queued, and returns null. Otherwise it pops the last queued tile, or
     * returns null when the queue is empty.
     */
    private Tile pollOutdated() {
        Object obj;
        if (needsRefresh) {
            needsRefresh = false;
            obj = new ArrayList();
            synchronized (cache) {
                cache.collectInto(((ArrayList) (obj)));
            }
            synchronized (outdatedTiles) {
                for (int i = 0; i < ((ArrayList) (obj)).size(); i++) {
                    Tile tile = (Tile)((ArrayList) (obj)).get(i);
                    if (!outdatedTiles.contains(tile)) {
                        outdatedTiles.add(tile);
                    }
                }
            }
            obj = null;
        } else {
            synchronized (outdatedTiles) {
                obj = null;
                if (outdatedTiles.size() > 0) {
                    obj = (Tile)outdatedTiles.remove(outdatedTiles.size() - 1);
                }
            }
        }
        return ((Tile) (obj));
    }

    /**
     * Only sets the flag; the refill happens on the next updateZoom.
     */
    public final void markRefreshNeeded() {
        needsRefresh = true;
    }

    /**
     * Only the free list and the hash table are emptied; loadingTiles and the outdated queue keep
     * their entries.
     */
    public final void clear() {
        synchronized (freeTiles) {
            freeTiles.clear();
        }
        synchronized (cache) {
            cache.clear();
        }
    }

}
