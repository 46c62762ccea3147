/*
 * Bottom sheet with one checkbox per vehicle type that reports the chosen set of type ids.
 * onFinishInflate finds the boxes and tags each with its id, and bind must follow it to set the
 * boxes from a selection and attach listeners. An empty set stands for all types in both
 * directions: bind checks every box for an empty or null selection, and the listener reports an
 * empty set when all boxes are checked. Each box change rebuilds the set from all boxes and passes
 * it to onVehiclesChanged.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnobex.trnava.R;

import java.util.HashSet;

public class BottomSheetVehicles extends LinearLayout
{
    public interface IBottomSheetCallbacks
    {
        void onCancel();
        void onVehiclesChanged(HashSet<Integer> selectedVehicleTypes);
    }

    private ImageView cancelButton;

    private CheckBox busBox;
    private CheckBox tramBox;
    private CheckBox metroBox;
    private CheckBox shipBox;
    private CheckBox trainBox;
    /**
     * Order in which checked ids are collected; every box in it carries an Integer tag that the
     * listener unboxes.
     */
    private CheckBox[] vehicleBoxes;

    public BottomSheetVehicles(Context context)
    {
        this(context, null);
    }

    public BottomSheetVehicles(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BottomSheetVehicles(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        cancelButton = (ImageView)findViewById(R.id.iv_cancel);
        busBox = (CheckBox)findViewById(R.id.cb_bus);
        tramBox = (CheckBox)findViewById(R.id.cb_tram);
        metroBox = (CheckBox)findViewById(R.id.cb_metro);
        shipBox = (CheckBox)findViewById(R.id.cb_ship);
        trainBox = (CheckBox)findViewById(R.id.cb_train);

        // tags hold the vehicle type ids
        busBox.setTag(Integer.valueOf(2));
        tramBox.setTag(Integer.valueOf(3));
        metroBox.setTag(Integer.valueOf(5));
        shipBox.setTag(Integer.valueOf(6));
        trainBox.setTag(Integer.valueOf(1));
        vehicleBoxes = new CheckBox[] {busBox, tramBox, metroBox, shipBox, trainBox };
    }

    public void bind(HashSet<Integer> selectedVehicles, final IBottomSheetCallbacks callbacks)
    {
        // Null is treated like an empty set, which below means every box gets checked.
        if (selectedVehicles == null)
            selectedVehicles = new HashSet<>();

        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callbacks.onCancel();
            }
        });

        CompoundButton.OnCheckedChangeListener valueChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Rebuilt from every box rather than from the one that changed, so the reported
                // set matches what is on screen.
                HashSet<Integer> newVehicles = new HashSet<>();
                for (CheckBox vehicleBox : vehicleBoxes)
                {
                    int vehicleId = (Integer)vehicleBox.getTag();
                    if (vehicleBox.isChecked())
                        newVehicles.add(vehicleId);
                }

                // Unchecking the last checked box is undone: the click re-checks it, which runs
                // this listener again with one box checked and reports that set, and this outer
                // call then returns without reporting.
                if (newVehicles.size() == 0)
                {
                    buttonView.performClick();
                    return;
                }

                // All types selected is reported as an empty set, matching how bind reads an empty
                // selection; with all five boxes checked, the callback gets an empty set.
                if (newVehicles.size() == vehicleBoxes.length)
                    newVehicles = new HashSet<>();

                if (callbacks != null)
                    callbacks.onVehiclesChanged(newVehicles);
            }
        };

        boolean selectAll = false;
        if (selectedVehicles.size() == 0)
            selectAll = true;

        for (CheckBox vehicleBox : vehicleBoxes)
        {
            // The previous bind's listener is removed and the state set before this bind's listener
            // is attached, so setting it goes through neither listener.
            vehicleBox.setOnCheckedChangeListener(null);
            // getTag returns the Integer id, so contains compares it directly with the set's ids.
            vehicleBox.setChecked(selectAll || selectedVehicles.contains(vehicleBox.getTag()));
            vehicleBox.setOnCheckedChangeListener(valueChangeListener);
        }
    }
}
