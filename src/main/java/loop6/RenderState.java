/*
 * Holds the mode and the texture, emboss and shade-ramp objects a face is drawn with. They are set
 * once in the constructor and only read through getters, so the clipper can give one object to
 * every face it builds from the pools.
 */
package loop6;

import loop7.EmbossMap;
import loop7.PixelBuffer;
import loop7.ShadeRamp;

/**
 * This class holds the rendering state that a face is drawn with.
 */
public class RenderState {
    private int mode;
    private PixelBuffer colorMap;
    private PixelBuffer secondaryTexture;
    private EmbossMap shader;
    private ShadeRamp shadeRamp;

    /**
     * No argument is checked, so a null map is stored and later returned as null.
     */
    public RenderState(int mode,
                       PixelBuffer colorMap,
                       PixelBuffer secondaryTexture,
                       EmbossMap shader,
                       ShadeRamp shadeRamp) {
        this.mode = mode;
        this.colorMap = colorMap;
        this.secondaryTexture = secondaryTexture;
        this.shader = shader;
        this.shadeRamp = shadeRamp;
    }

    public final int getMode() {
        return mode;
    }

    public final PixelBuffer getColorMap() {
        return colorMap;
    }

    public final PixelBuffer getSecondaryTexture() {
        return secondaryTexture;
    }

    public final EmbossMap getShader() {
        return shader;
    }

    public final ShadeRamp getShadeRamp() {
        return shadeRamp;
    }

}
