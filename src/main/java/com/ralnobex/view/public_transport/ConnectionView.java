/*
 * Renders one journey result: a header with the relative start time and the trip's duration and
 * distance, then one row per train, with a transfer row before each train that has a positive link
 * distance. setConnection reuses rows already in the layout where the row type matches, obtains
 * missing rows from a shared FjResultJourneyViewCache and hands leftover rows back to it, so
 * several ConnectionView instances can pool their row views. Each row view carries its holder as
 * its tag, which is how rows are matched and recycled. The cache must be set through setViewCache
 * before showing a connection that needs rows to be created or removed.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Stack;

import org.joda.time.Interval;

public class ConnectionView extends LinearLayout
{
    private final TextView headerLeft;
    private final TextView headerRight;
    /**
     * Position of the header view among the children; train and transfer rows are inserted right
     * after it.
     */
    private final int rootHeaderIndex;

    /**
     * Holders of the current rows in display order, rebuilt each time the connection changes.
     */
    private final ArrayList<ViewHolderBase> holders = new ArrayList<>();
    private CrwsConnections.CrwsConnectionInfo connection;

    private FjResultJourneyViewCache viewCache;

    public ConnectionView(Context context)
    {
        this(context, null);
    }

    public ConnectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.results_journey, this);

        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        // Only the bottom padding is replaced, keeping any padding from attributes on the other
        // sides.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                context.getResources().getDimensionPixelOffset(R.dimen.padding_small));

        headerLeft = (TextView)findViewById(R.id.txt_header_left);
        headerRight = (TextView)findViewById(R.id.txt_header_right);
        rootHeaderIndex = indexOfChild(findViewById(R.id.root_header));

        headerLeft.setText("");
        headerRight.setText("");


        // Child rows never take focus; only this view itself can.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setViewCache(FjResultJourneyViewCache viewCache)
    {
        this.viewCache = viewCache;

        viewCache.getGlobalContext();
    }

    public void setConnection(CrwsConnections.CrwsConnectionInfo newConnection, Interval now)
    {
        // Refreshed on every call, even for an unchanged connection, because the relative time
        // depends on now.
        headerLeft.setText(CustomHtml.fromHtml(getContext(), TimeAndDistanceUtils.formatRelativeTime(getContext(), newConnection.getTrains().get(0).getStartDateTime(), false, now)));

        // Rows are rebuilt only when the connection differs, so repeated calls with the same data
        // update just the time header.
        if (!EqualsUtils.equalsNullSafe(connection, newConnection))
        {
            connection = newConnection;

            // Joins duration and distance with a comma only when both are non-empty: "45 min" and
            // "30 km" give "45 min, 30 km", while an empty duration gives just "30 km".
            StringBuilder timeAndDistance = new StringBuilder(connection.getTimeLength());

            if (connection.getDistance().length() > 0)
            {
                if (connection.getTimeLength().length() > 0)
                    timeAndDistance.append(", ");

                timeAndDistance.append(connection.getDistance());
            }

            headerRight.setText(timeAndDistance);

            holders.clear();

            // Next slot to fill; after the loop it marks where the rows for this connection end.
            int insertPosition = rootHeaderIndex + 1;

            int i = 0;
            while (i < connection.getTrains().size())
            {
                CrwsConnections.CrwsConnectionTrainInfo currTrain = connection.getTrains().get(i);
                // Read once per train, before the transfer step; so after a transfer row is
                // reused, the trip check below still sees that transfer view, finds no trip
                // holder, and obtains a fresh trip row, recycling whatever child now sits in the
                // slot.
                View existingView = childAtIndex(insertPosition);

                // A positive link distance means a transfer precedes this train, with the link
                // distance as its count.
                if (currTrain.getLinkDist() > 0)
                {
                    ViewHolderTransfer transferHolder;
                    if (existingView != null && existingView.getTag() instanceof ViewHolderTransfer)
                    {
                        transferHolder = (ViewHolderTransfer)existingView.getTag();
                        transferHolder.setCount(currTrain.getLinkDist());

                        ++insertPosition;
                    }
                    else
                    {
                        // A new transfer row is inserted in front of the view in the slot, which
                        // moves one place on and may still be reused as the trip row below.
                        transferHolder = viewCache.obtainTransfer(this, currTrain.getLinkDist());

                        addView(transferHolder.getView(), insertPosition);
                        ++insertPosition;
                    }

                    holders.add(transferHolder);
                }

                boolean isLast = (i + 1 >= connection.getTrains().size());
                // Tells the trip row whether a transfer row follows, which sets its dotted line's
                // bottom overdraw.
                boolean hasLinkAfter = ((!isLast) && (connection.getTrains().get(i + 1).getLinkDist() > 0));

                ViewHolderTrip tripHolder;
                if (existingView != null && existingView.getTag() instanceof ViewHolderTrip)
                {
                    tripHolder = (ViewHolderTrip)existingView.getTag();
                    tripHolder.bind(currTrain, isLast, hasLinkAfter);
                    ++insertPosition;
                }
                else
                {
                    // A non-trip child in the slot is removed and pooled before the new trip row
                    // goes in; the last child is left in place.
                    recycleChildIfPresent(insertPosition);

                    tripHolder = viewCache.obtainTrip(this, currTrain, isLast, hasLinkAfter);

                    addView(tripHolder.getView(), insertPosition);
                    ++insertPosition;
                }

                holders.add(tripHolder);

                ++i;
            }

            // Children past the last filled slot belong to the previous connection; they are
            // collected first, removed in one call, then returned to the cache by their holder
            // tags.
            if (insertPosition < getChildCount())
            {
                View[] unusedViews = new View[getChildCount() - insertPosition];
                for (int j = 0; j < unusedViews.length; ++j)
                    unusedViews[j] = getChildAt(insertPosition + j);

                removeViews(insertPosition, unusedViews.length);

                for (View unusedView : unusedViews)
                    viewCache.recycle((ViewHolderBase)unusedView.getTag());
            }
        }
    }

    // the last child is never reused
    private View childAtIndex(int i)
    {
        // Returns null for any index at or past the last child, so callers treat that slot as
        // empty and insert a new row there.
        return i < getChildCount() - 1 ? getChildAt(i) : null;
    }

    /**
     * Detaches the child at index and returns its holder to the cache; the view's tag must be a
     * ViewHolderBase.
     */
    private void recycleViewAt(int index)
    {
        View view = getChildAt(index);
        removeViewAt(index);
        viewCache.recycle((ViewHolderBase)view.getTag());
    }

    private void recycleChildIfPresent(int index)
    {
        // Skips the last child, matching childAtIndex.
        if (index < getChildCount() - 1)
            recycleViewAt(index);
    }

    private static abstract class ViewHolderBase
    {
    }

    /**
     * Holds the views of one train row and fills them from a train; the row view's tag points back
     * to this holder.
     */
    private static class ViewHolderTrip extends ViewHolderBase
    {
        private final View view;

        private final ImageView vehicleIcon;
        private final TextView vehicleName;
        private final TextView departureTime;
        private final TextView departureStop;
        private final TextView arrivalTime;
        private final TextView arrivalStop;
        private final TextView delayText;
        private final TrainDotLineView dotLine;

        private final Context context;

        public ViewHolderTrip(Context context, LayoutInflater inflater, ViewGroup parent)
        {
            this.view = inflater.inflate(R.layout.result_trip, parent, false);

            this.vehicleIcon = (ImageView)view.findViewById(R.id.iv_veh_icon);
            this.vehicleName = (TextView)view.findViewById(R.id.txt_veh_name);
            this.departureTime = (TextView)view.findViewById(R.id.txt_dep_time);
            this.departureStop = (TextView)view.findViewById(R.id.txt_dep_stop);
            this.arrivalTime = (TextView)view.findViewById(R.id.txt_arr_time);
            this.arrivalStop = (TextView)view.findViewById(R.id.txt_arr_stop);
            this.delayText = (TextView)view.findViewById(R.id.txt_delay);
            this.dotLine = (TrainDotLineView)view.findViewById(R.id.dot_line_view);

            this.context = context;

            this.view.setTag(this);
        }

        public View getView()
        {
            return view;
        }

        public void bind(CrwsConnections.CrwsConnectionTrainInfo train, boolean isLast, boolean hasLinkAfter)
        {
            CrwsTrains.CrwsTrainDataInfo trainData = train.getTrainData();
            // The route list holds the train's stops; getTripIndex and getToIndex pick the
            // boarding and alighting stops.
            CrwsTrains.CrwsTrainRouteInfo fromStop = trainData.getRoutes().get(train.getTripIndex());
            CrwsTrains.CrwsTrainRouteInfo toStop = trainData.getRoutes().get(train.getToIndex());

            int iconId = AppUtils.getTransportIcon(trainData.getInfo().getId());
            // An icon id of 0 means no icon; INVISIBLE, unlike GONE, keeps the icon's space in the
            // layout.
            if (iconId != 0)
            {
                vehicleIcon.setVisibility(View.VISIBLE);
                vehicleIcon.setImageResource(iconId);
            }
            else
            {
                vehicleIcon.setVisibility(View.INVISIBLE);
            }

            vehicleName.setText(CustomHtml.formatTrainName(context, trainData.getInfo().getName(), trainData.getInfo().getTypeName()));
            departureTime.setText(TimeAndDistanceUtils.formatClockTime(context, train.getStartDateTime(), false, true));
            departureStop.setText(CustomHtml.formatStationName(context, fromStop.getStation().getName(), fromStop.getFixedCodes()));
            arrivalTime.setText(TimeAndDistanceUtils.formatClockTime(context, train.getEndDateTime(), true, true));
            arrivalStop.setText(CustomHtml.formatStationName(context, toStop.getStation().getName(), toStop.getFixedCodes()));

            String delayStr = CustomHtml.formatDelay(context, train.getDelay(), train.getDelayText(), train.isFromTable());
            // An empty delay string hides the delay line completely.
            if (delayStr.length() == 0)
            {
                delayText.setVisibility(GONE);
            }
            else
            {
                delayText.setVisibility(VISIBLE);
                delayText.setText(CustomHtml.fromHtml(context, delayStr));
            }

            if (isLast)
            {
                dotLine.setVisibility(GONE);
            }
            else
            {
                dotLine.setVisibility(VISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)dotLine.getLayoutParams();

                // The dotted line ends level with the lowest visible text: the delay line when it
                // is shown, otherwise the arrival stop.
                int toView = (delayStr.length() > 0) ? R.id.txt_delay : R.id.txt_arr_stop;

                // The rule is changed and a layout requested only when the anchor differs, so
                // rebinding a recycled row with the same anchor causes no relayout.
                if (layoutParams.getRules()[RelativeLayout.ALIGN_BOTTOM] != toView)
                {
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, toView);
                    dotLine.requestLayout();
                }

                // The line is drawn past its bottom edge, by 6 dp when a transfer row follows and
                // by 16 dp otherwise.
                dotLine.setBottomOverdraw(ViewUtils.dpToPx(context, hasLinkAfter ? 6.0f : 16.0f));
            }
        }
    }

    /**
     * Holds a transfer row; its icon and 12 dp line overdraw are set once at creation, and only
     * the count changes on reuse.
     */
    private static class ViewHolderTransfer extends ViewHolderBase
    {
        private final View view;

        private final TextView iconText;
        private final TextView transferText;
        private final TrainDotLineView dotLine;

        private final Context context;

        public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent)
        {
            this.view = inflater.inflate(R.layout.result_transfer, parent, false);

            this.iconText = (TextView)view.findViewById(R.id.txt_transfer_icon);
            this.transferText = (TextView)view.findViewById(R.id.txt_transfer);
            this.dotLine = (TrainDotLineView)view.findViewById(R.id.dot_line_view);

            this.context = context;

            iconText.setText(CustomHtml.fromHtml(context, CustomHtml.getTransferIcon()));

            dotLine.setBottomOverdraw(ViewUtils.dpToPx(context, 12.0f));

            this.view.setTag(this);
        }

        public View getView()
        {
            return view;
        }

        public void setCount(int count)
        {
            // The string resource carries a "^d^" placeholder that is replaced by the count; for
            // example, count 3 puts "3" in its place.
            transferText.setText(context.getString(R.string.transfer_cca).replace("^d^", String.valueOf(count)));
        }
    }

    public interface OnBtnBuyTicketClickListener
    {
    }

    /**
     * Pools trip and transfer holders in separate stacks so rows removed from one connection can
     * be reused by another; the obtain methods pop a pooled holder or inflate a new one, then bind
     * it.
     */
    public static class FjResultJourneyViewCache
    {
        private final Stack<ViewHolderTrip> tripHolders = new Stack<>();
        private final Stack<ViewHolderTransfer> transferHolders = new Stack<>();

        private final Context context;
        private final LayoutInflater inflater;

        private final GlobalContext globalContext;

        public FjResultJourneyViewCache(GlobalContext globalContext, Context context)
        {
            this.globalContext = globalContext;

            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public GlobalContext getGlobalContext()
        {
            return globalContext;
        }

        public void recycle(ViewHolderBase holder)
        {
            // Any other holder type throws NotImplementedException.
            if (holder instanceof ViewHolderTrip)
                tripHolders.push((ViewHolderTrip)holder);
            else if (holder instanceof ViewHolderTransfer)
                transferHolders.push((ViewHolderTransfer)holder);
            else
                throw new Exceptions.NotImplementedException();
        }

        public ViewHolderTrip obtainTrip(ViewGroup parent, CrwsConnections.CrwsConnectionTrainInfo train, boolean isLast, boolean hasLinkAfter)
        {
            ViewHolderTrip rv;

            if (tripHolders.size() > 0)
                rv = tripHolders.pop();
            else
                rv = new ViewHolderTrip(context, inflater, parent);

            rv.bind(train, isLast, hasLinkAfter);

            return rv;
        }

        public ViewHolderTransfer obtainTransfer(ViewGroup parent, int count)
        {
            ViewHolderTransfer rv;

            if (transferHolders.size() > 0)
                rv = transferHolders.pop();
            else
                rv = new ViewHolderTransfer(context, inflater, parent);

            rv.setCount(count);

            return rv;
        }
    }
}
