/*
 * Builds a textured quad as a vertical strip of `segments` rows, with a left column and a right
 * column of vertices. prepareBuffers fills the buffers. It places row i at height h*i/segments,
 * turns the alignment into an anchor, and rotates every vertex by pitch, yaw and roll about that
 * anchor. It pushes rows out along z by the curvature, then writes two triangles per row into
 * indices. The setters only change state or request a redraw; the buffers change only when
 * prepareBuffers runs. Colour comes from the texture sample multiplied by vColor.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;
import android.opengl.Matrix;

import com.fenbefen.gps.render.ProgramEntry;
import com.fenbefen.gps.render.ShaderProgramCache;
import com.fenbefen.gps.render.ShaderProgram;

/**
 * Renders a textured quad.  The underlying primitive is divided into a number of
 * segments to support curving.
 */
public abstract class TexturedQuad extends GlPrimitive
{
	
	/**
	 * The vertex shader computes vPosition * uMVPMatrix, a row-vector product that is the
	 * transpose of the usual matrix-times-vector order.
	 */
	static final ProgramEntry shaderSource = new ProgramEntry(
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec2 aTexCoordinate;" +
			"varying vec2 vTexCoordinate;" +
	    "void main() {" +
	    "  gl_Position = vPosition * uMVPMatrix;" +
	    "  vTexCoordinate = aTexCoordinate;" +
	    "}", 
	    "precision mediump float;" +
	    "uniform vec4 vColor;" +
        "uniform sampler2D uTexture;" +
	    "varying vec2 vTexCoordinate;" +
	    "void main() {" +
	    "  gl_FragColor = vColor * texture2D(uTexture, vTexCoordinate);" +
	    "}");

	/**
	 * Scratch homogeneous vectors reused by every setVertex call.
	 */
	final float[] tmpVertex = new float[4];
	final float[] rotatedVertex = new float[4];

	ShaderProgram program;
	float pitch;
	float curvature;
	float pitchOffset;
	float depth;
	
	final float[] rotationMatrix = new float[16];
	/**
	 * Spans from the first left vertex to the last right vertex after transformation;
	 * LocationOverlay.onDrag hit-tests against it.
	 */
	final RectF lastBounds = new RectF();
	final RectF texRect = new RectF(0, 0, 1, 1);
	final RectF boundsRect = new RectF();

	float yaw;
	float yawOffset;
	/**
	 * offsetX and offsetY hold the anchor computed in prepareBuffers; setVertex rotates each
	 * vertex about it.
	 */
	float offsetY, offsetX,roll;
	int segments;


	float[] vertices;
	float[] texCoords;
	short[] indices;
	
	final int rightVertexOffset;
	final int rightTexOffset;
	final int rightIndexOffset;

	VerticalAlign vAlign = VerticalAlign.CENTER, defaultVAlign = VerticalAlign.CENTER;
	HorizontalAlign hAlign = HorizontalAlign.CENTER, defaultHAlign = HorizontalAlign.CENTER;
	float[] color = {1,1,1,1};
	boolean fadeEnabled;

	
	public TexturedQuad(GlLayer parent, int segments)
	{
		super(parent);
		this.segments = segments;
		
		// Example with segments = 1: 12 vertex floats (4 vertices of xyz), 8 texture floats and 6
		// indices (2 triangles).
		vertices = new float[(segments + 1) * 3 * 2];
		texCoords = new float[(segments + 1) * 2 * 2];
		indices = new short[(segments * 2) * 3];

		// The right column starts after the left one; for segments = 1 these offsets are 6, 4 and
		// 3.
		rightVertexOffset = (segments + 1) * 3;
		rightTexOffset = (segments + 1) * 2;
		rightIndexOffset = segments * 3;
	}
	public final RectF loadBuffers()
	{
		// Returns the live boundsRect itself, not a copy.
		return boundsRect;
	}
	@Override
	public final void onBoundsChanged(RectF b)
	{
		boundsRect.set(b);
		requestRedraw();
	}
	
	public final void setLayout(RectF bounds, VerticalAlign valign, HorizontalAlign halign)
	{
		// Resets pitch, yaw, curvature and depth to 0, but leaves roll and texRect unchanged.
		boundsRect.set(bounds);
		this.vAlign = valign;
		this.hAlign = halign;
		this.pitch = 0;
		this.yaw = 0;
		this.curvature = 0;
		this.depth = 0;
		requestRedraw();
	}
	
	public final void setRoll(float roll)
	{
		this.roll = roll;
	}
	
	public final void setTexRect(RectF tr)
	{
		// A null rect selects the whole texture again.
		if (tr == null)
			texRect.set(0, 0, 1, 1);
		else
			texRect.set(tr);
		requestRedraw();
	}
	private void setVertex(int idx, boolean right, float x, float y, float altitude, float u, float v, float z)
	{
		
		// The anchor is subtracted so the rotation pivots about it; it is added back after,
		// together with the bounds' top-left corner.
		tmpVertex[0] = x - offsetX;
		tmpVertex[1] = y - offsetY;
		tmpVertex[2] = altitude;
		tmpVertex[3] = 1.0f;
		
		
		Matrix.multiplyMV(rotatedVertex, 0, rotationMatrix, 0, tmpVertex, 0);
		
		int base = idx * 3 + (right ? rightVertexOffset : 0);
		
		vertices[base + 0] = rotatedVertex[0] + boundsRect.left + offsetX;
		vertices[base + 1] = rotatedVertex[1] + boundsRect.top + offsetY;
		// z is the rotated altitude (the curvature bend) plus the flat depth.
		vertices[base + 2] = rotatedVertex[2] + z;

		int texBase = idx * 2 + (right ? rightTexOffset: 0);
		texCoords[texBase + 0] = u;
		texCoords[texBase + 1] = v;
		
		// first left vertex and last right vertex span the drawn bounds
		if (idx == 0 && !right)
		{
			lastBounds.left = vertices[base + 0];
			lastBounds.top = vertices[base + 1];
		}
		else if (idx == segments && right)
		{
    		lastBounds.right = vertices[base + 0];
			lastBounds.bottom = vertices[base + 1];
		}
	}
	
	@Override
	public final float[] getVertices()
	{
		return vertices;
	}
	
	@Override
	public final short[] getIndices()
	{
		return indices;
	}
	@Override
	public final float[] getColors()
	{
		return color;
	}
	
	@Override
	public final ShaderProgram getProgram()
	{
		return program;
	}
	
	@Override
	public final float[] getTextureCoords()
	{
		return texCoords;
	}
	
	@Override
	public void onAttach()
	{
		program = ShaderProgramCache.getOrCreate(shaderSource);
	}
	
	@Override
	public void detach()
	{
		super.detach();
	}
	
	public final void enableFade()
	{
		this.fadeEnabled = true;
	}


	public final RectF getLastBounds()
	{
		return lastBounds;
	}
	public final void resetBounds()
	{
		onBoundsChanged(boundsRect);
	}
	public final void setVAlign(VerticalAlign newVAlign)
	{
		this.vAlign = newVAlign;
	}
	public final void setPitch(float pitch)
	{
		this.pitch = pitch;
	}
	public final void setYaw(float yaw)
	{
		this.yaw = yaw;
	}
	
	public final void setDefaultVAlign(VerticalAlign valign)
	{
		this.defaultVAlign = valign;
	}
	public final void setPitchOffset(float pitch)
	{
		this.pitchOffset = pitch;
	}
	public final float getCurvature()
	{
		return curvature;
	}
	public final void setCurvature(float strength)
	{
		this.curvature = strength;
	}
	public final void setDepth(float depth)
	{
		this.depth = depth;
	}
	@Override
	public final void prepareBuffers()
	{
			
		if (this.fadeEnabled)
		{
			// Only the red channel fades; e.g. a curvature of 0.1 gives 1 - 0.075 * 5.5 = 0.5875.
			color[0] = 1.0f - (curvature-0.025f) * 5.5f;
		}


		float w = boundsRect.width(), h = boundsRect.height();

		// The stored alignment applies only while its rotation is non-zero; otherwise the default
		// is used.
		VerticalAlign verticalAlign = 	pitch != 0 ? vAlign : defaultVAlign;
		HorizontalAlign horizontalAlign = yaw != 0 ? hAlign : defaultHAlign;

		// offsetY starts at h, so CENTER halves it; e.g. h 0.3 gives an anchor at 0.15.
		offsetY = h;
		
		switch (verticalAlign)
		{
		case TOP:
			offsetY = 0;
			break;							
		case CENTER:
			offsetY /= 2;
			break;							
		case BOTTOM:
			offsetY = h;
			break;
		default:
			throw new RuntimeException(verticalAlign.toString());
		}
		
		
		offsetX = w;
		switch (horizontalAlign)
		{
		case LEFT:
			offsetX = 0;
			break;
			
		case CENTER:
			offsetX /= 2;
			break;						
		case RIGHT:
			offsetX = w;
			break;
		default:
			throw new RuntimeException(horizontalAlign.toString());
		}
		
		
		Matrix.setIdentityM(rotationMatrix, 0);
		
		// rotateM post-multiplies, so a vertex is rolled first, then yawed, then pitched.
		Matrix.rotateM(rotationMatrix, 0, pitch + pitchOffset, 1, 0, 0);
		Matrix.rotateM(rotationMatrix, 0, yaw + yawOffset, 0, 1, 0);
		Matrix.rotateM(rotationMatrix, 0, roll, 0, 0, 1);

		// Row height; e.g. h 0.3 with 3 segments gives 0.1.
		float bv = h / segments;

		float midPoint = segments / 2.0f;
		float widthFrac = w ;
		for (int i=0; i <= segments; ++i)
		{
			// bend along the height: the depth offset peaks at the middle segment
			float curvatureScale = (float) Math.abs(i - midPoint) / (midPoint);
			float x = 0;
			// With curvatureScale at 1 on the end rows, the cosine there is 0, so the end rows
			// stay at z 0.
			float bz = (float) (Math.cos(curvatureScale  * (Math.PI / 2)) * curvature);
			float va = (float) ((float) i / segments);
			float u0 = texRect.left;
			float u1 = texRect.right;

			float v0 = texRect.top;
			float v1 = texRect.bottom;
			// Interpolates v down the rows; with texRect from 0 to 1, row 1 of 4 gets v 0.25.
			float tv = v0 + va * (v1 - v0);
			setVertex(i, false, x, bv * i, bz, u0, tv, depth);
			setVertex(i, true, x + widthFrac, bv * i, bz, u1, tv, depth);
		}

		// Left vertices are 0..segments and right vertices segments+1..2*segments+1; for segments
		// = 1 the triangles are (0, 1, 2) and (2, 1, 3).
		for (int i = 0; i < segments; ++i)
		{
			indices[i * 3 + 0] = (short) (i);
			indices[i * 3 + 1] = (short) (1 + i);
			indices[i * 3 + 2] = (short) (segments + 1 + i);
			
		}
		for (int i = 0; i < segments; ++i)
		{
			indices[rightIndexOffset + i * 3 + 0] = (short) (segments + 1 + i);
			indices[rightIndexOffset + i * 3 + 1] = (short) (1 + i);
			indices[rightIndexOffset + i * 3 + 2] = (short) (segments + 1 + i + 1);
			
		}
	}

	public final void notifyOwner()
	{
		// The parent must implement LayerTapListener, or the cast throws; only a
		// BitmapTextureLayer sends the notification.
		LayerTapListener parentObj = (LayerTapListener) this.parent;
		
		if (this instanceof BitmapTextureLayer)
			parentObj.onLayerTap((BitmapTextureLayer) this);
		
	}

	@Override
	public final void onLayerIndex(int idx)
	{
	}
	@Override
	public final void onHide()
	{
	}
	@Override
	public final boolean isEnabled()
	{
		final Scene owner = this.getOwner();
		// Returns false only when there is no owner Scene, and true otherwise.
		if (owner == null)
			return false;
		DisplayState state = owner.getState();
		if (state != null)
		{
			this.getOwner().setState(state);
		}
		
		return true;
	}
}
