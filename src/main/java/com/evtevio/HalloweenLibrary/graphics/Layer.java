/*
 * Draws one parallax layer of a BigTexture, scrolling it horizontally by a page offset and
 * shifting it by sensor input. A layer without a base computes its own scroll from its texture; a
 * layer with a base takes the base's scroll and adds its own share, scaled by the offset factor.
 * resize must supply the view size before draw, and draw prepares the texture again on every call.
 */
package com.evtevio.HalloweenLibrary.graphics;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;

public class Layer {
    private final Layer mBaseLayer;
    private final boolean mIsBase;
    private final BigTexture mTexture;

    private final float mSensorValue;
    private float mOffsetValue;
    private int mWidth;
    private int mHeight;

    public Layer(Layer baseLayer, BigTexture texture, float offset, float sensor) {
        mBaseLayer = baseLayer;
        mIsBase = baseLayer == null;
        mTexture = texture;
        mOffsetValue = offset;
        mSensorValue = sensor;

        HalloweenLog.d("dbgwp", "init texture with name: " + mTexture.getFileName());
    }

    public Layer(BigTexture texture, float offset, float sensor) {
        this(null, texture, offset, sensor);
    }

    public void resize(int width, int height) {
        // Zero sizes are ignored, so the previous size stays in use.
        if(width == 0 || height == 0) {
            return;
        }
        mWidth = width;
        mHeight = height;
    }

    /**
     * Only the base layer's surface decides the page scroll, so all layers that share a base move
     * together.
     */
    private int getXBaseOffset(float xoffset) {
        if (mIsBase) {
            int virtualwidth = getXSurface();
            return -(int) (virtualwidth * xoffset);
        } else {
            return mBaseLayer.getXBaseOffset(xoffset);
        }
    }

    private int getYOffset() {
        int virtualheight = mTexture.getHeight() - mHeight;
        int deltaheight = virtualheight / 2;
        return -deltaheight;
    }

    private int getXSurface() {
        return mTexture.getWidth() - mWidth;
    }

    public void draw(SpriteBatch sb, float xoffset, int xSensor, int ySensor) {
        mTexture.prepare(mWidth, mHeight);

        int xBaseOffset = getXBaseOffset(xoffset);
        float xCentreOffset = 0.5f - xoffset;
        // Example: with a surface of 1224 and xoffset 0.25, the base offset is -306; with an
        // offset factor of 1 the scroll is 306 + 1224*0.25 = 612.
        int xScrollOffset = (int) (-xBaseOffset + getXSurface() * xCentreOffset * mOffsetValue);
        int yCentreOffset = getYOffset();

        int yFull = (int) (yCentreOffset + (ySensor * mSensorValue));
        // If the shift would leave a gap above the texture, yFull is pinned so the texture's top
        // meets the top of the view.
        if (mTexture.getHeight() + yFull < mHeight) {
            yFull = mHeight - mTexture.getHeight();
        }

        int xFull = (int) (xScrollOffset + (xSensor * mSensorValue));

        // keep the visible window inside the texture
        if (xFull < 0) xFull = 0;
        // The right-side clamp runs last, so a texture narrower than the view gives a negative
        // xFull.
        int highDelta = mTexture.getWidth() - xFull;
        if (highDelta < mWidth) {
            xFull = mTexture.getWidth() - mWidth;
        }

        // BigTexture.draw subtracts xFull and adds yFull, so a larger xFull moves the image left.
        mTexture.draw(sb, 0, 0, xFull, yFull);
    }

    public void dispose() {
        mTexture.dispose();
    }
}
