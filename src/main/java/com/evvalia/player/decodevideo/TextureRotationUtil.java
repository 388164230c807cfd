package com.evvalia.player.decodevideo;

/**
 * Texture coordinates for the quad NewRender draws (triangle strip: bottom left, bottom right, top
 * left, top right), as four u,v pairs.
 */
public class TextureRotationUtil {

    /**
     * Shows a texture uploaded top row first (as a Bitmap is) upright: the top vertices take v = 0.
     */
    private static final float[] TEXTURE_NORMAL = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

    private TextureRotationUtil() {
    }

    /**
     * NORMAL is the only rotation, so the coordinates start from it; a flip mirrors u or v.
     */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = TEXTURE_NORMAL.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
