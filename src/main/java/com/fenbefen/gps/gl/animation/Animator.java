/*
 * Holds one animated value for a Scene property and notifies registered listeners when it changes.
 * Both constructors register with a non-null owner, and the one taking an extra byte starts the
 * value at 1.0 instead of 0.
 */
package com.fenbefen.gps.gl.animation;

import com.fenbefen.gps.gl.Scene;

import java.util.ArrayList;

public final class Animator
{
	final Scene owner;
	final AnimatedProperty property;
	private double value;
	private double previousValue;

	ArrayList listeners = new ArrayList();
	AnimatorListener[] listenerSnapshot;

	public Animator(Scene owner, AnimatedProperty property)
	{
		this.owner = owner;
		this.property = property;

		if (owner != null)
			owner.registerAnimator(this);
	}

	public Animator(Scene owner, AnimatedProperty property, byte c)
	{
		this.owner = owner;
		this.property = property;
		this.value = 1.0d;

		if (owner != null)
			owner.registerAnimator(this);
	}

	final void notifyListeners()
	{
		AnimatorListener[] listeners;

		synchronized (this)
		{
			// The snapshot is rebuilt lazily after an add or remove, and listeners are called
			// outside the lock. A callback can therefore change the listener list without
			// disturbing the current pass.
			if (listenerSnapshot == null)
				listenerSnapshot = (AnimatorListener[]) this.listeners.toArray(new AnimatorListener[this.listeners.size()]);

			listeners = listenerSnapshot;
		}

		for (AnimatorListener listener : listeners)
			listener.onAnimationUpdate(this);
	}

	public final AnimatedProperty getProperty()
	{
		return property;
	}

	public final double getValue()
	{
		return value;
	}

	public final synchronized void addListener(AnimatorListener l)
	{
		listeners.add(l);
		listenerSnapshot = null;
	}

	public final synchronized void removeListener(AnimatorListener l)
	{
		listeners.remove(l);
		listenerSnapshot = null;
	}

	public final void setValue(double value)
	{
		// Exact comparison: only a different value is stored and notified.
		if (value != this.value)
		{
			previousValue = this.value;
			this.value = value;
			notifyListeners();
		}
	}

	@Override
	public final String toString()
	{
		return property.name();
	}
}
