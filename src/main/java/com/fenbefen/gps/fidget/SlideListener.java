/*
 * Turns the slide animator's value into quad depth as -0.5 times the value, so the end of the
 * slide puts the quad at depth -0.5.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class SlideListener implements AnimatorListener {
	final FileFidget fidget;
	public SlideListener(FileFidget fidget) {
		this.fidget = fidget;
	}
	@Override
	@SuppressWarnings("boxing")
	public void onAnimationUpdate(Animator animator) {
		GlPrimitive q = fidget.getCurrent();
		if (q != null) {
			((TexturedQuad) q).setDepth(
					(float) (-0.5f * animator.getValue()) );
			((TexturedQuad) q).getParent().invalidate();
		}
	}
}
