/*
 * Indexes Tile objects by tileX, tileY and zoom for find, insert and remove, with count kept by
 * insert and remove and reset by clear. Tiles with the same key are not merged: insert always
 * pushes at the head of the chain, so find returns the one inserted last. collectInto empties the
 * destination list and refills it with every linked tile.
 */
package com.fenbefen.gps.render;

import java.util.ArrayList;

/**
 * Fixed 128-bucket chained table that threads its chains through Tile.nextInBucket, so a tile can be
 * linked into only one chain at a time.
 */
public final class EntryHashTable {
	private final Tile[] buckets;
	private int count;
	private final int capacity, hashShift;

	public EntryHashTable() {
		capacity = 128;
		hashShift = 3;
		buckets = new Tile[capacity];
	}

	public final Tile find(int x, int y, int z) {
		// Zoom is shifted six bits and y three before the XOR, so x 5, y 2, zoom 1 give 64 ^ 16 ^
		// 5 = 85, which is bucket 85.
		int k = hash(x,y,z) % capacity;
		for( Tile p = buckets[k]; p != null; p = p.nextInBucket )
			if( p.tileX == x && p.tileY == y && p.zoom == z )
				return p;
		return null;
	}

	private final int hash(int x, int y, int z) {
		return (z << (hashShift*2)) ^ (y << hashShift) ^ x;
	}

	public final void insert(Tile e) {
		if( e.nextInBucket != null )
			throw new RuntimeException(e.toString());
		int k = hash(e.tileX, e.tileY, e.zoom) % capacity;
		e.nextInBucket = buckets[k];
		buckets[k] = e;
		++count;
	}

	public final boolean remove(Tile e) {
		int k = hash(e.tileX,e.tileY,e.zoom) % capacity;
		if( buckets[k] == e ) {
			buckets[k] = e.nextInBucket;
			--count;
			// Clearing the removed tile's link lets it pass insert's check again; a tile not found
			// in its bucket returns false and leaves count unchanged.
			e.nextInBucket = null;
			return true;
		} else {
			for( Tile p = buckets[k]; p != null; p = p.nextInBucket ) {
				if( p.nextInBucket == e ) {
					p.nextInBucket = e.nextInBucket;
					--count;
					e.nextInBucket = null;
					return true;
				}
			}
			return false;
		}
	}

	public final void clear() {
		for( int i = 0; i < capacity; ++i ) {
			Tile p = buckets[i];
			buckets[i] = null;
			// Each tile's link is nulled as its chain is walked, so every tile can be inserted
			// again afterward.
			for( Tile v; p != null; p = v ) {
				v = p.nextInBucket;
				p.nextInBucket = null;
			}
		}
		count = 0;
	}

	public final int size() {
		return count;
	}

	public final void collectInto(ArrayList dest) {
		dest.clear();
		for( int i = 0; i < capacity; ++i ) {
			Tile p = buckets[i];
			while( p != null ) {
				dest.add(p);
				p = p.nextInBucket;
			}
		}
	}
}
