/*
 * Shows current weather readings as custom circular markers on a styled map, and refreshes them
 * while the screen is visible. onCreate loads sizes, fonts and the toolbar, then asks for the map;
 * onMapReady styles and zooms it and starts the first, non-silent load through the shared
 * DataManager. Each result reaches showWeather, which adds one marker per present reading, each
 * with a bitmap drawn by buildMarkerOptions. The first non-silent success registers the activity
 * as polling listener; each poll then reloads silently and replaces all markers. Paints, text
 * bounds and the marker size are created lazily on the first marker and reused for every later
 * one.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.MeteoObject;
import com.ralnobex.model.WeatherObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;

import timber.log.Timber;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Serves as its own map-ready callback, registered in onCreate, and as its own polling listener,
 * registered in showWeather.
 */
public class WeatherWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, BaseActivityWithLocation.ILocationListener, WorkspaceActivity.IPollingListener {

    /**
     * Builds an explicit intent with no extras.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, WeatherWorkspaceActivity.class);
    }
    /**
     * Starts at -1 and is set once, from the first marker's text measurements, so every later
     * marker bitmap has the same size even when its texts measure differently.
     */
    private int markerBitmapSize = -1;
    /**
     * Height of the first marker's wind value text, set once; it is the base unit for the wind,
     * fog and precipitation icon sizes and offsets.
     */
    private int windValueHeight = -1;
    private Paint outerCirclePaint;
    private Paint innerCirclePaint;
    /**
     * Pixel inset of the inner circle from the bitmap edge; the band it leaves shows the outer
     * circle as a ring.
     */
    private int innerOvalPadding;
    /**
     * Overwritten for every marker built and only drawn inside buildMarkerOptions.
     */
    private Drawable windIcon;
    private VectorDrawableCompat fogIcon;
    private VectorDrawableCompat precipitationIcon;
    private Paint temperatureTextPaint;
    private Paint celsiusTextPaint;
    private Paint windValueTextPaint;
    private Paint windUnitTextPaint;
    private Paint secondaryTextPaint;
    private Paint dividerPaint;
    /**
     * The four bounds rectangles are reused and refilled by getTextBounds for each marker.
     */
    private Rect temperatureBounds;
    private Rect windValueBounds;
    private Rect celsiusBounds;
    private Rect windUnitBounds;
    private int textSizeHuger;
    /**
     * Both context and self point to this activity once onCreate has run and are null before that.
     */
    private Context context;
    private WeatherWorkspaceActivity self;
    private Handler handler;
    private DataManager dataManager;
    /**
     * Maps each marker on the map to the reading it was drawn from; a silent refresh removes every
     * key from the map and then clears it.
     */
    private HashMap<Marker, MeteoObject> markerMeteoObjects;

    private Typeface boldTypeface;
    private Typeface lightTypeface;

    /**
     * Text sizes in pixels; textSizeBigSecondary reads the same dimension as textSizeBig.
     */
    private float textSizeHugeMost;
    private float textSizeBig;
    private float textSizeBigSecondary;
    private float textSizeMedium;

    @Override
    public void onPoll() {
        // Polls always load silently, so no spinner or dialog appears and showWeather replaces the
        // existing markers.
        loadWeather(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_workspace);

        addMapLayout(true);
        setRefreshColors(R.color.colorAppWeather, R.color.colorAppWeather);

        context = this;
        self = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();

        // The dimension is in pixels and truncated to int.
        innerOvalPadding = (int) getResources().getDimension(R.dimen.marker_weather_inner_oval_padding);

        innerOvalPadding = (int) getResources().getDimension(R.dimen.marker_weather_inner_oval_padding);

        markerMeteoObjects = new HashMap<>();

        textSizeHugeMost = getResources().getDimension(R.dimen.text_huge_most);
        textSizeBig = getResources().getDimension(R.dimen.text_big);
        textSizeBigSecondary = getResources().getDimension(R.dimen.text_big);
        textSizeMedium = getResources().getDimension(R.dimen.text_medium);
        // Kept as int because it feeds the integer marker size formula.
        textSizeHuger = (int) getResources().getDimension(R.dimen.text_huger);

        // Both typefaces must be set before any marker is built, since each text paint takes its
        // typeface once, when it is first created.
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Induit_Bold.otf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Induit_Light.otf");

        // Both map buttons use zoom level 11, the level onMapReady also animates to.
        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_weather, getString(R.string.title_weather), R.color.colorAppBlack,
            -1, false, R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true,
            new IWorkspaceToolbarClickListener() {
                @Override
                public void onMyLocationClick() {
                    moveToCurrentLocation(11.0F);
                }

                @Override
                public void onInfoClick() {
                    // nothing to do here
                }

                @Override
                public void onZoomOutClick() {
                    zoomToCenter(11.0F);
                }
            });
        // Weather loading waits for onMapReady, because markers can only be added once the map
        // exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // dataManager is null only if onCreate never reached its assignment.
        if (dataManager != null) {
            dataManager.cancelWeather();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling resumes only while the data manager reports weather as running; on the very
        // first start the polling listener is not yet registered, which happens later in
        // showWeather.
        if (dataManager != null && dataManager.isWeatherRunning()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        // Polling stops while the screen is not visible; onStart may restart it.
        stopPolling();
        super.onStop();
    }

    private void loadWeather(final boolean silent) {
        // Without a network, only non-silent loads stop the spinner and show a dialog; a failed
        // poll does nothing and leaves the current markers.
        if (Utils.isNetworkAvailable(context)) {
            if (!silent) {
                getSwipeRefreshLayout().setRefreshing(true);
            }
            // The cached flag is ignored; the finishing check keeps a late result from touching
            // the map after the activity is closing.
            dataManager.loadWeather(silent, (result, quiet, cached) -> {
                if (!isFinishing()) {
                    showWeather(result, quiet);
                }
            });
        } else {
            if (!silent) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }

    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // A missing style resource is only logged and the map keeps its default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.meteo));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        // Keeps the current camera target and only changes the zoom to 11.
        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 11.0F));
        // The first load is non-silent, so it shows the spinner and reports errors in dialogs.
        loadWeather(false);
    }

    private void showWeather(final WeatherObject result, final boolean silent) {
        // A null result, or one with all four readings null, counts as no data; since the old
        // markers are only cleared in the other branch, a silent poll with no data leaves the
        // previous markers on the map.
        if (result == null
                || (result.getFirstMeteoObject() == null && result.getThirdMeteoObject() == null
                && result.getFourthMeteoObject() == null && result.getSecondMeteoObject() == null)) {
            if (!silent) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.workspace_weather_no_data), 89);
            }
        } else {

            // The flag passed in is silent, echoed by loadWeather. When true, every marker from the
            // previous result is removed from the map and from the lookup map before the new ones
            // are added. When false, this activity registers as polling listener and polling
            // starts.
            if (silent) {
                // Removing markers from the map does not change the HashMap during iteration; the
                // map is cleared afterwards.
                for (Marker marker : markerMeteoObjects.keySet()) {
                    marker.remove();
                }
                markerMeteoObjects.clear();
            } else {
                setPollingListener(self);
                startPolling();
            }

            // Each non-null reading gets exactly one marker; null slots are skipped.
            if (result.getSecondMeteoObject() != null) {
                Marker marker = getMap().addMarker(buildMarkerOptions(result.getSecondMeteoObject()));
                markerMeteoObjects.put(marker, result.getSecondMeteoObject());
            }
            if (result.getFirstMeteoObject() != null) {
                Marker marker = getMap().addMarker(buildMarkerOptions(result.getFirstMeteoObject()));
                markerMeteoObjects.put(marker, result.getFirstMeteoObject());
            }
            if (result.getThirdMeteoObject() != null) {
                Marker marker = getMap().addMarker(buildMarkerOptions(result.getThirdMeteoObject()));
                markerMeteoObjects.put(marker, result.getThirdMeteoObject());
            }
            if (result.getFourthMeteoObject() != null) {
                Marker marker = getMap().addMarker(buildMarkerOptions(result.getFourthMeteoObject()));
                markerMeteoObjects.put(marker, result.getFourthMeteoObject());
            }
        }

        // hide the swipe refresh indicator after a short delay
        handler.postDelayed(() -> getSwipeRefreshLayout().setRefreshing(false), 400L);
    }

    /**
     * For a null reading it returns options with no position or icon; showWeather never passes
     * null.
     */
    private MarkerOptions buildMarkerOptions(final MeteoObject object) {
        final MarkerOptions markerOptions = new MarkerOptions();
        if (object != null) {

            markerOptions.position(new com.google.android.gms.maps.model.LatLng(object.getLatitude(), object.getLongitude()));

            // Paints are created once and reused; their colors are reset on every call, so one
            // marker's colors never carry over to the next.
            if (outerCirclePaint == null) {
                outerCirclePaint = new Paint();
                outerCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                outerCirclePaint.setAntiAlias(true);
            }
            if (innerCirclePaint == null) {
                innerCirclePaint = new Paint();
                innerCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                innerCirclePaint.setAntiAlias(true);
            }

            int fillColorId;
            int strokeColorId;
            String value;
            // Float.MIN_VALUE, the smallest positive float, marks a missing temperature and fails
            // every band, falling to grey with the N/A text. Examples: 0 gives white, 3.2 dark
            // blue, 20 orange, 30 dark yellow and 40 yellow.
            if (object.getTemperature() <= 0 && object.getTemperature() != Float.MIN_VALUE) {
                value = NumberFormat.getInstance().format(object.getTemperature());
                strokeColorId = fillColorId = R.color.colorAppWeatherWhite;
            } else if (object.getTemperature() <= 5 && object.getTemperature() > Float.MIN_VALUE) {
                value = NumberFormat.getInstance().format(object.getTemperature());
                strokeColorId = fillColorId = R.color.colorAppWeatherBlueDark;
            } else if (object.getTemperature() <= 15 && object.getTemperature() > Float.MIN_VALUE) {
                value = NumberFormat.getInstance().format(object.getTemperature());
                strokeColorId = fillColorId = R.color.colorAppWeatherBlue;
            } else if (object.getTemperature() <= 25 && object.getTemperature() > Float.MIN_VALUE) {
                value = NumberFormat.getInstance().format(object.getTemperature());
                strokeColorId = fillColorId = R.color.colorAppWeatherOrange;
            } else if (object.getTemperature() <= 35 && object.getTemperature() > Float.MIN_VALUE) {
                value = NumberFormat.getInstance().format(object.getTemperature());
                strokeColorId = fillColorId = R.color.colorAppWeatherYellowDark;
            } else if (object.getTemperature() > 35) {
                value = NumberFormat.getInstance().format(object.getTemperature());
                strokeColorId = fillColorId = R.color.colorAppWeatherYellow;
            } else {
                strokeColorId = fillColorId = R.color.colorAppWeatherGrey;
                value = getString(R.string.string_na);
            }

            // The inner fill uses alpha factor 0.6 and the outer ring 0.3, both through
            // ViewUtils.adjustAlpha.
            final int colorFill = ViewUtils.adjustAlpha(ContextCompat.getColor(context, fillColorId), 0.6f);
            final int colorStroke = ViewUtils.adjustAlpha(ContextCompat.getColor(context, strokeColorId), 0.3f);

            innerCirclePaint.setColor(colorFill);
            outerCirclePaint.setColor(colorStroke);

            // Text paints are white and get their typeface and size once; later size changes in
            // the fields would not reach them.
            if (temperatureTextPaint == null) {
                temperatureTextPaint = AppUtils.createFillPaint(Color.WHITE);
                temperatureTextPaint.setTypeface(boldTypeface);
                temperatureTextPaint.setTextSize(textSizeHugeMost);
            }
            if (celsiusTextPaint == null) {
                celsiusTextPaint = AppUtils.createFillPaint(Color.WHITE);
                celsiusTextPaint.setTypeface(boldTypeface);
                celsiusTextPaint.setTextSize(textSizeBig);
            }
            if (windValueTextPaint == null) {
                windValueTextPaint = AppUtils.createFillPaint(Color.WHITE);
                windValueTextPaint.setTypeface(boldTypeface);
                windValueTextPaint.setTextSize(textSizeBigSecondary);
            }
            if (windUnitTextPaint == null) {
                windUnitTextPaint = AppUtils.createFillPaint(Color.WHITE);
                windUnitTextPaint.setTypeface(lightTypeface);
                windUnitTextPaint.setTextSize(textSizeMedium);
            }
            if (secondaryTextPaint == null) {
                secondaryTextPaint = AppUtils.createFillPaint(Color.WHITE);
                secondaryTextPaint.setTypeface(boldTypeface);
                secondaryTextPaint.setTextSize(textSizeBigSecondary);
            }
            if (dividerPaint == null) {
                dividerPaint = AppUtils.createFillPaint(Color.WHITE);
            }

            final String windValue;
            // Float.MIN_VALUE marks a missing wind speed, which is drawn as N/A.
            if (Float.MIN_VALUE == object.getWindSpeed()) {
                windValue = getString(R.string.string_na);
            } else {
                windValue = NumberFormat.getInstance().format(object.getWindSpeed());
            }

            if (temperatureBounds == null) {
                temperatureBounds = new Rect();
            }
            // Widths are measured again for every marker, because the temperature and wind texts
            // change and the centering below depends on them.
            temperatureTextPaint.getTextBounds(value, 0, value.length(), temperatureBounds);
            if (celsiusBounds == null) {
                celsiusBounds = new Rect();
            }
            celsiusTextPaint.getTextBounds(getString(R.string.workspace_weather_celsia), 0, getString(R.string.workspace_weather_celsia).length(), celsiusBounds);
            if (windValueBounds == null) {
                windValueBounds = new Rect();
            }
            windValueTextPaint.getTextBounds(windValue, 0, windValue.length(), windValueBounds);
            if (windUnitBounds == null) {
                windUnitBounds = new Rect();
            }
            windUnitTextPaint.getTextBounds(getString(R.string.workspace_weather_ms), 0, getString(R.string.workspace_weather_ms).length(), windUnitBounds);

            // Only the first marker's wind text height is kept.
            if (windValueHeight < 0) {
                windValueHeight = windValueBounds.height();
            }

            if (markerBitmapSize < 0) {
                // Example: textSizeHuger 60, temperature height 50 and wind height 30 give (60 +
                // 50 + 90) * 2 = 400 pixels per side.
                markerBitmapSize = (textSizeHuger + temperatureBounds.height() + windValueHeight * 3) * 2;
            }

            final Bitmap bitmap = Bitmap.createBitmap(markerBitmapSize, markerBitmapSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            // The outer oval covers the whole bitmap; the inner one is inset by innerOvalPadding
            // on each side.
            canvas.drawOval(new RectF(0, markerBitmapSize, markerBitmapSize, 0), outerCirclePaint);
            canvas.drawOval(new RectF(innerOvalPadding, markerBitmapSize - innerOvalPadding, markerBitmapSize - innerOvalPadding, innerOvalPadding), innerCirclePaint);

            // Horizontal divider at mid-height, 70 pixels in from each side, separating
            // temperature above from wind below.
            canvas.drawLine(70, markerBitmapSize / 2, markerBitmapSize - 70, markerBitmapSize / 2, dividerPaint);

            // The temperature and the Celsius label are centered as one group with a 10 pixel gap,
            // on a baseline 20 pixels above the divider. Example: size 400, temperature width 80
            // and label width 30 give x = (400 - 80 - 30 - 10) / 2 = 140, and the label starts at
            // 140 + 80 + 10 = 230.
            canvas.drawText(value, (markerBitmapSize - temperatureBounds.width() - celsiusBounds.width() - 10) / 2, markerBitmapSize / 2 - 20, temperatureTextPaint);
            canvas.drawText(getString(R.string.workspace_weather_celsia), (markerBitmapSize - temperatureBounds.width() - celsiusBounds.width() - 10) / 2 + temperatureBounds.width() + 10,
                markerBitmapSize / 2 - 20 - temperatureBounds.height() + celsiusBounds.height(), celsiusTextPaint);

            // The wind row is icon slot (windValueHeight wide), 15 px gap, value, 10 px gap and
            // unit, centered as a whole. Example: size 400, value width 40, height 30, unit width
            // 36 give (400 - 40 - 30 - 15 - 36 - 10) / 2 = 134, value at 179 and unit at 229.
            int startPositionForIconX = (markerBitmapSize - windValueBounds.width() - windValueHeight - 15 - windUnitBounds.width() - 10) / 2;
            int startPositionForIconY = markerBitmapSize / 2 + 20;

            // The baseline sits one text height below the row top, 20 pixels under the divider, so
            // the value lines up with the icon's top edge.
            canvas.drawText(windValue, startPositionForIconX + windValueHeight + 15, markerBitmapSize / 2 + 20 + windValueHeight, windValueTextPaint);
            canvas.drawText(getString(R.string.workspace_weather_ms), startPositionForIconX + windValueHeight + 15 + windValueBounds.width() + 10,
                markerBitmapSize / 2 + 20 - 6 + windUnitBounds.height(), windUnitTextPaint);

            //set speed from weather
            windIcon = buildWindIcon(object.getWindSpeed(), object.getWindDirection(), startPositionForIconX + windValueHeight / 2, startPositionForIconY + windValueHeight / 2);
            // The wind icon is a square 1.2 times the wind text height, starting at the row's left
            // edge and top.
            windIcon.setBounds(startPositionForIconX, startPositionForIconY, startPositionForIconX + (int) (windValueHeight * 1.2), startPositionForIconY + (int) (windValueHeight * 1.2));
            windIcon.draw(canvas);

            //fog only
            if (object.hasFog() && !object.hasPrecipitation()) {
                // Fog alone: one icon 1.3 times the wind text height, centered, 20 pixels below
                // the wind row.
                int left = markerBitmapSize / 2 - (int) (windValueHeight * 1.3) / 2;
                int right = left + (int) (windValueHeight * 1.3);
                int top = markerBitmapSize / 2 + 20 + windValueHeight + 20;
                int bottom = top + (int) (windValueHeight * 1.3);

                // The fog icon is created once and reused; the precipitation icon is created per
                // marker, because its kind varies.
                if (fogIcon == null)
                    fogIcon = VectorDrawableCompat.create(getResources(), R.drawable.weather_weathericn_fog, null);
                fogIcon.setBounds(left, top, right, bottom);
                fogIcon.draw(canvas);
            } else if (!object.hasFog() && object.hasPrecipitation()) {
                // Precipitation alone: one icon 1.9 times the wind text height, centered, 13
                // pixels below the wind row.
                final int left = markerBitmapSize / 2 - (int) (windValueHeight * 1.9) / 2;
                final int right = left + (int) (windValueHeight * 1.9);
                final int top = markerBitmapSize / 2 + 20 + windValueHeight + 13;
                final int bottom = top + (int) (windValueHeight * 1.9);
                precipitationIcon = pickPrecipitationIcon(object.getPrecipitation());
                precipitationIcon.setBounds(left, top, right, bottom);
                precipitationIcon.draw(canvas);
            } else if (object.hasFog() && object.hasPrecipitation()) {
                //for fog draw
                int left = markerBitmapSize / 2 - (int) (windValueHeight * 1.3) - 10;
                // Fog with precipitation: the fog icon ends 10 pixels left of center, and the
                // precipitation icon starts 18 pixels right of it, raised 6 pixels; with neither
                // flag set no weather icon is drawn.
                int right = left + (int) (windValueHeight * 1.3);
                int top = markerBitmapSize / 2 + 20 + windValueHeight + 13;
                int bottom = top + (int) (windValueHeight * 1.3);

                //shifted icons for precipitations
                int precipitationLeft = right + 18;
                int precipitationRight = precipitationLeft + (int) (windValueHeight * 1.9);
                int precipitationTop = top - 6;
                int precipitationBottom = precipitationTop + (int) (windValueHeight * 1.9);

                if (fogIcon == null)
                    fogIcon = VectorDrawableCompat.create(getResources(), R.drawable.weather_weathericn_fog, null);

                fogIcon.setBounds(left, top, right, bottom);
                fogIcon.draw(canvas);

                // pick icon by precipitation
                precipitationIcon = pickPrecipitationIcon(object.getPrecipitation());
                precipitationIcon.setBounds(precipitationLeft, precipitationTop, precipitationRight, precipitationBottom);
                precipitationIcon.draw(canvas);
            }

            // The finished bitmap becomes the marker icon; the center anchor puts the circle's
            // middle on the reading's coordinates.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

            markerOptions.anchor(0.5f, 0.5f);
        }
        return markerOptions;
    }

    /**
     * The precipitation string must not be null, since a switch on a null String throws
     * NullPointerException; any unlisted value keeps the generic precipitation icon, and Drizzle
     * and Shower share one icon.
     */
    private VectorDrawableCompat pickPrecipitationIcon(String precipitation) {
        int res = R.drawable.weather_weathericn_precipitation;
        switch (precipitation) {
            case "Drizzle":
            case "Shower":
                res = R.drawable.ic_weather_weathericn_drizzleshower;
                break;
            case "ModerateRain":
                res = R.drawable.ic_weather_weathericn_moderaterain;
                break;
            case "ContinuousRain":
                res = R.drawable.ic_weather_weathericn_continuousrain;
                break;
            case "HeavyRain":
                res = R.drawable.ic_weather_weathericn_heavyrain;
                break;
            case "ModerateFrozen":
                res = R.drawable.ic_weather_weathericn_frozen;
                break;
            case "ModerateSnow":
                res = R.drawable.ic_weather_weathericn_snow;
                break;
        }
        return VectorDrawableCompat.create(getResources(), res, null);
    }

    private Drawable buildWindIcon(final float windSpeed, final int windDirection, final float pivotX, final float pivotY) {

        // Converts m/s to whole mph, as the bands below are. Example: 5 m/s is 11.18 mph, which
        // selects weather_windicn_3. Anything not matched by a band keeps weather_windicn_25.
        final double speedMiles = Math.round(windSpeed * 2.2369);
        int res = R.drawable.weather_windicn_25;

        // Bands 90 to 118 and anything above 123 keep the default icon. Examples: 40 m/s is 89.48,
        // rounded to 89, giving windicn_16; 41 m/s rounds to 92 and keeps windicn_25; a missing
        // speed (Float.MIN_VALUE) rounds to 0 and gives windicn_0.
        if (speedMiles < 1) {
            res = R.drawable.weather_windicn_0;
        } else if (speedMiles >= 1 && speedMiles <= 2) {
            res = R.drawable.weather_windicn_1;
        } else if (speedMiles >= 3 && speedMiles <= 8) {
            res = R.drawable.weather_windicn_2;
        } else if (speedMiles >= 9 && speedMiles <= 14) {
            res = R.drawable.weather_windicn_3;
        } else if (speedMiles >= 15 && speedMiles <= 20) {
            res = R.drawable.weather_windicn_4;
        } else if (speedMiles >= 21 && speedMiles <= 25) {
            res = R.drawable.weather_windicn_5;
        } else if (speedMiles >= 26 && speedMiles <= 31) {
            res = R.drawable.weather_windicn_6;
        } else if (speedMiles >= 32 && speedMiles <= 37) {
            res = R.drawable.weather_windicn_7;
        } else if (speedMiles >= 38 && speedMiles <= 43) {
            res = R.drawable.weather_windicn_8;
        } else if (speedMiles >= 44 && speedMiles <= 49) {
            res = R.drawable.weather_windicn_9;
        } else if (speedMiles >= 50 && speedMiles <= 54) {
            res = R.drawable.weather_windicn_10;
        } else if (speedMiles >= 55 && speedMiles <= 60) {
            res = R.drawable.weather_windicn_11;
        } else if (speedMiles >= 61 && speedMiles <= 66) {
            res = R.drawable.weather_windicn_12;
        } else if (speedMiles >= 67 && speedMiles <= 71) {
            res = R.drawable.weather_windicn_13;
        } else if (speedMiles >= 72 && speedMiles <= 77) {
            res = R.drawable.weather_windicn_14;
        } else if (speedMiles >= 78 && speedMiles <= 83) {
            res = R.drawable.weather_windicn_15;
        } else if (speedMiles >= 84 && speedMiles <= 89) {
            res = R.drawable.weather_windicn_16;
        } else if (speedMiles >= 119 && speedMiles <= 123) {
            res = R.drawable.weather_windicn_23;
        }

        // The wind direction is used directly as the rotation angle in degrees.
        return rotateDrawable(VectorDrawableCompat.create(getResources(), res, null), windDirection, pivotX, pivotY);
    }

    /**
     * Wraps the drawable in a one-layer LayerDrawable, so bounds set on the wrapper reach the icon
     * while drawing is rotated around a fixed pivot in canvas coordinates.
     */
    private Drawable rotateDrawable(final Drawable inputDrawable, final float angle, final float pivotX, final float pivotY) {
        return new LayerDrawable(new Drawable[]{inputDrawable}) {
            @Override
            public void draw(final Canvas canvas) {
                // Saving and restoring the canvas confines the rotation to this icon, so later
                // text and icons on the shared marker canvas are drawn upright.
                canvas.save();
                canvas.rotate(angle, pivotX, pivotY);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }
}
