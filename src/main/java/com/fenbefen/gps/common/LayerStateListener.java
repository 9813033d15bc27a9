/*
 * Reports screen switches to Flurry. On each ENTERING transition it logs "opened " plus the
 * renderer's name for the layer, and it ignores other transition events.
 */
package com.fenbefen.gps.common;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.gl.GlLayer;
import com.fenbefen.gps.gl.TransitionEvent;
import com.fenbefen.gps.gl.TransitionListener;

final class LayerStateListener implements TransitionListener 
{
	final MapRenderer renderer;
	
	LayerStateListener(MapRenderer applicationRenderer)
	{
		renderer = applicationRenderer;
	}
		
	@Override
	public final void onTransition(TransitionEvent event, GlLayer layer) 
	{
		String layerName = renderer.layerName(layer);
		if(event == TransitionEvent.ENTERING)
		{
			FlurryAgent.logEvent("opened " + layerName);
		}
	}
}
