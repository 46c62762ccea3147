/*
 * Shows one train leg of a connection: vehicle icon and name, direction, departure and arrival
 * stops, an optional delay line, and a collapsible list of intermediate stops. onFinishInflate
 * looks up the child views, so it must run before bind. bind fills them from a train info object
 * and resets the list to collapsed, and toggleIntermediateStops does nothing until bind has stored
 * that object. Expanded rows sit in stopsRoot between the intermediate header and the arrival row,
 * and the expanded state is read back from that position rather than kept in a flag.
 */
package com.ralnobex.view.public_transport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.ViewUtils;

import java.util.ArrayList;

public class TrainView extends RelativeLayout {

    private ImageView vehicleIcon;
    private TextView vehicleName;
    private TextView direction;
    private ViewGroup stopsRoot;
    private TextView departureTime;
    private TextView departureStop;
    private View intermediateStopsRoot;
    private ImageView intermediateStopsIcon;
    private TextView intermediateStopsText;
    private View arrivalStopRoot;
    private TextView arrivalTime;
    private TextView arrivalStop;
    private TextView delayText;
    private TrainDotLineView dotLineView;

    /**
     * Stored by bind. toggleIntermediateStops reads the departure and arrival route indices from
     * it.
     */
    private CrwsConnections.CrwsConnectionTrainInfo trainInfo;
    /**
     * Rows added by the latest expansion, kept so the slide animations can move them. Cleared and
     * refilled on each expansion.
     */
    private final ArrayList<View> intermediateViews = new ArrayList<>();
    /**
     * The running expand or collapse animation, or null. Its end listener resets it to null.
     */
    private Animator animator;

    public TrainView(Context context) {
        super(context);
    }

    public TrainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        vehicleIcon = findViewById(R.id.iv_veh_icon);
        vehicleName = findViewById(R.id.txt_veh_name);
        direction = findViewById(R.id.txt_dir);
        stopsRoot = findViewById(R.id.root_stops);
        departureTime = findViewById(R.id.txt_dep_time);
        departureStop = findViewById(R.id.txt_dep_stop);
        intermediateStopsRoot = findViewById(R.id.root_intermediate_stops);
        intermediateStopsIcon = findViewById(R.id.icon_intermediate_stops);
        intermediateStopsText = findViewById(R.id.txt_intermediate_stops);
        arrivalStopRoot = findViewById(R.id.root_arr_stop);
        arrivalTime = findViewById(R.id.txt_arr_time);
        arrivalStop = findViewById(R.id.txt_arr_stop);
        delayText = findViewById(R.id.txt_delay);
        dotLineView = findViewById(R.id.dot_line_view);

        dotLineView.setBottomOverdraw(ViewUtils.dpToPx(getContext(), 20.0f));

        intermediateStopsRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping flips the current state. Passing true ends any running animation first,
                // so the state that gets flipped is the one that animation would have reached.
                toggleIntermediateStops(!hasIntermediateStops(true), true);
            }
        });
    }

    /**
     * Reports whether any rows sit between the header and the arrival row in stopsRoot. For
     * example, header at index 1 and arrival at 2 gives 1 + 1 < 2, which is false; after three
     * rows are inserted the arrival moves to 5 and the result is true. Ending the animator runs
     * its end listener at once, so a collapse in progress removes its rows before the indices are
     * read.
     */
    public boolean hasIntermediateStops(boolean cancelAnimation) {
        if (cancelAnimation && animator != null) {
            animator.end();
            animator = null;
        }

        final int intermediateRootIndex = stopsRoot.indexOfChild(intermediateStopsRoot);
        final int arrivalRootIndex = stopsRoot.indexOfChild(arrivalStopRoot);

        return (intermediateRootIndex + 1 < arrivalRootIndex);
    }

    public void bind(CrwsConnections.CrwsConnectionTrainInfo trainInfo, boolean hideDotLine) {
        this.trainInfo = trainInfo;

        final CrwsTrains.CrwsTrainDataInfo trainData = trainInfo.getTrainData();

        final int icon = AppUtils.getTransportIcon(trainData.getInfo().getId());
        // An icon value of 0 means there is no icon. INVISIBLE rather than GONE keeps the icon's
        // space, so the name does not shift.
        if (icon != 0) {
            vehicleIcon.setVisibility(VISIBLE);
            vehicleIcon.setImageResource(icon);
        } else {
            vehicleIcon.setVisibility(INVISIBLE);
        }

        vehicleName.setText(CustomHtml.formatTrainName(getContext(), trainData.getInfo().getName(), trainData.getInfo().getTypeName()));
        // The direction is the station of the last route entry, which is the train's final stop
        // and not the arrival stop of this leg.
        direction.setText(getContext().getString(R.string.direction) + ' ' + trainData.getRoutes().get(trainData.getRoutes().size() - 1).getStation().getName());

        // Add stops. A running toggle animation is ended first, and the toggle points down again.
        hasIntermediateStops(true);
        removeIntermediateStops();
        intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_down);
        // The departure row uses the trip index and its departure time; the arrival row uses the
        // to index and its arrival time. Both rows show the station's timetable marks.
        bindStop(trainData.getRoutes().get(trainInfo.getTripIndex()), false, departureTime, departureStop, true);
        bindStop(trainData.getRoutes().get(trainInfo.getToIndex()), true, arrivalTime, arrivalStop, true);

        // Hide intermediate views if there are none.
        final int intermediateStops = trainInfo.getToIndex() - trainInfo.getTripIndex() - 1;
        // For example, trip index 2 and to index 6 leave routes 3, 4 and 5, giving three
        // intermediate stops. Adjacent indices give zero, which hides the header.
        if (intermediateStops <= 0) {
            intermediateStopsRoot.setVisibility(GONE);
            // Without the header, the arrival row gets a small top padding to separate it from the
            // departure row. With the header visible, that padding is zero.
            arrivalStopRoot.setPadding(arrivalStopRoot.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.margin_vert_small), arrivalStopRoot.getPaddingRight(), arrivalStopRoot.getPaddingBottom());
        } else {
            intermediateStopsRoot.setVisibility(VISIBLE);
            intermediateStopsText.setText(getResources().getQuantityString(R.plurals.intermediate_stop, intermediateStops, intermediateStops));
            arrivalStopRoot.setPadding(arrivalStopRoot.getPaddingLeft(), 0, arrivalStopRoot.getPaddingRight(), arrivalStopRoot.getPaddingBottom());
        }

        // Add delay indication.
        final String delay = CustomHtml.formatDelay(getContext(), trainInfo.getDelay(), trainInfo.getDelayText(), trainInfo.isFromTable());
        // TextUtils.isEmpty treats null and empty alike, so either one hides the delay line. The
        // dot line's bottom then aligns to the stops block instead of the delay text. addRule
        // overwrites the earlier ALIGN_BOTTOM anchor, so repeated binds do not pile up rules.
        if (!TextUtils.isEmpty(delay)) {
            delayText.setVisibility(VISIBLE);
            delayText.setText(CustomHtml.fromHtml(getContext(), delay));

            ((RelativeLayout.LayoutParams) dotLineView.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.txt_delay);
        } else {
            delayText.setVisibility(GONE);

            ((RelativeLayout.LayoutParams) dotLineView.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.root_stops);
        }

        dotLineView.setVisibility(hideDotLine ? GONE : VISIBLE);
    }

    /**
     * Expands or collapses the intermediate rows, animated over 200ms when requested. It returns
     * early if nothing is bound, if the leg has no intermediate routes (trip index + 1 >= to
     * index, e.g. 4 and 5), or if the list is already in the requested state.
     */
    public void toggleIntermediateStops(boolean enabled, boolean animate) {
        // Sanity checks.
        if (trainInfo == null || trainInfo.getTripIndex() + 1 >= trainInfo.getToIndex()) {
            return;
        }

        // Cancel request if already in requested state.
        if (hasIntermediateStops(true) == enabled) {
            return;
        }

        final Context ctx = getContext();
        if (enabled) {
            // Add extra stops.
            LayoutInflater inflater = LayoutInflater.from(ctx);
            // Cleared first so the list holds only the rows of this expansion; the previous rows
            // already left stopsRoot when it collapsed.
            intermediateViews.clear();
            // Each route between the departure and arrival indices gets its own row. Each row is
            // inserted just before the arrival row, so the rows keep route order.
            for (int i = trainInfo.getTripIndex() + 1; i < trainInfo.getToIndex(); i++) {
                View v = inflater.inflate(R.layout.detail_intermediate_stop, stopsRoot, false);
                // This is the tag key that TrainStopsTableLayout.drawChild checks to clip the row
                // while it slides.
                v.setTag(R.id.fj_detail_trip_intermediate_stop, true);
                // Intermediate rows show departure times and plain station names, without
                // timetable marks.
                bindStop(trainInfo.getTrainData().getRoutes().get(i), false, (TextView) v.findViewById(R.id.txt_time), (TextView) v.findViewById(R.id.txt_stop), false);
                stopsRoot.addView(v, stopsRoot.indexOfChild(arrivalStopRoot));
                intermediateViews.add(v);
            }
            // The expanded layout uses a larger top padding on the arrival row;
            // removeIntermediateStops sets it back to zero.
            arrivalStopRoot.setPadding(arrivalStopRoot.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_normal), arrivalStopRoot.getPaddingRight(), arrivalStopRoot.getPaddingBottom());

            if (animate) {
                // The new rows' positions are known only after layout, so the animation is built
                // on the next global layout pass.
                ViewUtils.runOnceOnGlobalLayout(stopsRoot, new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The gap between the header and the arrival row is the space the new rows
                        // occupy plus the arrival padding. Each row starts shifted up by that gap,
                        // so the block begins hidden behind the header and slides down into place.
                        final int yOffset = arrivalStopRoot.getTop() - intermediateStopsRoot.getBottom();
                        final ArrayList<Animator> animators = new ArrayList<>(intermediateViews.size());
                        for (View v : intermediateViews) {
                            v.setTranslationY(-yOffset);
                            animators.add(ObjectAnimator.ofFloat(v, TRANSLATION_Y, 0f));
                        }

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animators);
                        set.setDuration(200L);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // Cleared here so that hasIntermediateStops does not try to end an
                                // animation that has already finished.
                                animator = null;

                                // Set the proper icon.
                                intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_up);
                            }
                        });

                        animator = set;
                        animator.start();
                    }
                });
            } else {
                // Without animation the rows are in place at once, so the icon flips immediately.
                intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_up);
            }
        } else {
            if (animate) {
                // The same gap is measured from the current layout, and each row slides up by it,
                // reversing the expand motion.
                final int yOffset = arrivalStopRoot.getTop() - intermediateStopsRoot.getBottom();
                final ArrayList<Animator> animators = new ArrayList<>(intermediateViews.size());
                for (View v : intermediateViews) {
                    animators.add(ObjectAnimator.ofFloat(v, TRANSLATION_Y, -yOffset));
                }


                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.setDuration(200L);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The rows leave stopsRoot only after the slide finishes. This listener
                        // also runs when hasIntermediateStops ends the animation early.
                        animator = null;

                        // Remove the stops.
                        removeIntermediateStops();
                        // Set the proper icon.
                        intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_down);
                    }
                });

                animator = set;
                animator.start();
            } else {
                removeIntermediateStops();
                intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_down);
            }
        }
    }

    /**
     * Arrival rows show arrival time, all others departure time. The station's timetable marks are
     * added only when addDelayInfo is true.
     */
    private void bindStop(CrwsTrains.CrwsTrainRouteInfo info, boolean arrival, TextView time, TextView stop, boolean addDelayInfo) {
        time.setText(TimeAndDistanceUtils.formatTimeOnly(getContext(), arrival ? info.getArrTime() : info.getDepTime(), arrival));
        stop.setText(addDelayInfo ? CustomHtml.formatStationName(getContext(), info.getStation().getName(), info.getFixedCodes()) : info.getStation().getName());
    }

    /**
     * Removes every child between the header and the arrival row, not only the views in
     * intermediateViews. For example, header at 1 and arrival at 5 removes three views starting at
     * index 2.
     */
    private void removeIntermediateStops() {
        // Remove already added intermediate stops.
        final int intermediateRootIndex = stopsRoot.indexOfChild(intermediateStopsRoot);
        final int arrivalRootIndex = stopsRoot.indexOfChild(arrivalStopRoot);
        if (intermediateRootIndex + 1 < arrivalRootIndex) {
            stopsRoot.removeViews(intermediateRootIndex + 1, arrivalRootIndex - intermediateRootIndex - 1);
        }
        // Zero is the top padding used while the header is visible; bind sets the no-header
        // padding itself after calling this.
        arrivalStopRoot.setPadding(arrivalStopRoot.getPaddingLeft(), 0, arrivalStopRoot.getPaddingRight(), arrivalStopRoot.getPaddingBottom());
    }
}
