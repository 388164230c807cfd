package com.evvalia.player.decodevideo;

/**
 * How a texture is turned on the quad it is drawn on. NORMAL shows it upright.
 */
public enum Rotation {
    NORMAL
}
