/*
 * Turns the rotation animator's value into yaw: value times scale times 20, so at value 1 with
 * scale -1 the yaw is -20 degrees, and scale 0 keeps it at 0.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class RotationListener implements AnimatorListener {
	final FileFidget fidget;
	public RotationListener(FileFidget fidget) {
		this.fidget = fidget;
	}
	@Override
	@SuppressWarnings("boxing")
	public void onAnimationUpdate(Animator animator) {
		GlPrimitive q = fidget.getCurrent();
		if (q != null) {
			((TexturedQuad) q).setYaw(
					(float) (animator.getValue() * fidget.scale * 20));
			((TexturedQuad) q).resetBounds();
		}
	}
}
