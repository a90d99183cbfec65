/*
 * Shows the app's start screen: a blinking rate button, a start button that opens
 * ActivityCalculator, a link button, a grid of other apps and ad slots. The app list comes from a
 * JSON string cached in preferences. setAppInList uses the saved fetch time and connectivity to
 * choose between the cache and a new fetch. A successful fetch stores the JSON and time, then
 * re-enters setAppInList so that showMoreApps parses the JSON into the static name, link and icon
 * lists behind the grid. An AdMob interstitial is loaded at start, shown when the calculator opens
 * and reloaded when closed, while a Facebook native ad fills its container when online.
 */
package com.zennotec.voicecalculator.Activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.voicecalculator.Adapter.AppList_Adapter;
import com.zennotec.voicecalculator.R;
import com.zennotec.voicecalculator.Utils.CallAPI;
import com.zennotec.voicecalculator.Utils.Glob;
import com.zennotec.voicecalculator.gcm_notification.PreferencesUtils;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity3 extends AppCompatActivity {

    ImageView start, rate, creation;
    LinearLayout ll;
    GridView gridView;
    private static final int MY_REQUEST_CODE = 78;
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Parallel by index: entry i of listName, listUrl and listIcon describes the same app.
     * showMoreApps fills them together and the grid's click listener reads them by position. Being
     * static, they outlive the activity, and showMoreApps clears them before each refill.
     */
    public static ArrayList<String> listName = new ArrayList<String>();
    public static ArrayList<String> listUrl = new ArrayList<String>();
    public static ArrayList<String> listIcon = new ArrayList<String>();
    private boolean dataAvailable = false;
    private long diffMills = 0;
    /**
     * Hours since the last saved fetch, truncated toward zero. setAppInList sets it to 0 when the
     * stored time cannot be parsed, which treats a missing time as fresh.
     */
    private int totalHours = 0;
    /**
     * Set by either fetch callback so that an empty data array after a fetch does not start
     * another fetch, which would otherwise repeat for as long as the server returns no apps.
     */
    private boolean isAlreadyCall = false;
    private PreferencesUtils pref;
    private InterstitialAd mInterstitialAdMob;
    private NativeAd nativeAd;
    public static Bitmap chang_bitmap, bitmap1;
    private static int IMG_RESULT = 110;

    private LinearLayout banner_layout, nativeAdContainer;
    private LinearLayout adViewLayout;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 512 is the request code used in callnext. The rating dialog opens on any return from
        // ActivityCalculator, whatever the result code.
        if (requestCode == 512) {
            openRateDialog();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash3);

        // The interstitial is created and starts loading here so that it may be ready by the time
        // the start button reaches callnext.
        mInterstitialAdMob = createAdmobFullAd();
        loadAdmobAd();
        loadFbNativeAd();
        ll = (LinearLayout) findViewById(R.id.ll);
        start = (ImageView) findViewById(R.id.iv_start);
        creation = (ImageView) findViewById(R.id.iv_creation);
        gridView = (GridView) findViewById(R.id.gridview);
        rate = (ImageView) findViewById(R.id.iv_rate);

        final Animation blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        rate.startAnimation(blink);

        start.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                openCalculator();

            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own store page. If no activity handles the market scheme, a
                // toast is shown instead of the activity crashing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SplashActivity3.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        // pref must be assigned before setAppInList, which reads the cached time and JSON from it.
        pref = PreferencesUtils.getInstance(this);
        setAppInList();

        creation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Glob.acc_link is read at click time, so it may already hold the ac_link value
                // that showMoreApps copied from the cached JSON.
                Uri uri = Uri.parse(Glob.acc_link);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SplashActivity3.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Starts a new thread on each call and requests main_8/ followed by the app ID. On success the
     * stored JSON and fetch time are replaced and setAppInList runs again; it now finds about zero
     * hours since the fetch and so shows the new list.
     */
    private void callApiForApplist() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Failure and cancel leave the cache and the fetch time unchanged. A failure shows
                // the cached list, if there is one, without fetching again.
                CallAPI.callGet("", "main_8/" + Glob.appID, false, new CallAPI.ResultCallBack() {
                    @Override
                    public void onSuccess(int code, String Response) {
                        isAlreadyCall = true;
                        System.out.println("Response-" + Response);
                        System.out.println("Code-" + code);
                        pref.setPrefString("splash1_json", Response);
                        saveFetchTime();
                        setAppInList();
                    }

                    @Override
                    public void onFailure(int code, String Response) {
                        isAlreadyCall = true;
                        if (!TextUtils.isEmpty(pref.getPrefString("splash1_json"))) {
                            showMoreApps();
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
            }
        });
        thread.start();
    }

    AppList_Adapter adapter;

    private void callnext() {
        // ActivityCalculator is started first. The interstitial, if one is already loaded, is shown on
        // top of it.
        startActivityForResult(new Intent(SplashActivity3.this, ActivityCalculator.class), 512);
        showAdmobInterstitial();
    }

    private void openCalculator() {

        callnext();

    }

    /**
     * Built and shown on each return from the calculator. The threshold of 3 is handed to the
     * RatingDialog builder, and any feedback passed to onFormSubmitted is dropped.
     */
    private void openRateDialog() {
        int THRESHOLD = 3;

        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .threshold(THRESHOLD)
                .ratingBarColor(R.color.colorPrimary)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                    }
                }).build();

        ratingDialog.show();
    }

    /**
     * Chooses between the cached list and a fetch. Both the current and the stored time go through
     * the same dd-MM-yyyy HH:mm:ss text format before parsing, so milliseconds are lost on both
     * sides alike.
     */
    private void setAppInList() {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDate = sdf.format(cal.getTime());
        String storedDate = pref.getPrefString("time_of_get_app_splash");

        try {
            Date d1 = sdf.parse(currentDate);
            Date d2 = sdf.parse(storedDate);

            //in milliseconds
            diffMills = d1.getTime() - d2.getTime();

            // Example: stored at 09:00:00 and now 14:59:59 on the same day gives 21,599,000 ms,
            // which integer division turns into 5 hours, so the cache is used. At 15:00:00 it is 6
            // and a fetch may follow.
            long diffHours = diffMills / (60 * 60 * 1000);

            totalHours = (int) diffHours;
        } catch (Exception e) {
            // A missing or malformed stored time makes parse throw. totalHours 0 then routes to
            // showMoreApps, which itself starts a fetch when the cache is empty.
            e.printStackTrace();
            totalHours = 0;
        }

        // A negative count, from a stored time later than now, skips the cache and is handled like
        // an expired one. Offline, the stale cache is shown rather than nothing.
        if (totalHours >= 0 && totalHours < 6) {
            showMoreApps();
        } else if (!isOnline()) {
            showMoreApps();
        } else {
            callApiForApplist();
        }
    }

    /**
     * onAdClosed starts a new load so that a later callnext has an ad ready to show.
     */
    private InterstitialAd createAdmobFullAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }

            @Override
            public void onAdOpened() {

            }
        });
        return interstitialAd;
    }

    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing while no ad has finished loading, so opening the calculator never waits for an
     * ad.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

    /**
     * Online, the native container is shown and the banner hidden with INVISIBLE, which keeps its
     * space in the layout. Offline, the banner is shown and the native container is removed from
     * the layout with GONE. The container stays empty until onAdLoaded inflates ad_unit into it.
     */
    private void loadFbNativeAd() {


        banner_layout = (LinearLayout) findViewById(R.id.banner_layout);
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);

        if (isOnline()) {

            banner_layout.setVisibility(View.INVISIBLE);
            nativeAdContainer.setVisibility(View.VISIBLE);

            // Instantiate a NativeAd object.
            nativeAd = new NativeAd(this, getString(R.string.native_fb));
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // Ad error callback
                    Log.e("kok", error.getErrorMessage() + "");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad loaded callback
                    // Inflate Native Ad into Container
                    LayoutInflater inflater = LayoutInflater.from(SplashActivity3.this);
                    adViewLayout = (LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer,
                            false);
                    nativeAdContainer.addView(adViewLayout);

                    ImageView nativeAdIcon = (ImageView) adViewLayout.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) adViewLayout.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = (MediaView) adViewLayout.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = (TextView) adViewLayout.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = (TextView) adViewLayout.findViewById(R.id.native_ad_body);
                    Button nativeAdCallToAction = (Button) adViewLayout.findViewById(R.id.native_ad_call_to_action);

                    // Set the Text.
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    nativeAdBody.setText(nativeAd.getAdBody());
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                    // Download and display the ad icon.
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                    // Download and display the cover image.
                    nativeAdMedia.setNativeAd(nativeAd);

                    // This container is looked up in the activity's layout, not in the inflated
                    // ad_unit view.
                    LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                    AdChoicesView adChoicesView = new AdChoicesView(SplashActivity3.this, nativeAd, true);
                    adChoicesContainer.addView(adChoicesView);

                    // Register the Title and CTA button to listen for clicks.
                    List<View> clickableViews = new ArrayList<>();
                    // Only the title and the call-to-action button are registered as clickable
                    // within the native container.
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);
                    nativeAd.registerViewForInteraction(
                            nativeAdContainer,
                            clickableViews);

                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });

            // Request an ad
            nativeAd.loadAd();

        } else {
            banner_layout.setVisibility(View.VISIBLE);
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the cached JSON. optString yields an empty string for a missing key, so each optional
     * link or image field overwrites its Glob value only when present and non-empty. Image file
     * names get the images base URL prepended.
     */
    private void showMoreApps() {
        String jsonStr = pref.getPrefString("splash1_json");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject obj = new JSONObject(jsonStr);


                // app data
                if (obj.optString("ac_link") != null && !TextUtils.isEmpty(obj.optString("ac_link")))
                    Glob.acc_link = obj.optString("ac_link");

                if (obj.optString("privacy_link") != null && !TextUtils.isEmpty(obj.optString("privacy_link")))
                    Glob.privacy_link = obj.optString("privacy_link");

                // banner
                if (obj.optString("banner_ad") != null && !TextUtils.isEmpty(obj.optString("banner_ad")))
                    Glob.banner_image = "http://appdata.example/images/" + obj.optString("banner_ad");
                if (obj.optString("banner_link") != null && !TextUtils.isEmpty(obj.optString("banner_link")))
                    Glob.banner_link = obj.optString("banner_link");

                // fullscreen
                if (obj.optString("fullscr_ad") != null && !TextUtils.isEmpty(obj.optString("fullscr_ad")))
                    Glob.interstitial_image = "http://appdata.example/images/" + obj.optString("fullscr_ad");
                if (obj.optString("fullscr_link") != null && !TextUtils.isEmpty(obj.optString("fullscr_link")))
                    Glob.interstitial_link = obj.optString("fullscr_link");

                // Unlike the optional fields, a missing data array throws here and lands in the
                // catch, so the grid gets no new adapter. The getString calls below throw the same
                // way when an entry lacks one of its three keys.
                JSONArray appArray = obj.getJSONArray("data");
                if (appArray.length() != 0) {
                    dataAvailable = true;

                    listIcon.clear();
                    listName.clear();
                    listUrl.clear();
                    String appName, appLink, appIcon;
                    for (int i = 0; i < appArray.length(); i++) {

                        JSONObject appObj = appArray.getJSONObject(i);

                        appName = appObj.getString("application_name");
                        appLink = appObj.getString("application_link");
                        appIcon = appObj.getString("icon");

                        System.out.println("appName -" + appName);
                        System.out.println("appLink -" + appLink);
                        System.out.println("appIcon -" + appIcon);

                        // An icon value of a.png becomes the images base URL followed by a.png.
                        // Names and links are kept exactly as given.
                        listIcon.add("http://appdata.example/images/" + appIcon);
                        listName.add(appName);
                        listUrl.add(appLink);

                    }
                    adapter = new AppList_Adapter(this, listUrl, listIcon, listName);
                    // The adapter is built here but attached on the UI thread, because this method
                    // is also reached from the fetch callback, which CallAPI may deliver on
                    // another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll.setVisibility(View.VISIBLE);
                            gridView.setAdapter(adapter);
                        }
                    });
                } else {
                    // An empty array triggers at most one fetch. Once either callback has set
                    // isAlreadyCall, an empty result leaves the grid without an adapter.
                    if (!isAlreadyCall) {
                        callApiForApplist();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty cache always starts a fetch, whether or not isAlreadyCall is set.
            callApiForApplist();
        }

        // The listener is set on every call, whatever the parse outcome. It reads the static
        // listUrl at click time, so it follows whichever list was filled last.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Uri uri = Uri.parse(listUrl.get(position));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SplashActivity3.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Must use the same pattern that setAppInList parses back. A different format would make that
     * parse fail, and every start would then count as zero hours.
     */
    void saveFetchTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDate = sdf.format(cal.getTime());
        pref.setPrefString("time_of_get_app_splash", currentDate);
    }


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True when the active network is connected or still connecting. No active network gives
        // false.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

}
