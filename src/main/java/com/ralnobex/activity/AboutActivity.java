package com.ralnobex.activity;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.fragment.AboutCityDashboardFragment;
import com.ralnobex.fragment.AboutContactFragment;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.ViewUtils;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The about screen, showing the city dashboard and contact pages.
 */
public class AboutActivity extends BaseActivity {

    private Context context;
    private ViewPager viewPager;
    private ExtensiblePageIndicator pageIndicator;
    private ViewPagerAdapter adapter;
    private RelativeLayout toolbar;
    private ImageView backArrow;

    /**
     * Create a new intent for this activity
     *
     * @param context the context used to build the intent
     * @return AboutActivity intent
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The stored context is this activity itself, used for the color lookup below.
        context = this;

        // toolbar
        toolbar = (RelativeLayout) findViewById(R.id.rl_dashboard_toolbar);
        backArrow = (ImageView) toolbar.findViewById(R.id.iv_back_arrow);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (ExtensiblePageIndicator) findViewById(R.id.flexibleIndicator);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        AboutCityDashboardFragment dashboardFragment = new AboutCityDashboardFragment();
        AboutContactFragment contactFragment = new AboutContactFragment();
        // Pages follow insertion order, so the dashboard is page 0 and contacts is page 1.
        adapter.addFragment(dashboardFragment);
        adapter.addFragment(contactFragment);
        viewPager.setAdapter(adapter);
        // A limit of 2 covers both pages, so swiping between them never destroys either fragment.
        viewPager.setOffscreenPageLimit(2);

        pageIndicator.a(viewPager);

        // Visibility is set from the runOnceOnGlobalLayout callback rather than directly in onCreate.
        ViewUtils.runOnceOnGlobalLayout(viewPager, () -> viewPager.setVisibility(View.VISIBLE));

        // tint the back arrow white
        backArrow.setImageResource(R.drawable.ic_back_icon_black);
        Drawable arrowDrawable = backArrow.getDrawable();
        // The black icon resource is tinted with the app's white color, so the drawn arrow is
        // white despite the resource name.
        int arrowColor = ContextCompat.getColor(context, R.color.colorAppWhite);
        android.support.v4.graphics.drawable.DrawableCompat.setTint(arrowDrawable, arrowColor);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns the toolbar layout of this screen.
     */
    public View getToolbar() {
        return toolbar;
    }

    /**
     * Pages come from an in-memory list. getCount() is the page count, and getItem(i) throws for any i outside
     * the list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        /**
         * Adding a fragment does not notify the pager, so all pages are added before setAdapter.
         */
        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }
}
