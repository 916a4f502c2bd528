package loop6;

import loop7.EmbossMap;
import loop7.PixelBuffer;
import loop7.ShadeRamp;

/**
 * This class holds the rendering state that a face is drawn with.
 */
public class RenderState {
    /**
     * These fields are set only in the constructor and have no setters, so one instance can be
     * shared by every face drawn with it, including clipped copies.
     */
    private int mode;
    private PixelBuffer colorMap;
    private PixelBuffer normalMap;
    private EmbossMap shader;
    private ShadeRamp blendMode;

    public RenderState(int mode,
                          PixelBuffer colorMap,
                          PixelBuffer normalMap,
                          EmbossMap shader,
                          ShadeRamp blendMode) {
        this.mode = mode;
        this.colorMap = colorMap;
        this.normalMap = normalMap;
        this.shader = shader;
        this.blendMode = blendMode;
    }

    public final int getMode() {
        return mode;
    }

    public final PixelBuffer getColorMap() {
        return colorMap;
    }

    public final PixelBuffer getNormalMap() {
        return normalMap;
    }

    public final EmbossMap getShader() {
        return shader;
    }

    public final ShadeRamp getBlendMode() {
        return blendMode;
    }

}
