/*
 * Each frame interpolates an angle between the two degree values and rotates a Camera by it on the
 * chosen axis. The rotation is copied into the frame's matrix, which is then shifted so the turn
 * pivots on the given centre rather than the view's top-left corner.
 */
package com.veldazo.mobile.tools.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view in 3D around a horizontal (X) or vertical (Y) axis through (centerX, centerY),
 * from fromDegrees to toDegrees.
 */
public class Flip3dAnimation extends Animation {

    public enum RotateAxis {
        X, Y
    }

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final RotateAxis rotateAxis;
    private Camera camera;

    public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, RotateAxis rotateAxis) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.rotateAxis = rotateAxis;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // camera stays null until initialize runs, so applyTransformation depends on it having
        // been called first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolatedTime, e.g. from 0 to 180 at 0.5 gives 90 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from piling onto the previous one.
        camera.save();
        if (rotateAxis == RotateAxis.X) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        // preTranslate moves the centre to the origin before the rotation and postTranslate moves
        // it back, e.g. centerX 50 turns the view about x = 50.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
