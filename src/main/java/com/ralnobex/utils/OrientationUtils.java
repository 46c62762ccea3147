package com.ralnobex.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class OrientationUtils {

    /**
     * All fields are static, so every caller shares one pair of readings and one smoothing history
     * per axis.
     */
    private static int windowSize = 3;
    private static float[] accelerometerValues;
    private static float[] magneticValues;
    private static float[] yAxisHistory = new float[windowSize];
    private static float[] zAxisHistory = new float[windowSize];

    public static int getScreenOrientation(SensorEvent event, int currentOrientation) {

        // Save accelerometer and magneticField data from SensorEvent
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values;
        }

        // Once any magnetic reading has arrived this branch is always taken; the
        // accelerometer-only path serves only until then.
        if (accelerometerValues != null && magneticValues != null) {

            // Rotation matrix from the latest accelerometer and magnetic field readings
            float[] rotationMatrix = new float[9];
            boolean matrixCreated = SensorManager.getRotationMatrix(rotationMatrix, new float[9], accelerometerValues, magneticValues);

            // getRotationMatrix returns false when no matrix can be built, such as in free fall. 0
            // is also the result when no readings exist yet.
            if (!matrixCreated) {
                return 0;
            }

            // Orientation angles from the rotation matrix
            float[] orientationAngles = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // Pitch and roll in whole degrees
            float pitch = Math.round(Math.toDegrees(orientationAngles[1]));
            float roll = Math.round(Math.toDegrees(orientationAngles[2]));

            // Pick orientation based on the current orientation and a set of thresholds
            return pickOrientation(pitch, roll, currentOrientation);

        } else if (accelerometerValues != null) {

            // Moving average used to "smooth" noisy data from accelerometer
            float yAxis = smoothValue(event.values[1], yAxisHistory);
            float zAxis = smoothValue(event.values[2], zAxisHistory);

            // Bounds are exclusive: z of exactly ±4 goes on to the y test, and y of exactly ±6.5
            // gives 6.
            if (zAxis < -4 || zAxis > 4) {         // Not changing orientation
                return currentOrientation;
            } else if (yAxis > -6.5 && yAxis < 6.5) {
                return 1;
            } else {
                return 6;
            }

        }

        return 0;
    }

    /**
     * The history starts at zero, so feeding 9 three times returns 3, 6, then 9.
     */
    private static float smoothValue(float value, float[] history) {

        float movingAverage = 0;

        // Move "forward" the history data - "translate" previous values to new array positions
        // Add new value to history data - values as "neighbours" inside history array in every moment
        // Compute average from history data - sum every value inside array and divide it by array size
        // Return moving average

        for (int i = 1; i < windowSize; i++) {
            history[i - 1] = history[i];
            movingAverage += history[i];
        }

        history[windowSize - 1] = value;
        movingAverage += value;
        movingAverage /= windowSize;

        return movingAverage;
    }

    /**
     * While in 6 or 8 with |roll| < 30, any pitch keeps it in 6/8; otherwise |pitch| must reach
     * 30. Pitch 20 and roll 10 give 8 from 8 but 3 from 1. Pitch 0 gives 6 or 1.
     */
    private static int pickOrientation(float pitch, float roll, int currentOrientation) {

        // Current orientation is 6 or 8 and roll stays within 30 degrees: choose between them by pitch
        if ((currentOrientation == 6 || currentOrientation == 8) && (roll > -30) && (roll < 30)) {
            return pitch > 0 ? 8 : 6;
        }

        // Pitch of at least 30 degrees
        if (Math.abs(pitch) >= 30) {
            return pitch > 0 ? 8 : 6;
        }

        // Small pitch
        return pitch > 0 ? 3 : 1;
    }
}
