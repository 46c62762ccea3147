/*
 * Fills a bottom-sheet panel with up to nine environment readings taken from an Environment's
 * data. Child views and colors are looked up once in onFinishInflate, so setupData works only
 * after inflation has finished. Each reading has a row layout and a text view. A row is shown with
 * its formatted value when the reading is present, and hidden when the reading equals
 * Double.MIN_VALUE, the marker for a missing measurement. When the environment has no data object,
 * the whole data block gives way to a no-information message.
 */
package com.ralnobex.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Environment;
import com.ralnobex.model.EnvironmentData;
import com.ralnobex.trnava.R;

/**
 * Must be the root of a layout that holds the ll_bts_content_environment_* and
 * tv_bts_content_environment_* ids; any id missing from it leaves a null field, and setupData then
 * throws NullPointerException.
 */
public class BottomSheetEnvironmentContent extends LinearLayout {

	/**
	 * One row container per reading; setupData toggles these rows between VISIBLE and GONE rather
	 * than the text views, so everything in a row disappears together with its value.
	 */
	private LinearLayout dataLayout, temperatureLayout, humidityLayout, co2Layout, pressureLayout, lightLayout,
			noiseLayout, pm1Layout, pm10Layout, pm25Layout;
	/**
	 * noInformationText is the fallback shown instead of dataLayout; the other text views receive
	 * the formatted readings.
	 */
	private TextView noInformationText, temperatureText, humidityText, co2Text, pressureText, lightText, noiseText,
			pm1Text, pm10Text, pm25Text;
	/**
	 * Resolved in onFinishInflate: black for present readings, grey for the missing-value marker;
	 * both stay 0 until then.
	 */
	private int blackColor, greyColor;
	private Context context;

	public BottomSheetEnvironmentContent(Context context) {
		this(context, null);
	}

	public BottomSheetEnvironmentContent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomSheetEnvironmentContent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Lookups happen here rather than in the constructor because the children of an inflated
		// layout exist only once inflation is complete.
		dataLayout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_data);
		noInformationText = (TextView) findViewById(R.id.tv_bts_content_environment_no_information);
		temperatureLayout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_temperature);
		temperatureText = (TextView) findViewById(R.id.tv_bts_content_environment_temperature);
		humidityLayout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_humidity);
		humidityText = (TextView) findViewById(R.id.tv_bts_content_environment_humidity);
		co2Layout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_co2);
		co2Text = (TextView) findViewById(R.id.tv_bts_content_environment_co2);
		pressureLayout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_pressure);
		pressureText = (TextView) findViewById(R.id.tv_bts_content_environment_pressure);
		lightLayout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_light_intensity);
		lightText = (TextView) findViewById(R.id.tv_bts_content_environment_light_intensity);
		noiseLayout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_noise_level);
		noiseText = (TextView) findViewById(R.id.tv_bts_content_environment_noise_level);
		pm1Layout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_pm1);
		pm1Text = (TextView) findViewById(R.id.tv_bts_content_environment_pm1);
		pm10Layout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_pm10);
		pm10Text = (TextView) findViewById(R.id.tv_bts_content_environment_pm10);
		pm25Layout = (LinearLayout) findViewById(R.id.ll_bts_content_environment_pm25);
		pm25Text = (TextView) findViewById(R.id.tv_bts_content_environment_pm25);

		blackColor = ContextCompat.getColor(context, R.color.colorAppBlack);
		greyColor = ContextCompat.getColor(context, R.color.colorAppGrey);
	}

	/**
	 * Refreshes every row from environment.getData(); a null environment leaves the panel
	 * unchanged. Rows are independent: data with airTemperature 21.5 and airHumidity
	 * Double.MIN_VALUE shows the temperature row in black, with "21.5" placed into its hint
	 * string, and hides the humidity row.
	 */
	public void setupData(final Environment environment) {
		if (environment == null) {
			return;
		}

		final EnvironmentData data = environment.getData();
		// Fetched up front because getFormattedValue falls back to it for a missing reading.
		final String defaultValue = context.getString(R.string.environment_data_default_value);
		if (data != null) {
			// Both containers are reset on each call, since an earlier call may have left the
			// no-information message showing.
			dataLayout.setVisibility(VISIBLE);
			noInformationText.setVisibility(GONE);
			// The same check, show, format and color steps repeat for each reading; inside a
			// visible row the value has already passed isValidValue, so the helpers return the
			// hint string and black.
			if (isValidValue(data.getAirTemperature())) {
				temperatureLayout.setVisibility(VISIBLE);
				temperatureText.setText(
						getFormattedValue(R.string.environment_data_air_temperature_hint, data.getAirTemperature(),
								defaultValue));
				temperatureText.setTextColor(getColorForValue(data.getAirTemperature()));
			} else {
				temperatureLayout.setVisibility(GONE);
			}

			if (isValidValue(data.getAirHumidity())) {
				humidityLayout.setVisibility(VISIBLE);
				humidityText
						.setText(getFormattedValue(R.string.environment_data_air_humidity_hint, data.getAirHumidity(),
								defaultValue));
				humidityText.setTextColor(getColorForValue(data.getAirHumidity()));
			} else {
				humidityLayout.setVisibility(GONE);
			}

			if (isValidValue(data.getAirCo2())) {
				co2Layout.setVisibility(VISIBLE);
				co2Text.setText(getFormattedValue(R.string.environment_data_air_co2_hint, data.getAirCo2(), defaultValue));
				co2Text.setTextColor(getColorForValue(data.getAirCo2()));
			} else {
				co2Layout.setVisibility(GONE);
			}

			if (isValidValue(data.getAirPressure())) {
				pressureLayout.setVisibility(VISIBLE);
				pressureText.setText(
						getFormattedValue(R.string.environment_data_air_pressure_hint, data.getAirPressure(),
								defaultValue));
				pressureText.setTextColor(getColorForValue(data.getAirPressure()));
			} else {
				pressureLayout.setVisibility(GONE);
			}

			if (isValidValue(data.getLightIntensity())) {
				lightLayout.setVisibility(VISIBLE);
				lightText.setText(
						getFormattedValue(R.string.environment_data_light_intensity_hint, data.getLightIntensity(),
								defaultValue));
				lightText.setTextColor(getColorForValue(data.getLightIntensity()));
			} else {
				lightLayout.setVisibility(GONE);
			}

			if (isValidValue(data.getNoiseLevel())) {
				noiseLayout.setVisibility(VISIBLE);
				noiseText.setText(
						getFormattedValue(R.string.environment_data_noise_level_hint, data.getNoiseLevel(),
								defaultValue));
				noiseText.setTextColor(getColorForValue(data.getNoiseLevel()));
			} else {
				noiseLayout.setVisibility(GONE);
			}

			if (isValidValue(data.getAirPm1())) {
				pm1Layout.setVisibility(VISIBLE);
				pm1Text.setText(getFormattedValue(R.string.environment_data_air_pm1_hint, data.getAirPm1(), defaultValue));
				pm1Text.setTextColor(getColorForValue(data.getAirPm1()));
			} else {
				pm1Layout.setVisibility(GONE);
			}

			if (isValidValue(data.getAirPm10())) {
				pm10Layout.setVisibility(VISIBLE);
				pm10Text.setText(getFormattedValue(R.string.environment_data_air_pm10_hint, data.getAirPm10(), defaultValue));
				pm10Text.setTextColor(getColorForValue(data.getAirPm10()));
			} else {
				pm10Layout.setVisibility(GONE);
			}

			if (isValidValue(data.getAirPm25())) {
				pm25Layout.setVisibility(VISIBLE);
				pm25Text.setText(getFormattedValue(R.string.environment_data_air_pm25_hint, data.getAirPm25(), defaultValue));
				pm25Text.setTextColor(getColorForValue(data.getAirPm25()));
			} else {
				pm25Layout.setVisibility(GONE);
			}
		} else if (isValidValue(Double.MIN_VALUE)) {
			dataLayout.setVisibility(VISIBLE);
			noInformationText.setVisibility(GONE);
			temperatureLayout.setVisibility(VISIBLE);
			temperatureText.setText(defaultValue);
			temperatureText.setTextColor(getColorForValue(Double.MIN_VALUE));
			humidityLayout.setVisibility(VISIBLE);
			humidityText.setText(defaultValue);
			humidityText.setTextColor(getColorForValue(Double.MIN_VALUE));
			co2Layout.setVisibility(VISIBLE);
			co2Text.setText(defaultValue);
			co2Text.setTextColor(getColorForValue(Double.MIN_VALUE));
			pressureLayout.setVisibility(VISIBLE);
			pressureText.setText(defaultValue);
			pressureText.setTextColor(getColorForValue(Double.MIN_VALUE));
			lightLayout.setVisibility(VISIBLE);
			lightText.setText(defaultValue);
			lightText.setTextColor(getColorForValue(Double.MIN_VALUE));
			noiseLayout.setVisibility(VISIBLE);
			noiseText.setText(defaultValue);
			noiseText.setTextColor(getColorForValue(Double.MIN_VALUE));
			pm1Layout.setVisibility(VISIBLE);
			pm1Text.setText(defaultValue);
			pm1Text.setTextColor(getColorForValue(Double.MIN_VALUE));
			pm10Layout.setVisibility(VISIBLE);
			pm10Text.setText(defaultValue);
			pm10Text.setTextColor(getColorForValue(Double.MIN_VALUE));
			pm25Layout.setVisibility(VISIBLE);
			pm25Text.setText(defaultValue);
			pm25Text.setTextColor(getColorForValue(Double.MIN_VALUE));
		} else {
			// Reached when the environment carries no data object: the measurement block is hidden
			// and the message is shown.
			dataLayout.setVisibility(GONE);
			noInformationText.setVisibility(VISIBLE);
		}
	}

	// Double.MIN_VALUE marks a missing measurement
	private String getFormattedValue(int id, double value, String defaultValue) {
		// String.valueOf fills the resource's format argument, so a pressure of 1013.2 is inserted
		// as "1013.2" into the pressure hint; the exact marker value returns defaultValue
		// unchanged.
		return (value != Double.MIN_VALUE) ? context.getString(id, String.valueOf(value)) : defaultValue;
	}

	private int getColorForValue(double value) {
		return (value != Double.MIN_VALUE) ? blackColor : greyColor;
	}

	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one, so readings of
	 * 0.0 or below, such as -5.0, count as present; only an exact match counts as missing.
	 */
	private boolean isValidValue(double value) {
		return value != Double.MIN_VALUE;
	}
}
