/*
 * Checks the splash screen's own controls. These are the rate icon's animation, the ad area online
 * and offline, and the calculator launch with the rating dialog that follows its return. They also
 * cover the store links, both with and without an app to open them.
 */
package com.zennotec.voicecalculator.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.AdChoicesView;
import com.zennotec.voicecalculator.R;
import com.zennotec.voicecalculator.Utils.Glob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity3Test {

    private SplashActivity3 launch() {
        return Robolectric.buildActivity(SplashActivity3.class).setup().get();
    }

    @Test
    public void launchBlinksTheRateIconAndFillsTheNativeAd() {
        SplashActivity3 activity = launch();
        // The rate icon has an animation attached as soon as the screen is up.
        assertNotNull(activity.findViewById(R.id.iv_rate).getAnimation());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.banner_layout).getVisibility());
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.native_ad_container);
        // Online, the banner is hidden and one native ad view is inflated into the container, with
        // a call-to-action button and the ad-choices view.
        assertEquals(1, container.getChildCount());
        assertNotNull(container.findViewById(R.id.native_ad_call_to_action));
        LinearLayout adChoices = (LinearLayout) activity.findViewById(R.id.ad_choices_container);
        assertTrue(adChoices.getChildAt(0) instanceof AdChoicesView);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity3 offline = launch();
        // Without an active network the banner shows and the native ad container is removed from
        // the layout.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.banner_layout).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.native_ad_container).getVisibility());
    }

    @Test
    public void startOpensTheCalculatorAndItsReturnTheRatingDialog() {
        SplashActivity3 activity = launch();
        activity.findViewById(R.id.iv_start).performClick();
        // Start launches the calculator for a result, so its return comes back through the
        // activity result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCalculator.class.getName(), started.getComponent().getClassName());

        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        // A canceled result still opens the rating dialog.
        assertTrue(dialog.isShowing());
        dialog.getRatingBarView().setRating(2);
        EditText feedback = (EditText) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback);
        // A rating of 2 reveals the feedback field, and submitting closes the dialog.
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("More keys");
        dialog.getFormSumbitTextView().performClick();
        assertTrue(!dialog.isShowing());

        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        RatingDialog second = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        second.getRatingBarView().setRating(4);
        // A rating of 4 instead opens the app's store page.
        assertEquals(Uri.parse("market://details?id=com.zennotec.voicecalculator"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateAndCreationOpenTheStoreOrSayThereIsNone() {
        SplashActivity3 activity = launch();
        activity.findViewById(R.id.iv_rate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate button opens the store page named by the app's package.
        assertEquals(Uri.parse("market://details?id=com.zennotec.voicecalculator"), rate.getData());
        activity.findViewById(R.id.iv_creation).performClick();
        assertEquals(Uri.parse(Glob.acc_link), shadowOf(activity).getNextStartedActivity().getData());

        // From here Robolectric starts only intents that resolve to an installed activity, and
        // none handles these links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.iv_rate).performClick();
        // With no store app, the rate button shows a toast instead.
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.iv_creation).performClick();
        // The creation button falls back the same way.
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }
}
