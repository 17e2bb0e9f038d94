/*
 * Plays a looping bat sprite animation while moving the bat in a straight line from the bottom
 * centre of the display to a random point on its top edge. The constructor cuts the sheet into
 * frames, initMovement sets or resets the path, and draw, called each frame, advances two separate
 * clocks and draws the current frame at the current position. Nothing is drawn until initMovement
 * has run, and nothing is drawn after the move duration has elapsed.
 */
package com.evtevio.HalloweenLibrary.graphics;

import android.graphics.Point;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BatAnimation {

    private final Animation mBatAnimation;
    private final Random mRandom;

    private float mAnimationStateTime;
    private float mMoveStateTime;

    private MoveAnimation mMoveAnimation;

    public BatAnimation(Random random, Texture texture) {
        mRandom = random;

        // Splits the sheet into 2 columns by 12 rows, giving 24 frames; the nested loop flattens
        // them row by row, so frames run left to right, then downward.
        TextureRegion[][] tmp = TextureRegion.split(texture, texture.getWidth() / 2, texture.getHeight() / 12);
        List<TextureRegion> textureRegionList = new ArrayList<TextureRegion>();
        for (TextureRegion[] textureRegion : tmp) {
            for (TextureRegion textureFrame : textureRegion) {
                textureRegionList.add(textureFrame);
            }
        }
        TextureRegion[] bats = textureRegionList.toArray(new TextureRegion[textureRegionList.size()]);

        mAnimationStateTime = 0f;
        // Each frame lasts 0.008 seconds, and LOOP makes the animation restart after the last
        // frame.
        mBatAnimation = new Animation(0.008f, bats);
        mBatAnimation.setPlayMode(Animation.LOOP);
    }

    public void initMovement(int displayWidth, int displayHeight, float speed) {
        mMoveStateTime = 0f;

        // The first frame's width centres the bat horizontally; y 0 is the bottom edge in libGDX
        // coordinates.
        TextureRegion bat = mBatAnimation.getKeyFrame(0f);
        int animStartX = displayWidth / 2 - bat.getRegionWidth() / 2;
        int animStartY = 0;
        // nextInt needs displayWidth above zero or it throws.
        int animTargetX = mRandom.nextInt(displayWidth);
        int animTargetY = displayHeight;
        // Later calls reuse the same MoveAnimation; only the move clock restarts, so the wing
        // animation keeps its phase.
        if(mMoveAnimation == null) {
            mMoveAnimation = new MoveAnimation(animStartX, animStartY, animTargetX, animTargetY, speed);
        } else {
            mMoveAnimation.set(animStartX, animStartY, animTargetX, animTargetY, speed);
        }

    }

    public void draw(SpriteBatch spriteBatch) {
        if(mBatAnimation == null || mMoveAnimation == null) return;

        mAnimationStateTime += Gdx.graphics.getDeltaTime();
        mMoveStateTime += Gdx.graphics.getDeltaTime();

        TextureRegion bat = mBatAnimation.getKeyFrame(mAnimationStateTime);
        Point currentAnimationPoint = mMoveAnimation.getCurrentPosition(mMoveStateTime);
        // A null point means the move duration has passed, so the bat stops being drawn.
        if(currentAnimationPoint != null) {
            spriteBatch.draw(bat, currentAnimationPoint.x, currentAnimationPoint.y);
        }
    }
}
