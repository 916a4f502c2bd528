/*
 * Transforms vertices from object space into view space with the inherited matrix, then maps them
 * to screen pixels and a 16.16 depth value. The static version counter acts as a cache tag.
 * setViewport increments it, and each Vertex stores the version it was last handled under, so
 * repeat calls within one version skip the work. projectPoint does transform and projection in one
 * step. transformPoint and projectAndClip only transform, with projectAndClip also computing clip
 * flags. updateScreen then does the screen step under its own screenVersion tag.
 */
package loop6;

import loop4.Matrix4;

public class PerspectiveCamera extends Matrix4 {
	/**
	 * Perspective projection: moves vertices into view space and maps them to
	 * screen coordinates and a 16.16 fixed-point depth value.
	 */
	private float nearOverFar, farLimit, scaleX, scaleY, scaleZ, depthScale;
	/**
	 * Half the viewport size in pixels, set by setViewport and used as the screen origin of the
	 * projection.
	 */
	public float centerX, centerY;

	// Bumped whenever the viewport changes; vertices remember the value they were last processed with.
	public static int version;

	/**
	 * depthScale is computed while farLimit is still 1, so it equals 1/(1 - near/far). The later
	 * 0.95 only changes what getFarLimit returns. Example: near 1, far 100 gives nearOverFar 0.01
	 * and depthScale about 1.0101.
	 */
	PerspectiveCamera(float pFov, float pNearClip, float pFarClip, float pAspectRatio) {
		nearOverFar = pNearClip / pFarClip;
		farLimit = 1;
		// Math.tan takes radians, so pFov is in radians; this equals 1/(far*tan(fov/2)), e.g. fov
		// PI/2 and far 100 give 0.01.
		scaleX = nearOverFar / (pNearClip * (float) Math.tan(pFov / 2d));
		scaleY = pAspectRatio * scaleX;
		scaleZ = nearOverFar / pNearClip;
		depthScale = 1f / (farLimit - nearOverFar);
		farLimit = .95f;
	}

	public final float getNearOverFar() {
		return nearOverFar;
	}

	public final float getFarLimit() {
		return farLimit;
	}

	public final float getScaleX() {
		return scaleX;
	}

	public final float getScaleY() {
		return scaleY;
	}

	public final float getScaleZ() {
		return scaleZ;
	}

	public final float getDepthScale() {
		return depthScale;
	}

	public void setViewport(int width, int height) {
		// width / 2 is integer division before the float store, so an odd width loses the half:
		// 641 gives 320.
		centerX = width / 2;
		centerY = height / 2;
		loadIdentity();
		// After the increment every vertex's stored tag is stale, so the next transform or
		// projection call recomputes it.
		version++;
	}

	public Matrix4 createProjection() {
		return perspective(scaleX, scaleY, scaleZ);
	}

	public boolean projectPoint(Vertex source) {
		// Returns false when the vertex was already projected under this version, so callers can
		// tell fresh results from cached ones.
		if (version == source.transformVersion)
			return false;
		source.transformVersion = version;
		// Row-vector product: each output axis is x, y and z times one matrix column, and row 3
		// supplies the translation.
		source.rotatedPosition.x = source.objectPosition.x * matrix[0][0] + source.objectPosition.y * matrix[1][0] + source.objectPosition.z * matrix[2][0] + matrix[3][0];
		source.rotatedPosition.y = source.objectPosition.x * matrix[0][1] + source.objectPosition.y * matrix[1][1] + source.objectPosition.z * matrix[2][1] + matrix[3][1];
		source.rotatedPosition.z = source.objectPosition.x * matrix[0][2] + source.objectPosition.y * matrix[1][2] + source.objectPosition.z * matrix[2][2] + matrix[3][2];

		float invZ = 1 / source.rotatedPosition.z;
		source.invZ = invZ;
		// Scaling by centerX - 1 keeps the edges inside the viewport: with centerX 320, x/z of 1
		// gives 639 and -1 gives 1.
		source.screenX = (int) (source.rotatedPosition.x * invZ * (centerX - 1) + centerX);
		source.screenY = (int) (source.rotatedPosition.y * invZ * (centerY - 1) + centerY);
		// Depth is 0 when z equals nearOverFar and 65536 when z is 1, because depthScale is 1/(1 -
		// nearOverFar).
		source.depth = (int) ((1 - nearOverFar * invZ) * depthScale * 65536);
		return true;
	}

	public void transformPoint(Vertex source) {
		if (version == source.transformVersion)
			return;
		source.transformVersion = version;
		source.rotatedPosition.x = source.objectPosition.x * matrix[0][0] + source.objectPosition.y * matrix[1][0] + source.objectPosition.z * matrix[2][0] + matrix[3][0];
		source.rotatedPosition.y = source.objectPosition.x * matrix[0][1] + source.objectPosition.y * matrix[1][1] + source.objectPosition.z * matrix[2][1] + matrix[3][1];
		source.rotatedPosition.z = source.objectPosition.x * matrix[0][2] + source.objectPosition.y * matrix[1][2] + source.objectPosition.z * matrix[2][2] + matrix[3][2];
	}

	public void projectAndClip(Vertex target) {
		if (version == target.transformVersion)
			return;
		target.transformVersion = version;
		target.rotatedPosition.x = target.objectPosition.x * matrix[0][0] + target.objectPosition.y * matrix[1][0] + target.objectPosition.z * matrix[2][0] + matrix[3][0];
		target.rotatedPosition.y = target.objectPosition.x * matrix[0][1] + target.objectPosition.y * matrix[1][1] + target.objectPosition.z * matrix[2][1] + matrix[3][1];
		target.rotatedPosition.z = target.objectPosition.x * matrix[0][2] + target.objectPosition.y * matrix[1][2] + target.objectPosition.z * matrix[2][2] + matrix[3][2];
		// Only the view-space position exists at this point; screen coordinates wait for
		// updateScreen, which is keyed by screenVersion.
		SceneRenderer.clipper.computeClipFlags(target);
	}

	/**
	 * This uses screenVersion as its own tag, so the screen step repeats once per version
	 * independently of the transform tag.
	 */
	public void updateScreen(Vertex target) {
		if (version == target.screenVersion)
			return;
		target.screenVersion = version;
		float invZ = 1 / target.rotatedPosition.z;
		target.invZ = invZ;
		target.screenX = (int) (target.rotatedPosition.x * invZ * (centerX - 1) + centerX);
		target.screenY = (int) (target.rotatedPosition.y * invZ * (centerY - 1) + centerY);
		target.depth = (int) ((1 - nearOverFar * invZ) * depthScale * 65536);
	}

	public int encodeDepth(float z) {
		// Uses the same formula as the projection methods, so its results compare directly with a
		// vertex's depth field.
		return (int) ((1 - nearOverFar * (1 / z)) * depthScale * 65536);
	}
}
