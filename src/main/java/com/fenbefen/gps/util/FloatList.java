/*
 * Growable list of primitive floats with no boxing; add enlarges the backing array when full, and
 * clear only resets the count, keeping the capacity.
 */
package com.fenbefen.gps.util;

public final class FloatList
{
	private float[] data;
	private int size;
	/**
	 * Read by each no-argument construction, so changing it affects only lists created afterwards.
	 */
	public static int defaultCapacity=10;

	public final float[] getData()
	{
		// Returns the backing array itself, whose length is the capacity; only the first getSize()
		// values are meaningful.
		return data;
	}
	
	public FloatList()
	{
		this(defaultCapacity);
	}

	private FloatList(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Invalid capacity: " + initialCapacity);
		data = new float[initialCapacity];
		size = 0;
	}

	public final float[] toArray()
	{
		float[] a = new float[size];
		System.arraycopy(data, 0, a, 0, size);
		return a;
	}
	
	public final int getSize()
	{
		return size;
	}
	
	public final void add(float element)
	{
		int newSize = size+1;
		if (newSize > data.length)
		{
			float[] old = data;
			// Grows by half plus one: a capacity of 10 becomes 16, and 0 becomes 1.
			int moreRoom = (((data.length * 3) >> 1) + 1);
			if (moreRoom < newSize)
				moreRoom = newSize;
			data = new float[moreRoom];
			System.arraycopy(old, 0, data, 0, size);
		}
		data[size++] = element;
	}
	
	public final void clear()
	{
		size = 0;
	}
}
