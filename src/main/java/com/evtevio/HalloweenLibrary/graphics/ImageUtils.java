/*
 * Disposes a libGDX texture and ignores null, so unloaded slots can be passed.
 */
package com.evtevio.HalloweenLibrary.graphics;

import com.badlogic.gdx.graphics.Texture;

public class ImageUtils {

    public static void recycleTextureSafely(Texture texture) {
        if (texture != null) {
            texture.dispose();
        }
    }

}
