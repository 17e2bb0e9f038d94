/*
 * Linearly interpolates a point from a start to a target over a duration, measured in the same
 * time units as the state time passed in.
 */
package com.evtevio.HalloweenLibrary.graphics;

import android.graphics.Point;

public class MoveAnimation {

   private Point mStart = new Point();
   private Point mTarget = new Point();
   private float mDuration;

   public MoveAnimation(int startX, int startY, int targetX, int targetY, float duration) {
      set(startX, startY, targetX, targetY, duration);
   }

   public void set(int startX, int startY, int targetX, int targetY, float duration) {
      mStart.x = startX;
      mStart.y = startY;

      mTarget.x = targetX;
      mTarget.y = targetY;

      mDuration = duration;
   }

   // returns null once the animation has finished
   public Point getCurrentPosition(float stateTime) {
       if (stateTime > mDuration) {
           return null;
       }
       int xlen = mTarget.x - mStart.x;
       int ylen = mTarget.y - mStart.y;
       // Example: from (100,0) to (300,800) over 2 with a state time of 0.5, step is 0.25, giving
       // (150,200); the offsets are truncated toward zero.
       float step = stateTime / mDuration;
       int xoffs = (int) (xlen * step);
       int yoffs = (int) (ylen * step);
       int xnew = mStart.x + xoffs;
       int ynew = mStart.y + yoffs;

       return new Point(xnew, ynew);
   }
}
