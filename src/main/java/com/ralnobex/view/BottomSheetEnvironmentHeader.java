/*
 * Header of the environment bottom sheet: it shows the environment's name and forwards taps on a
 * close area to a callback supplied by the caller. Views are bound in onFinishInflate, so
 * setupCallbacks and setupData must be called after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Environment;
import com.ralnobex.trnava.R;

public class BottomSheetEnvironmentHeader extends LinearLayout {

	private LinearLayout closeLayout;
	private TextView nameText;
	private IBottomSheetCallbacks callbacks;

	public BottomSheetEnvironmentHeader(Context context) {
		this(context, null);
	}

	public BottomSheetEnvironmentHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomSheetEnvironmentHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// closeLayout is the tap target wired in setupCallbacks; if the id is absent,
		// setupCallbacks throws NullPointerException.
		closeLayout = (LinearLayout) findViewById(R.id.ll_bts_header_environment_close);
		nameText = (TextView) findViewById(R.id.tv_bts_header_environment_name);
	}

	/**
	 * The click listener reads the field when clicked, not when attached. A null argument removes
	 * the listener.
	 */
	public void setupCallbacks(final IBottomSheetCallbacks callbacks) {
		this.callbacks = callbacks;
		if (this.callbacks != null) {
			closeLayout.setOnClickListener(v -> this.callbacks.onCloseClicked());
		} else {
			closeLayout.setOnClickListener(null);
		}
	}

	/**
	 * A null environment leaves the name shown earlier in place.
	 */
	public void setupData(final Environment environment) {
		if (environment != null) {
			nameText.setText(environment.getName());
		}
	}

	/**
	 * Implemented by the owner of the sheet to react to the close tap.
	 */
	public interface IBottomSheetCallbacks {
		void onCloseClicked();
	}
}
