/*
 * Shows an arrow rotated by the gap between the roadbook angle and the GPS travel direction, both
 * read from their singletons at each draw. The arrow is drawn once setOrientationModeNorth has
 * received a non-null value; whether that value is true or false is not read.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.managers.WayDirector;
import com.sity.R;

public class RoadbookOrientationImageView extends ImageView {

    // Privates
    private Bitmap arrowImage = null;
    private Boolean orientationModeNorth = null;
    /**
     * Last rotation applied; null makes the next valid angle rebuild the bitmap.
     */
    private Double lastDeltaAngle = null;

    public RoadbookOrientationImageView(Context context) {
        super(context);
        arrowImage = BitmapFactory.decodeResource(FenvelinApplication.getGlobalResources(), R.drawable.arrow_gps_compass);
    }

    public RoadbookOrientationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowImage = BitmapFactory.decodeResource(FenvelinApplication.getGlobalResources(), R.drawable.arrow_gps_compass);
    }

    public RoadbookOrientationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrowImage = BitmapFactory.decodeResource(FenvelinApplication.getGlobalResources(), R.drawable.arrow_gps_compass);
    }

    public RoadbookOrientationImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        arrowImage = BitmapFactory.decodeResource(FenvelinApplication.getGlobalResources(), R.drawable.arrow_gps_compass);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if (orientationModeNorth != null) {
            Double angleRoadBook = RoadBookManager.getInstance().getOldCalculatedAngle();
            Double angleOrientationGps = WayDirector.getInstance().getWayDirection();

            if (angleRoadBook != null && angleOrientationGps != null) {

                // Calcul de la différence d'angle
                Double deltaAngle = angleRoadBook;
                // For example, roadbook 90 and GPS 30 give 60, so postRotate turns the arrow 60
                // degrees clockwise on screen.
                deltaAngle = deltaAngle - angleOrientationGps;

                // Rotation de la fleche
                if (!deltaAngle.equals(lastDeltaAngle)) {
                    lastDeltaAngle = deltaAngle;
                    Matrix mat = new Matrix();
                    mat.postRotate(deltaAngle.floatValue());
                    // A new rotated bitmap is built only when the angle changes; filtering smooths
                    // the rotated edges.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), mat, true);
                    setImageBitmap(rotatedBitmap);
                }
            } else {
                // When either angle is missing, the arrow is hidden and the cached angle is
                // cleared.
                lastDeltaAngle = null;
                setImageBitmap(null);
            }

        }
        // The ImageView then draws whichever bitmap is currently set.
        super.onDraw(canvas);
    }

    /**
     * null turns arrow updates off, and the image stays as it was last set.
     */
    public void setOrientationModeNorth(Boolean state) {
        orientationModeNorth = state;
    }
}
