/*
 * Synchronized list whose typed toArray result is built once and reused until the next add or
 * remove.
 */
package com.fenbefen.gps.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * A list efficiently supporting adding, removing,
 * and iterating yielding a typed array.
 */
public final class TypedList
{
	ArrayList items = new ArrayList();
	/**
	 * The same array goes to every toArray caller until it is cleared, so a change to it is seen
	 * by later callers.
	 */
	Object[] cache;
	Class componentType;
	
	public TypedList(Class type)
	{
		componentType = type;
	}
	
	public final synchronized void add(Object item)
	{
		items.add(item);
		cache = null;
	}

	public final synchronized void remove(Object item)
	{
		items.remove(item);
		cache = null;
	}
	
	public final synchronized Object[] toArray()
	{
		if (cache == null)
		{
			// Building the array from the component type makes the result castable to that type's
			// array, such as String[].
			Object[] emptyArray = (Object[])Array.newInstance(componentType, items.size());
			cache = items.toArray(emptyArray);
		}
		return cache;
	}
}
