/*
 * Bottom sheet that lets the user pick a date, a time in five-minute steps and whether that time
 * is a departure or an arrival. onFinishInflate must run first to find the child views. bind then
 * fills the three number pickers from a given date-time and, when callbacks are given, connects
 * the cancel icon, the pickers and the radio group to them. Each picker or radio change rebuilds a
 * UTC DateTime from the current picker values through getSelectedDateTime and reports it with the
 * departure flag. The date picker's values are day offsets around referenceTime, converted back
 * and forth by toDateTime and toIndex.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralnobex.trnava.R;
import com.ralnobex.utils.TimeAndDistanceUtils;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class BottomSheetSearchTime extends LinearLayout
{
    /**
     * Receiver of the sheet's events; onDateTimeChanged gets the departure flag from the radio
     * group and the UTC date-time built from the pickers.
     */
    public interface IBottomSheetCallbacks
    {
        void onCancel();
        void onDateTimeChanged(boolean timeIsDeparture, DateTime dateTime);
    }

    /**
     * Moment of the latest bind in UTC; its start of day is what date index 350 stands for.
     */
    private DateTime referenceTime;
    private CustomNumberPicker datePicker;
    private CustomNumberPicker hourPicker;
    private CustomNumberPicker minutePicker;
    private RadioButton departureButton;
    private RadioGroup arrDepGroup;
    private ImageView cancelButton;
    private IBottomSheetCallbacks callbacks;
    private Context context;

    public BottomSheetSearchTime(Context context)
    {
        this(context, null);
    }

    public BottomSheetSearchTime(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BottomSheetSearchTime(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        cancelButton = (ImageView)findViewById(R.id.iv_cancel);
        arrDepGroup = (RadioGroup)findViewById(R.id.rg_arr_dep);
        departureButton = (RadioButton)findViewById(R.id.rb_departure);
        datePicker = (CustomNumberPicker)findViewById(R.id.date);
        hourPicker = (CustomNumberPicker)findViewById(R.id.hour);
        minutePicker = (CustomNumberPicker)findViewById(R.id.minute);
    }

    public void bind(DateTime departureDateTime, boolean timeIsDeparture, IBottomSheetCallbacks callbacks)
    {
        this.callbacks = callbacks;

        arrDepGroup.check(timeIsDeparture ? R.id.rb_departure : R.id.rb_arrival);

        // Re-read on each bind, so index 350 is the day of the latest bind and the date labels and
        // indexes are relative to it.
        referenceTime = new DateTime(DateTimeZone.UTC);
        // 701 values give 350 days on either side of the reference day: index 0 is 350 days before
        // it and 700 is 350 days after.
        datePicker.setMinValue(0);
        datePicker.setMaxValue(700);
        datePicker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int i)
            {
                // Labels each index with its relative date, so the picker shows dates instead of
                // raw numbers.
                DateTime currDateTime = toDateTime(i);
                return TimeAndDistanceUtils.formatRelativeDate(context, currDateTime, false, true, false);
            }
        });
        // For example, a departure two days after the reference day gives index 352.
        datePicker.setValue(toIndex(departureDateTime));
        datePicker.setWrapSelectorWheel(false);
        try
        {
            // Reaches the picker's internal text field through reflection and removes its input
            // filters; if the field can't be found or read, the exception is printed and the
            // picker keeps its default filters.
            Field inputTextField = NumberPicker.class.getDeclaredField("mInputText");
            inputTextField.setAccessible(true);
            ((EditText)inputTextField.get(datePicker)).setFilters(new InputFilter[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(departureDateTime.getHourOfDay());

        minutePicker.setMinValue(0);
        // Twelve values, each a multiple of five minutes: index 0 stands for :00 and index 11 for
        // :55.
        minutePicker.setMaxValue(11);
        minutePicker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int i)
            {
                int minute = i * 5;
                // Pads single-digit minutes, so index 1 shows "05" while index 2 shows "10".
                if (minute < 10)
                    return "0" + minute;
                else
                    return String.valueOf(minute);
            }
        });
        // Integer division rounds the minute down to its five-minute step; for example, minute 47
        // becomes index 9, shown as 45.
        minutePicker.setValue(departureDateTime.getMinuteOfHour() / 5);
        try
        {
            // Same filter removal as above, applied to the minute picker.
            Field inputTextField = NumberPicker.class.getDeclaredField("mInputText");
            inputTextField.setAccessible(true);
            ((EditText)inputTextField.get(minutePicker)).setFilters(new InputFilter[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Listeners are attached only when callbacks are given; the shared picker listener reads
        // the callbacks field at the moment it fires.
        if (callbacks != null)
        {
            cancelButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    callbacks.onCancel();
                }
            });

            datePicker.setOnValueChangedListener(valueChangeListener);
            hourPicker.setOnValueChangedListener(valueChangeListener);
            minutePicker.setOnValueChangedListener(valueChangeListener);

            arrDepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    callbacks.onDateTimeChanged(departureButton.isChecked(), getSelectedDateTime());
                }
            });
        }
    }

    /**
     * Shared by all three pickers, so any single change reports the whole selection again, not
     * only the changed part.
     */
    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener()
    {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            callbacks.onDateTimeChanged(departureButton.isChecked(), getSelectedDateTime());
        }
    };

    /**
     * Takes year, month and day from the date index and hour and minute from the other pickers,
     * all in UTC; for example, index 351, hour 8 and minute index 3 give the day after the
     * reference day at 08:15 UTC.
     */
    private DateTime getSelectedDateTime()
    {
        DateTime pickerDate = toDateTime(datePicker.getValue());
        pickerDate.toDateTime();

        // minute picker works in 5-minute steps
        return new DateTime(
                pickerDate.getYear(),
                pickerDate.getMonthOfYear(),
                pickerDate.getDayOfMonth(),
                hourPicker.getValue(),
                minutePicker.getValue() * 5,
                DateTimeZone.UTC);
    }

    /**
     * Detaches the radio group's listener first so the programmatic click selects departure
     * without calling onDateTimeChanged; the listener stays detached until the next bind with
     * callbacks.
     */
    public void resetToDeparture()
    {
        arrDepGroup.setOnCheckedChangeListener(null);
        departureButton.performClick();
    }

    // date picker index 350 corresponds to the reference day
    private DateTime toDateTime(int dateIdx)
    {
        // Counts days from the reference day's UTC midnight; for example, index 348 is two days
        // before it.
        return referenceTime.withTimeAtStartOfDay().plusDays(dateIdx - 350);
    }

    /**
     * Inverse of toDateTime: counts whole days between the reference day and the given instant's
     * UTC day, then shifts by 350.
     */
    private int toIndex(ReadableInstant time)
    {
        return Days.daysBetween(referenceTime.withTimeAtStartOfDay(), new DateTime(time, DateTimeZone.UTC).withTimeAtStartOfDay()).getDays() + 350;
    }
}
