/*
 * Shows travel-time rows for one departure point chosen from a LevelOfServiceObject; each row is
 * colored by its level and shows either a duration or an arrival clock time. setupData picks the
 * departure in this order: the entry with the same name as the previous selection, then the entry
 * nearest the current location, then the one saved in app preferences, then the first entry.
 * setupTimeSelection sets the title, wires a popup that lets the user pick another departure and
 * saves the choice, then calls populateDelayLines to rebuild the rows. selectedTimeObject and
 * expanded persist across calls.
 */
package com.ralnobex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.LevelOfServiceFromObject;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.LevelOfServiceTimeObject;
import com.ralnobex.model.LevelOfServiceToObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

public class BottomSheetLevelOfServiceContent extends LinearLayout {

	private LinearLayout servicesLayout;
	private RelativeLayout titleLayout;
	private TextView titleText;
	private ImageView dropDownArrow;
	/**
	 * Survives setupData calls; it stays null until the first selection is made.
	 */
	private LevelOfServiceTimeObject selectedTimeObject = null;
	private BaseActivity activity;
	private Context context;
	/**
	 * true shows durations and false shows arrival times; toggleListener flips it.
	 */
	private boolean expanded = true;
	/**
	 * One listener shared by every row; it rebuilds all rows from the current selection, so
	 * tapping any row switches the format of every row.
	 */
	private OnClickListener toggleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			expanded = !expanded;
			populateDelayLines(selectedTimeObject);
		}
	};

	public BottomSheetLevelOfServiceContent(Context context) {
		this(context, null);
	}

	public BottomSheetLevelOfServiceContent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomSheetLevelOfServiceContent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// The view must be created with a BaseActivity context, or this cast throws
		// ClassCastException; the activity supplies the preferences and the layout inflater.
		this.activity = (BaseActivity) context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleLayout = (RelativeLayout) findViewById(R.id.rl_bts_content_title);
		titleText = (TextView) findViewById(R.id.tv_drop_down_title);
		dropDownArrow = (ImageView) findViewById(R.id.iv_drop_down_arrow);
		servicesLayout = (LinearLayout) findViewById(R.id.ll_bts_tos);
	}

	public void setupData(final LevelOfServiceObject levelOfServiceObject, final Location currentLocation) {
		// Null, missing or empty travel times leave the panel as it was.
		if (levelOfServiceObject == null || levelOfServiceObject.getTravelTimes() == null
				|| levelOfServiceObject.getTravelTimes().size() <= 0) {
			return;
		}

		// Searching for a selected object by a name
		if (selectedTimeObject != null) {
			// Rebinds the selection to the new object that has the same departure name, so a
			// refresh keeps the user's choice but shows the new times.
			for (LevelOfServiceTimeObject object : levelOfServiceObject.getTravelTimes()) {
				if (object.getFrom() != null && object.getFrom().getName() != null && object.getFrom().getName()
						.equals(selectedTimeObject.getFrom().getName())) {
					selectedTimeObject = object;
					break;
				}
			}
		}

		// Searching for a closest station
		if (selectedTimeObject == null) {
			// Float.MAX_VALUE as the starting minimum lets the first entry with a departure become
			// the candidate; because the test is strict <, ties keep the earlier entry. distanceTo
			// returns metres, so of entries at 300 m and 1200 m the 300 m one is chosen.
			float distance = Float.MAX_VALUE;
			if (currentLocation != null) {
				for (LevelOfServiceTimeObject object : levelOfServiceObject.getTravelTimes()) {
					if (object.getFrom() != null) {
						Location near = new Location("");
						near.setLatitude(object.getFrom().getLat());
						near.setLongitude(object.getFrom().getLng());
						final float tempDistance = near.distanceTo(currentLocation);
						if (tempDistance < distance) {
							selectedTimeObject = object;
							distance = tempDistance;
						}
					}
				}
			}

			// No selected time object, default object is selected
			if (selectedTimeObject == null) {
				// Reached without a location or without any entry that has a departure; the saved
				// departure is matched by name.
				final LevelOfServiceFromObject fromObject = activity.getAppPreferences().getLevelOfServiceFrom();
				if (fromObject != null) {
					for (LevelOfServiceTimeObject object : levelOfServiceObject.getTravelTimes()) {
						if (object.getFrom() != null && fromObject.getName().equals(object.getFrom().getName())) {
							selectedTimeObject = object;
							break;
						}
					}
				}
			}

			// No selected time object, default object is not initialized, first object is selected.
			if (selectedTimeObject == null) {
				selectedTimeObject = levelOfServiceObject.getTravelTimes().get(0);
			}
		}


		// Setting up time selection
		setupTimeSelection(levelOfServiceObject, selectedTimeObject);
	}

	private void setupTimeSelection(final LevelOfServiceObject levelOfServiceObject, final LevelOfServiceTimeObject levelOfServiceTimeObject) {
		if (levelOfServiceTimeObject != null) {
			// An entry with no destinations returns before the title or listener is touched, so
			// the previous title and rows stay visible.
			if (levelOfServiceTimeObject.getTos() == null || levelOfServiceTimeObject.getTos().size() <= 0) {
				return;
			}
			titleText.setText(levelOfServiceTimeObject.getFrom().getName());
			titleLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The menu is rebuilt on each tap from the current list, with one item per
					// travel time and its index used as both id and order.
					final PopupMenu popup = new PopupMenu(context, dropDownArrow);
					popup.getMenuInflater().inflate(R.menu.menu_level_of_service_from, popup.getMenu());
					for (int i = 0; i < levelOfServiceObject.getTravelTimes().size(); i++) {
						LevelOfServiceTimeObject timeObject = levelOfServiceObject.getTravelTimes().get(i);
						popup.getMenu().add(0, i, i, timeObject.getFrom().getName());
					}

					popup.setOnMenuItemClickListener(item -> {
						// Items are matched back by title, so with duplicate departure names the
						// first entry with that name wins.
						for (LevelOfServiceTimeObject object : levelOfServiceObject.getTravelTimes()) {
							if (item.getTitle().equals(object.getFrom().getName())) {
								selectedTimeObject = object;
								// The saved departure becomes the fallback setupData uses when
								// neither a previous selection nor a location picks one.
								activity.getAppPreferences().setLevelOfServiceFrom(selectedTimeObject.getFrom());
								// Running setup again updates the title, re-registers this click
								// handler with the same list and redraws the rows.
								setupTimeSelection(levelOfServiceObject, selectedTimeObject);
								break;
							}
						}
						return true;
					});
					popup.show();
				}
			});

			populateDelayLines(selectedTimeObject);
		} else {
			// Reached only when no object was passed; the rows are left untouched.
			titleText.setText(R.string.string_na);
		}
	}

	private void populateDelayLines(final LevelOfServiceTimeObject levelOfServiceTimeObject) {
		// Rows are rebuilt from scratch on each call, so toggling or reselecting leaves no stale
		// lines.
		servicesLayout.removeAllViews();
		for (LevelOfServiceToObject service : levelOfServiceTimeObject.getTos()) {
			if (service == null || service.getName() == null) {
				continue;
			}

			// attachToRoot is false, so the row takes layout params from servicesLayout and is
			// added explicitly at the end of the loop.
			LinearLayout delayLayout = (LinearLayout) activity.getInflater()
					.inflate(R.layout.layout_bts_level_of_service_content_delay_line, servicesLayout, false);
			TextView nameText = (TextView) delayLayout.findViewById(R.id.tv_bts_content_level_of_service_name);
			TextView delayText = (TextView) delayLayout.findViewById(R.id.tv_bts_content_level_of_service_delay);

			nameText.setText(service.getName());
			Drawable drawable = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_white);
			int textColor = ContextCompat.getColor(context, R.color.colorAppLevelOfServiceText);
			// Level 3 is red and level 2 is orange, both with white text; level 1 and any other
			// value keep the white background and the default text color set above.
			if (service.getLevel() == 3) {
				drawable = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_red);
				textColor = ContextCompat.getColor(context, R.color.colorAppWhite);
			} else if (service.getLevel() == 2) {
				drawable = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_orange);
				textColor = ContextCompat.getColor(context, R.color.colorAppWhite);
			} else if (service.getLevel() == 1) {
				drawable = ContextCompat.getDrawable(context, R.drawable.round_corners_level_of_service_white);
				textColor = ContextCompat.getColor(context, R.color.colorAppLevelOfServiceText);
			}
			delayText.setBackground(drawable);
			// The text set next treats getTime as seconds: with 600 and the clock at 14:05, the
			// collapsed view shows 14:15, while the expanded view passes 600 to
			// Utils.formatDuration.
			delayText.setTextColor(textColor);
			// Tapping a line toggles between the travel time and the arrival time
			delayText.setText(expanded ? Utils.formatDuration(context, service.getTime()) : Utils
					.formatTime(new DateTime(System.currentTimeMillis() + (service.getTime() * 1000L)), "HH:mm"));
			delayLayout.setOnClickListener(toggleListener);
			servicesLayout.addView(delayLayout);
		}
	}
}
