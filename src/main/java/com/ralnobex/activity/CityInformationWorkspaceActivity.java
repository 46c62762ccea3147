/*
 * Shows a Twitter user timeline in a list placed below the toolbar, or an error dialog when there
 * is no network. onCreate does all the work: it pads the list once its layout is known, attaches a
 * timeline adapter and stops the refresh spinner after a fixed delay.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.twitter.sdk.android.tweetui.TweetTimelineRecyclerViewAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

public class CityInformationWorkspaceActivity extends WorkspaceActivity {
    private Context context;
    private Handler handler;

    public static Intent createIntent(Context context) {
        return new Intent(context, CityInformationWorkspaceActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_information_workspace);

        setRefreshColors(R.color.colorAppCityInformationTwitter, R.color.colorAppCityInformationTwitter);

        this.context = this;
        this.handler = new Handler();

        setupToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_twitter, getString(R.string.dashboard_city_information), R.color.colorAppBlack,
                -1, true, -1, true,
                -1, true, null);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without a network, the spinner is never started and only the dialog appears.
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);

            // Heights are only known after layout, so the padding is set on the first global
            // layout pass. The top padding is the toolbar height plus half the status bar height;
            // for example, 168 + 48 / 2 = 192 px.
            ViewUtils.runOnceOnGlobalLayout(recyclerView, new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    int positionY = getToolbarLayout().getHeight() + ((int)(getResources().
                            getDimension(R.dimen.status_bar_height)) / 2);
                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                            positionY,
                            recyclerView.getPaddingRight(),
                            recyclerView.getPaddingBottom());
                }
            });

            // The timeline is built for this fixed screen name.
            final UserTimeline userTimeline = new UserTimeline.Builder()
                    .screenName("mesto_OLOMOUC")
                    .a(true)
                    .b(true)
                    .build();

            final TweetTimelineRecyclerViewAdapter.Builder adapterBuilder = new TweetTimelineRecyclerViewAdapter.Builder(this);
            adapterBuilder.setTimeline(userTimeline);
            adapterBuilder.setViewStyle(R.style.tw__TweetLightWithActionsStyle);
            recyclerView.setAdapter(adapterBuilder.build());

            // The spinner stops after 800 ms whether or not the tweets have loaded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                }
            }, 800);
        } else {
            showMessageDialog(getString(R.string.dialog_error),
                    getString(R.string.err_no_internet_connection), 89);
        }
    }
}
