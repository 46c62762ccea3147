/*
 * Draws map marker bitmaps for Google Maps and lazily caches a layout inflater and a preferences
 * manager shared by subclasses. createMarkerOptions and getMarkerBitmap both go through
 * createMarkerBitmap, which sizes a bitmap from the marker's icon or label, stacks selection,
 * border and fill shapes via drawMarkerShape, then paints the label text and the icon on top.
 * markerSize and markerPadding are instance state kept between calls: with the icon flag set and a
 * size already known, the earlier values carry over, although a label always overwrites
 * markerSize. pointOnCircle supplies the outline points of the pointed shape.
 */
package com.ralnobex.activity.base;

import android.graphics.drawable.Drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;

import b.a.a.a.g.a_2;

import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.ViewUtils;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * -1 means the size is not yet computed, so createMarkerBitmap recalculates it whenever it is
     * negative.
     */
    public int markerSize = -1;
    public int markerPadding = -1;
    /**
     * Set from the medium text dimension each time a label is drawn and only read in that same
     * step.
     */
    private float textSize = -1;
    private LayoutInflater layoutInflater;
    private SharedPreferencesManager sharedPreferencesManager;


    public void showMessageDialog(String title, String message, int requestCode){
        a_2.d_2 dialog = a_2.a(this, getSupportFragmentManager());
        dialog.b(title);
        dialog.a(message);
        dialog.c(R.string.dialog_ok);
        dialog.a(requestCode);
        if (dialog != null) {
            dialog.c();
        }
    }

    // draws the marker bitmap; with icon set, an already computed marker size is reused
    public Bitmap createMarkerBitmap(WorkspaceActivity.MarkerOptionsProperty markerOptionsProperty, boolean icon){
        // marker size is recalculated unless an icon is drawn with a size already known
        if (!icon || markerSize < 0){
            // getSize() is truncated to an int. Padding is three times that, so a size of 4 gives
            // a padding of 12.
            markerSize = (int) markerOptionsProperty.getSize();
            // padding is set as proportional to the size
            markerPadding = markerSize * 3;
        }
        // Both stay 0 when the property has neither icon nor label, so the bitmap size computed
        // below is 0 by 0, which Bitmap.createBitmap rejects with an IllegalArgumentException.
        int markerIconHeight = 0;
        int markerIconWidth = 0;

        Drawable iconDrawable = null;
        if (markerOptionsProperty.getIcon() != null){
            iconDrawable = markerOptionsProperty.getIcon();
            // The icon box is enlarged by markerSize, so a 48 px icon with a markerSize of 4 gives
            // a 52 px box.
            markerIconHeight = iconDrawable.getIntrinsicHeight() + markerSize;
            markerIconWidth = iconDrawable.getIntrinsicWidth() + markerSize;
        }

        // -1 means no label; these values are only read when textPaint is set.
        int textHeight = -1;
        int textWidth = -1;
        Paint textPaint = null;

        // A label replaces any icon-based box: the box is sized from the width of the string_na
        // resource rather than from the label, so every label gets the same bitmap size whatever
        // its length.
        if (markerOptionsProperty.getLabel() != null) {
            textSize = getResources().getDimension(R.dimen.text_medium);

            // markerSize is overwritten here even when the icon flag asked to reuse the earlier
            // size, and later calls see this value.
            markerSize = (int) getResources().getDimension(R.dimen.text_huge);
            textPaint = AppUtils.createFillPaint(Color.BLACK);
            textPaint.setTextSize(textSize);

            Rect bounds = new Rect();
            textPaint.getTextBounds(getString(R.string.string_na), 0, getString(R.string.string_na).length(), bounds);

            // Both sides use the reference text's width, so the box is square.
            markerIconHeight = bounds.width() + markerSize;
            markerIconWidth = bounds.width() + markerSize;

            // bounds is reused and now holds the uppercased label's extent, which is used to
            // centre the text.
            textPaint.getTextBounds(markerOptionsProperty.getLabel().toUpperCase(), 0, markerOptionsProperty.getLabel().toUpperCase().length(), bounds);
            textHeight = bounds.height();
            textWidth = bounds.width();
        }

        float bmpWidthCorrectionRatio = 1;
        float bmpHeightCorrectionRatio = 1;
        int bmpWidth;
        int bmpHeight;

        // The enlarged bitmap is used only for a selected marker that has a selection colour and a
        // non-negative bearing; a selected circle (bearing below 0) keeps the normal 1.45 size.
        if (markerOptionsProperty.isSelected() && markerOptionsProperty.getSelectionColor() > Integer.MIN_VALUE && markerOptionsProperty.getBearing() >= 0) {

            // For a 52 px box this gives 96 (from 96.2), with a backup size of 75 (from 75.4) and
            // a ratio of 75 / 96 = 0.78125.
            bmpWidth = (int) ((markerIconWidth) * 1.85f);
            bmpHeight = (int) ((markerIconHeight) * 1.85f);

            // correction ratio scales the drawing back to the smaller size
            int backupWidth = (int) ((markerIconWidth) * 1.45f);
            int backupHeight = (int) ((markerIconHeight) * 1.45f);
            bmpWidthCorrectionRatio = (float) backupWidth / (float) bmpWidth;
            bmpHeightCorrectionRatio = (float) backupHeight / (float) bmpHeight;
        }else{
            bmpWidth = (int) ((markerIconWidth) * 1.45f);
            bmpHeight = (int) ((markerIconHeight) * 1.45f);
        }

        // Text metrics and text size are divided by the ratio, so the canvas scale below brings
        // the label back to its unscaled size.
        if (textPaint != null){
            textWidth = (int) (textWidth / bmpWidthCorrectionRatio);
            textHeight = (int) (textHeight / bmpHeightCorrectionRatio);
            textPaint.setTextSize(textPaint.getTextSize() / bmpWidthCorrectionRatio);
        }

        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Scaling about the centre shrinks everything drawn afterwards toward the middle of the
        // bitmap; with a ratio of 1 it has no effect.
        canvas.scale(bmpWidthCorrectionRatio, bmpHeightCorrectionRatio, canvas.getWidth() / 2, canvas.getHeight() / 2);

        // Layers are drawn in order: selectionColor at half alpha with stroke 10, borderColor with
        // stroke 2, then fillColor with stroke 0 on top. Each value is turned into a colour by
        // ContextCompat.getColor.
        if (markerOptionsProperty.isSelected() && markerOptionsProperty.getSelectionColor() > Integer.MIN_VALUE) {
            int selectionColor = ViewUtils.adjustAlpha(android.support.v4.content.ContextCompat.getColor(this, markerOptionsProperty.getSelectionColor()), 0.5f);
            drawMarkerShape(markerOptionsProperty.getBearing(), canvas, selectionColor, 10);
        }
        if (markerOptionsProperty.getBorderColor() > Integer.MIN_VALUE) {
            int borderColor = android.support.v4.content.ContextCompat.getColor(this, markerOptionsProperty.getBorderColor());
            drawMarkerShape(markerOptionsProperty.getBearing(), canvas, borderColor, 2);
        }
        if (markerOptionsProperty.getFillColor() > Integer.MIN_VALUE) {
            int fillColor = android.support.v4.content.ContextCompat.getColor(this, markerOptionsProperty.getFillColor());
            drawMarkerShape(markerOptionsProperty.getBearing(), canvas, fillColor, 0);
        }

        //add a text to bitmap to display marker name
        if (textPaint != null) {
            // x centres the text horizontally, and y is the baseline at bmpHeight minus half the
            // spare height: a 96 px bitmap with 20 px text gives 96 - 38 = 58.
            canvas.drawText(markerOptionsProperty.getLabel().toUpperCase(), (bmpWidth - textWidth) / 2, bmpHeight - (bmpHeight - textHeight) / 2, textPaint);
        }

        if (iconDrawable != null){
            // The icon is inset by markerPadding on every side, divided by the ratio so the inset
            // survives the canvas scale: a padding of 12 with a ratio of 0.78125 gives an inset of
            // 15.
            iconDrawable.setBounds((int) (markerPadding / bmpWidthCorrectionRatio), (int) (markerPadding / bmpHeightCorrectionRatio), bmpWidth - (int) (markerPadding / bmpWidthCorrectionRatio), bmpHeight - (int) (markerPadding / bmpHeightCorrectionRatio));
            iconDrawable.draw(canvas);
        }

        return bmp;
    }

    // creates marker options with the drawn bitmap as the marker icon
    public MarkerOptions createMarkerOptions(WorkspaceActivity.MarkerOptionsProperty markerOptionsProperty, boolean icon) {

        // When the property is null, the options are returned empty, with no position or icon.
        MarkerOptions markerOptions = new MarkerOptions();

        if (markerOptionsProperty != null) {
            markerOptions.position(markerOptionsProperty.getPosition());
            markerOptions.title(markerOptionsProperty.getLabel());

            // The bitmap is always drawn with icon set to true, so a cached markerSize is reused;
            // here the icon argument only picks the anchor, bottom centre for icons and centre
            // otherwise.
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(markerOptionsProperty, true)));
            markerOptions.anchor(0.5f, icon ? 1f : 0.5f);

            // Markers keep the default z-index of 0 unless set, so these are drawn above them.
            markerOptions.zIndex(1f);
        }

        return markerOptions;
    }

    public Bitmap getMarkerBitmap(WorkspaceActivity.MarkerOptionsProperty markerOptionsProperty){
        // Passes false, so markerSize and markerPadding are recomputed from the property's size.
        return createMarkerBitmap(markerOptionsProperty ,false);
    }

    /**
     * Draws a filled and stroked shape: a circle when degrees is negative, otherwise a pointed
     * outline rotated to the bearing. The stroke is strokeProportionalSize times canvas width / 25
     * in integer math, so 10 on a 96 px canvas gives 960 / 25 = 38.
     */
    private void drawMarkerShape(int degrees, Canvas canvas, int color, int strokeProportionalSize) {

        Paint paint = new Paint();
        paint.setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorAppTransparent));

        canvas.drawPaint(paint);

        paint.setStrokeWidth(strokeProportionalSize * canvas.getWidth() / 25);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        // A quarter-width radius around the centre makes the shape span half the bitmap before the
        // stroke is added.
        float radius = canvas.getWidth() * 0.25f;
        float x = canvas.getWidth() * 0.5f;
        float y = canvas.getHeight() * 0.5f;

        if (degrees < 0) {
            canvas.drawCircle(x, y, radius, paint);
        }else{
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);

            // The arc runs from 50 to 310 degrees in 8-degree steps, so the last sampled angle is
            // 306 (50 + 8 × 32), and the gap around 0 degrees is closed by the line to the tip.
            int startDegree = 50;
            int stopDegree = 310;

            Point point = pointOnCircle(x, y, radius, startDegree);
            path.moveTo(point.x, point.y);

            for (int i = startDegree; i <= stopDegree; i += 8) {
                point = pointOnCircle(x, y, radius, i);
                path.lineTo(point.x, point.y);
            }

            // The tip sits at 85% of the width on the centre line, pointing along +x before
            // rotation.
            path.lineTo(canvas.getWidth() * 0.85f, canvas.getHeight() * 0.5f);
            path.close();
            canvas.save();
            // rotate canvas
            canvas.rotate(degrees - 90, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawPath(path, paint);

            // Restoring keeps the rotation from affecting later layers and the text and icon.
            canvas.restore();
        }
    }

    /**
     * Angles are in degrees from +x, and because screen y grows downward they run clockwise;
     * results are truncated, so a centre of (48, 48) with radius 24 at 90 degrees gives (48, 72).
     */
    public Point pointOnCircle(float x, float y, float radius, float deg) {
        return new Point(
                (int) (x + radius * Math.cos(deg * Math.PI / 180)),
                (int)(y + radius * Math.sin(deg * Math.PI / 180))
        );
    }

    /**
     * Cached on first use and returned unchanged afterwards.
     */
    public LayoutInflater getInflater() {
        if (layoutInflater == null){
            layoutInflater = getLayoutInflater();
        }
        return layoutInflater;
    }

    /**
     * Created once per activity, with this activity as its context.
     */
    public SharedPreferencesManager getAppPreferences() {
        if (sharedPreferencesManager == null){
            sharedPreferencesManager = new SharedPreferencesManager(this);
        }
        return sharedPreferencesManager;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, and then the height
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
}
