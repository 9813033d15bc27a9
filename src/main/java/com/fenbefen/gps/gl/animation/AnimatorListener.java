/*
 * Callback an Animator invokes, passing itself, on each notification.
 */
package com.fenbefen.gps.gl.animation;

public interface AnimatorListener
{
	void onAnimationUpdate(Animator animator);

}
