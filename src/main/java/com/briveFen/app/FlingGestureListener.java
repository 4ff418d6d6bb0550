/*
 * Turns a fling into one of four directions from the angle between its start and end points and
 * passes that direction to onSwipe, whose result becomes the fling's consumed flag; subclasses
 * supply onSwipe.
 */
package com.briveFen.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction{
        up,
        down,
        left,
        right

        ;

        public static Direction fromAngle(double angle){
            if (inRange(angle, 45, 135)) {
                return up;
            }
            else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return right;
            }
            else if (inRange(angle, 225, 315)) {
                return down;
            }
            else {
                // Angles from 135 up to 225 degrees fall here.
                return left;
            }
        }

        private static boolean inRange(double angle, float init, float end){
            return (angle >= init) && (angle < end);
        }
    }

    public double computeAngle(float begX, float begY, float endX, float endY){
        // Start minus end on y because screen y grows downward, so an upward swipe gives a
        // positive angle; adding π, then 180°, then taking the remainder folds it into 0 to 360.
        // Example: (0,100) to (0,0) gives atan2 = 90°, then 270° + 180° = 450°, and 450 mod 360 =
        // 90, so up.
        double rad = Math.atan2(begY - endY, endX - begX) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

    public Direction getDirection(float begX, float begY, float endX, float endY){
        double angle = computeAngle(begX, begY, endX, endY);
        return Direction.fromAngle(angle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    // Meant to be overridden by subclasses
    public boolean onSwipe(Direction direction){
        throw new NullPointerException();
    }
}
