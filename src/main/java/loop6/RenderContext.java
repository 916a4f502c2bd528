/*
 * Sets up shared rendering state: it stores the rasterizer statically, resets SceneNode's static
 * root, scratch vectors and light direction, and creates the SceneRenderer. Building a second
 * context replaces that static state for every user of it.
 */
package loop6;

import loop4.Vector3;

import loop7.TriangleRasterizer;

public class RenderContext {
	
	/**
	 * Type codes sit in the low byte while the flags use 0x100 and 0x200, so a type and the flags
	 * never overlap.
	 */
	public static final int TYPE_POINTS		= 0x1;
	public static final int TYPE_LINES		= 0x2;
	public static final int TYPE_LINE_STRIP	= 0x3;
	public static final int TYPE_TRIANGLES	= 0x4;
	public static final int TYPE_TRIANGLE_STRIP = 0x5;
	public static final int TYPE_TRIANGLE_FAN	= 0x6;
	public static final int TYPE_QUADS		= 0x7;
	public static final int TYPE_QUAD_STRIP	= 0x8;
	public static final int TYPE_POLYGON		= 0x9;
	public static final int TYPE_SPRITE		= 0xa;
	public static final int TYPE_TEXT			= 0xc;
	public static final int TYPE_BILLBOARD	= 0xd;
	
	public static final int FLAG_NO_CULL		= 0x100;
	public static final int FLAG_ZBUFFER		= 0x200;
	
	public static TriangleRasterizer rasterizer;
	
	public Dimensions dimensions;
	public SceneRenderer renderer;
	public Transformable scene;
	
	public RenderContext(int x, int y, int width, int height, Dimensions dimensions, TriangleRasterizer rasterizer) {
		
		RenderContext.rasterizer = rasterizer;
		this.dimensions = dimensions;
		SceneNode.root = new SceneNode();
		SceneNode.accumulator0 = new Vec3(0.0f, 0.0f, 0.0f);
		SceneNode.accumulator1 = new Vec3(0.0f, 0.0f, 0.0f);
		SceneNode.accumulator2 = new Vec3(0.0f, 0.0f, 0.0f);
		SceneNode.lightDirection = new Vector3(0.0f, 0.0f, 1.0f);
		
		renderer = new SceneRenderer(x, y, width, height, dimensions);
	}
	
	/**
	 * Only stores the scene; it does not render it.
	 */
	public void setScene(Transformable scene) {
		
		this.scene = scene;
	}
}
