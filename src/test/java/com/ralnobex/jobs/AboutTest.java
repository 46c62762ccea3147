/*
 * Drives the About screen through its pages and contact rows. Each contact click is checked by
 * popping the next started intent from the activity's shadow, so clicks and getNextStartedActivity
 * calls must stay paired in order. The page indicator is read by drawing it into a recording
 * canvas rather than through its fields.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralnobex.AppHarness;
import com.ralnobex.activity.AboutActivity;
import com.ralnobex.trnava.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AboutTest extends AppHarness {

    /** The indicator's dots as drawn: the alpha of each. */
    private static List<Integer> dots(View indicator) {
        List<Integer> alphas = new ArrayList<>();
        // The canvas has no bitmap and overrides only drawCircle, so only the dots are recorded,
        // each by its paint's alpha, in drawing order.
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                alphas.add(paint.getAlpha());
            }
        });
        return alphas;
    }

    @Test
    public void pagesContactsAndBack() throws Exception {
        AboutActivity about = start(AboutActivity.class, AboutActivity.newIntent(app));
        // Lets the pager and the indicator finish their first layout and any posted work.
        idle(100);
        ViewPager pager = about.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());

        // the version page: ^d^ is the manifest's versionName, ^s^ its versionCode
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("Version " + info.versionName + " (" + info.versionCode + ")",
                ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // swiping to the contact page moves the indicator
        View indicator = about.findViewById(R.id.flexibleIndicator);
        // The first dot fully opaque (255) and the second at 100 mark page one as current.
        assertEquals("[255, 100]", dots(indicator).toString());
        pager.setCurrentItem(1);
        // The page change scrolls; a second of looper time lets it settle before the indicator is
        // read again.
        idle(1000);
        assertEquals("[100, 255]", dots(indicator).toString());

        // empty rows and the contact centre are hidden
        for (int id : new int[] {R.id.tv_phone_second, R.id.tv_web_second, R.id.ll_contact_center}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
        // phones and fax dial the number shown, e-mail opens a mail chooser, web and social rows the browser
        for (int id : new int[] {R.id.tv_phone_first, R.id.tv_phone2, R.id.tv_fax}) {
            about.findViewById(id).performClick();
            Intent dial = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // Rebuilding the scheme plus the scheme-specific part gives "tel:" and the number,
            // which must match the visible text exactly.
            assertEquals("tel:" + ((TextView) about.findViewById(id)).getText(), dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        }
        about.findViewById(R.id.tv_email1).performClick();
        // The e-mail click starts a chooser, and the SENDTO intent is its EXTRA_INTENT.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + ((TextView) about.findViewById(R.id.tv_email1)).getText(), mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        // Each pair holds the clicked view and the string resource whose text is the expected URL.
        int[][] links = {{R.id.tv_web_first, R.string.about_contact_web_first}, {R.id.iv_twitter, R.string.about_contact_twitter},
                {R.id.iv_instagram, R.string.about_contact_instagram}, {R.id.iv_facebook, R.string.about_contact_facebook}};
        for (int[] link : links) {
            about.findViewById(link[0]).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(app.getString(link[1]), view.getDataString());
        }

        about.findViewById(R.id.iv_back_arrow).performClick();
        // The back arrow finishes the screen; the activity is not destroyed yet, but isFinishing
        // already reports it.
        assertTrue(about.isFinishing());
    }
}
