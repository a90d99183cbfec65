/*
 * Runs a calculator screen that takes input from on-screen buttons and from speech, and can read
 * results aloud. Button taps and recognized speech both end in calls on a Calculator object and in
 * reads of two TextViews: displayPrimary, which the percent and history code treat as the
 * expression, and displaySecondary, treated as the result. Expressions containing a percent sign
 * are instead split into two integer operands and computed here by Percentage. Spoken input comes
 * back in onActivityResult, where word lists turn recognized words into digits and operator
 * symbols before the text is accepted or rejected. Finished calculations are stored through
 * DBHelper under "STANDARD", the same name HistoryClickListener passes to the history screen.
 */
package com.zennotec.voicecalculator.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.voicecalculator.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Also acts as the TextToSpeech init listener, so onInit receives the status of the engine built
 * in onCreate. Most fields are mutable state shared between the click listeners and
 * onActivityResult: the last parsed operands, the bracket toggle and the speech flag. The
 * calculator field is assigned near the end of onCreate, and getText, setText, onResume and
 * onSaveInstanceState all dereference it.
 */
public class ActivityCalculator extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Built in onCreate with this activity as its listener; onInit picks US English, and onDestroy
     * shuts it down before the activity is destroyed.
     */
    private TextToSpeech tts;
    /**
     * Read as the expression by the percent paths and written directly by the voice percent
     * branches so the spoken expression stays on screen.
     */
    private TextView displayPrimary;
    /**
     * Read as the result when speaking and when writing history lines; the percent button and
     * equals paths write their computed value into it directly.
     */
    private TextView displaySecondary;
    /**
     * Scrolled to its left or right edge by one-shot layout listeners after new text is set, so
     * the scroll uses the width measured for that text.
     */
    ScrollView displayScroll;

    BaseInputConnection inputConnection;

    /**
     * A new instance is created on every mic tap and is stopped, cancelled and destroyed when the
     * recognizer activity returns.
     */
    SpeechRecognizer speechRecognizer;
    RecognitionListener recognitionListener;
    Intent speechIntent;
    /**
     * Request code passed to startActivityForResult; onActivityResult handles speech only when the
     * returned code matches it and the result is RESULT_OK.
     */
    int speechRequestCode = 1;
    /**
     * Candidate transcriptions from the recognizer; only the first entry is processed.
     */
    ArrayList<String> speechResults;

    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;
    private InterstitialAd interstitialAdFB;

    /**
     * Each of these word lists holds whole tokens the recognizer may return for one spoken word;
     * onActivityResult replaces a token found in a list with that list's digits or symbol.
     */
    private ArrayList<String> billion = new ArrayList<String>(Arrays.asList("billion"));
    private ArrayList<String> bracket = new ArrayList<String>(Arrays.asList("bracket", "breakup", "jacket", "packet", "brace", "bless", "dress"));
    /**
     * 0 means the next "()" press opens a bracket and 1 means it closes one. It is reset to 0 by
     * All Clear, by Delete, and by a mic tap while the expression is empty.
     */
    int bracketState = 0;
    private ArrayList<String> divide = new ArrayList<String>(Arrays.asList("divided", "of", "/*", "wide", "divide", "device"));
    private ArrayList<String> eight = new ArrayList<String>(Arrays.asList("ate", "wait", "eight"));
    private String expression = "";
    /**
     * Holds "sai" twice; list membership is all that matters, so the duplicate changes nothing.
     */
    private ArrayList<String> five = new ArrayList<String>(Arrays.asList("pi", "fi", "spy", "sigh", "sai", "high", "five", "fight", "i", "sai"));
    private ArrayList<String> four = new ArrayList<String>(Arrays.asList("for", "four", "her", "far", "or"));
    private ArrayList<String> hundred = new ArrayList<String>(Arrays.asList("hundred", "Android"));
    /**
     * "x" is also in multiply. In the replacement loop multiply is tested first and turns every
     * "x" in quote into "*", so the later replacement for this list finds no "x" left and a spoken
     * "x" ends up as multiplication.
     */
    private ArrayList<String> lac = new ArrayList<String>(Arrays.asList("lac", "lacs","lex", "lakhs", "likes", "lake", "luck", "x", "lap", "lab", "lock"));
    /**
     * Both words go through the same space-joining replacement as lac, so a preceding number is
     * glued to the appended zeros.
     */
    private ArrayList<String> million = new ArrayList<String>(Arrays.asList("million", "crore"));
    private ArrayList<String> minus = new ArrayList<String>(Arrays.asList("minus"));
    private ArrayList<String> multiply = new ArrayList<String>(Arrays.asList("into", "multiply", "multiplication" ,"multiplied", "x", "X", "times", "time", "*", "by", "byte", "buy"));
    private ArrayList<String> one = new ArrayList<String>(Arrays.asList("want", "won"));
    private ArrayList<String> operators = new ArrayList<String>(Arrays.asList("+", "-", "*", "/", "^", "!", "%"));
    private String firstWord;
    /**
     * Set to 1 by the percent button right before it is tested, so at that test only the non-empty
     * check on displayPrimary decides.
     */
    private int perc_check = 0;
    /**
     * String form of the last percent result, e.g. "10.0", as produced by String.valueOf on the
     * double.
     */
    private String percentResult;
    /**
     * First integer operand of the latest percent calculation; every percent path overwrites it.
     */
    private int p_num;
    /**
     * Second integer operand, the number written just before the percent sign.
     */
    private int p_val;
    private ArrayList<String> percent = new ArrayList<String>(Arrays.asList("%", "percent", "percentage", "version", "person"));
    /**
     * Snapshot of displayPrimary taken by the percent and equals button handlers before they parse
     * it.
     */
    String primaryExpression;
    private ArrayList<String> plus = new ArrayList<String>(Arrays.asList("plus", "place", "press", "ps2", "phase", "less", "bless", "pulse", "flush", "flash"));
    /**
     * The spoken expression kept so it can be written back into displayPrimary after a voice
     * percent result is shown.
     */
    private String prim_str;
    private String primary_text;
    private CharSequence secondary_text;
    /**
     * Text before the operator in the last voice percent expression.
     */
    private String perc_primary_text;
    /**
     * The previous result, a space and the newly spoken fragment, built when speech continues an
     * existing calculation.
     */
    private String final_total;
    /**
     * Text between the operator and the percent sign, later parsed into p_val.
     */
    String secondOperand;
    // recognized expression with all whitespace removed
    String quote_str;
    private ArrayList<String> six = new ArrayList<String>(Arrays.asList("sex", "six", "fix", "fax", "sucks", "thicks"));
    private ArrayList<String> ten = new ArrayList<String>(Arrays.asList("n", "ten", "dan", "Van", "ben", "and", "pen", "can"));
    private String text = "";
    private ArrayList<String> thirty = new ArrayList<String>(Arrays.asList("Turkey", "thirty"));
    private ArrayList<String> thousand = new ArrayList<String>(Arrays.asList("thousand", "Heusen"));
    private ArrayList<String> three = new ArrayList<String>(Arrays.asList("three", "tree", "free", "sri", "re"));
    private ArrayList<String> two = new ArrayList<String>(Arrays.asList("to", "two", "too", "shoe", "shoes", "who"));
    /**
     * Every digit, operator, clear and delete action is routed through this object; it is created
     * in onCreate after the click listeners are registered but before any click can be delivered.
     */
    private Calculator calculator;
    /**
     * History store; each insert writes the calculator name "STANDARD" and a line of the form
     * "expression = result".
     */
    private DBHelper dbHelper;
    private int brack_pos;
    /**
     * Loaded from PreferencesValue under "SPEECH" in onCreate and flipped by SpeechToggleListener;
     * each speakOut call in this class sits behind a check of this flag.
     */
    boolean speechEnabled;

    static String pendingText;

    // shared preferences
    SharedPreferences prefs;
    /**
     * Reassigned from prefs.edit() on every bracket toggle before the "BRACKET" value is
     * committed.
     */
    SharedPreferences.Editor prefsEditor;

    ImageView micButton;
    ImageView speechToggleButton;
    ImageView clearButton;
    ImageView clearAllButton;
    ImageView backButton;

    /**
     * Counts occurrences of ch in str; occurrences inside double quotes are only
     * counted when the last character of the string is reached.
     */
    public static int countCharOfString(char ch, String str) {
        // n collects matches found outside quotes, while count holds matches inside the quote pair
        // that is currently open.
        int n = 0;
        boolean inQuotes = false;
        int count = 0;
        // For "5*2%" with ch '*': index 1 is an unquoted match so n becomes 1, and the last
        // character '%' adds the pending count 0, so the result is 1.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            // The final character is handled on its own: matches still pending in count belong to
            // an unclosed quote and are added here, then the character itself counts if it equals
            // ch. For "\"**" the first '*' goes into count, and the last adds that 1 plus 1 for
            // itself, giving 2. When the last character is a quote this branch is skipped and
            // pending matches are lost.
            if (i == str.length() - 1 && c != '"') {
                n += count;
                if (c == ch) {
                    n++;
                }
            } else {
                // When ch is '"' itself, this test wins for every quote, so quotes never open and
                // each one is counted as a plain match.
                if (c == ch && !inQuotes) {
                    n++;
                    continue;

                }

                // A match inside quotes is only deferred; whether it counts depends on whether the
                // quote is ever closed.
                if (c == ch && inQuotes) {
                    count++;
                    continue;
                }

                // Closing the quote discards its deferred matches: "\"*\"*" gives 1, because the
                // '*' inside the pair is dropped and only the last one counts.
                if (c == '\"' && inQuotes) {
                    count = 0;
                    inQuotes = false;
                    continue;
                }

                if (c == '\"' && !inQuotes) {
                    inQuotes = true;
                }
            }
        }
        // An empty string never enters the loop and gives 0.
        return n;
    }

    /**
     * Plain count with no quote handling: "5*3*2" with '*' gives 2.
     */
    public static int countOccurrences(String haystack, char needle) {
        int count = 0;
        for (int i = 0; i < haystack.length(); i++) {
            if (haystack.charAt(i) == needle) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each single-letter function marker is recognised by the space after it, so the marker
     * replacements must run before all spaces are stripped. "s 30 + l 100" becomes "sin(30 +
     * log(100" and then "sin(30+log(100". The infinity character and "NaN" are renamed last, after
     * the spaces are gone.
     */
    private String formatToDisplayMode(String value) {
        return value.replace("n ", "ln(").replace("l ", "log(").replace("\u221a ", "\u221a(").replace("s ", "sin(").replace("c ", "cos(").replace("t ", "tan(").replace(" ", "").replace("\u221e", "Infinity").replace("NaN", "Undefined");
    }

    /**
     * Builds a fresh request each time; it is called once from onCreate and again from onAdClosed
     * so a loaded ad is ready for the next show.
     */
    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Creates a new ad object on every call, and onResume calls it each time the screen returns,
     * replacing the previous object and its listener.
     */
    private void loadFBInterstitialAd() {
        this.interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        this.interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Starts loading the next ad as soon as one is dismissed, so a later
                // showFBInterstitial can find it loaded.
                interstitialAdFB.loadAd();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // The first load starts right after the listener is attached, so its callbacks reach this
        // listener.
        this.interstitialAdFB.loadAd();
    }

    /**
     * Only builds and configures the ad; the caller must still call loadAdmobAd before isLoaded
     * can become true.
     */
    private com.google.android.gms.ads.InterstitialAd createAdmobFullAd() {
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading on close keeps one ad ready for the next successful voice result.
                loadAdmobAd();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
        return interstitialAd;
    }

    /**
     * Does nothing when the ad is missing or still loading, so a voice result is never held up
     * waiting for an ad.
     */
    private void showAdmobInterstitial() {
        if ((this.mInterstitialAdMob != null) && (this.mInterstitialAdMob.isLoaded())) {
            this.mInterstitialAdMob.show();
        }
    }

    /**
     * Same rule as the other interstitial: shown only when already loaded, otherwise skipped
     * silently.
     */
    private void showFBInterstitial() {
        if ((this.interstitialAdFB != null) && (this.interstitialAdFB.isAdLoaded())) {
            this.interstitialAdFB.show();
        }
    }

    /**
     * Speaks whenever called; callers check speechEnabled themselves first. Uses the tts engine
     * created in onCreate.
     */
    private void speakOut(String message) {
        // Each message cuts off whatever is still being spoken, so rapid key presses finish only
        // the last word.
        this.tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Computed in double, so nothing truncates and second = 0 gives Infinity or NaN. With first=50
     * and second=20: '/' gives 5000/20 = 250.0. '*' gives 1000/100 = 10.0. '+' gives 50 + 10 =
     * 60.0. '-' gives 50 - 10 = 40.0. Any other op returns 0.0.
     */
    public double Percentage(int first, int second, char op) {
        if (op == '/') {
            return first * 100.0D / second;
        }
        if (op == '*') {
            return (double) first * second / 100.0D;
        }
        if (op == '+') {
            return first + (double) first * second / 100.0D;
        }
        if (op == '-') {
            return first - (double) first * second / 100.0D;
        }
        return 0.0D;
    }

    /**
     * Integer arithmetic, so the result truncates: (1, 3) gives 100 / 3 = 33. first * 100 stays
     * within int only while first is at most 21,474,836 in size, and second = 0 throws
     * ArithmeticException.
     */
    public int Percentage(int first, int second) {
        return first * 100 / second;
    }

    /**
     * Text is set first and the scroll is deferred to the next global layout, because the view's
     * new width is only known after that pass.
     */
    public void displayPrimaryScrollLeft(String value) {
        this.displayPrimary.setText(formatToDisplayMode(value));
        this.displayScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLeftListener());
    }

    /**
     * Same deferral as the left variant, but ends at the right edge so the newest characters stay
     * visible.
     */
    public void displayPrimaryScrollRight(String value) {
        this.displayPrimary.setText(formatToDisplayMode(value));
        this.displayScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before scrolling so later layout passes do not keep
                // forcing the view back to the edge.
                displayScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                displayScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Applies the same display formatting as the primary line, so function markers and special
     * values read the same on both.
     */
    public void displaySecondary(String value) {
        this.displaySecondary.setText(formatToDisplayMode(value));
    }

    /**
     * Delegates to the calculator object, so it needs calculator to have been created in onCreate.
     */
    public String getText() {
        return this.calculator.getText();
    }

    /**
     * True when any ASCII letter remains, e.g. "5 + 2" gives false and "5 apples" gives true;
     * onActivityResult uses it to reject speech containing words the lists did not map.
     */
    public boolean isAlpha(String value) {
        return value.matches(".*[a-zA-Z]+.*");
    }

    /**
     * Handles the recognizer's return: it maps words to symbols, rejects text with leftover
     * letters, then either starts a new calculation when displayPrimary is empty or appends the
     * spoken fragment to the current result. Percent expressions are computed locally, everything
     * else is handed to calculator.setText, and every accepted branch shows an interstitial and
     * records a history line.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The SpeechRecognizer started alongside the recognizer activity is shut down and
            // destroyed on every result, including cancels. The catch also covers the field being
            // null, e.g. after the activity was recreated while the recognizer screen was open.
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }catch (Exception e){

        }

        // Only a successful result for this request code is parsed; a cancel with no data is
        // ignored and every other combination ends in the "Error" branch at the bottom.
        if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
            // Results from the recognizer are ordered by confidence, so entry 0 is its best guess
            // and the rest are ignored.
            speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String quote = speechResults.get(0);
            // The ad is shown before the text is examined, so it appears even when the speech is
            // later rejected.
            showAdmobInterstitial();

            // Tokens come from the text as first recognized, so the loop keeps testing the
            // original words while quote is rewritten.
            String[] arrayspeech = quote.split(" ");
            ArrayList<String> strlist = new ArrayList<String>(Arrays.asList(arrayspeech));
            // String.replace substitutes every occurrence of the token's text anywhere in quote,
            // not only the word at this position. Example "five plus three": "five" gives "5 plus
            // three", "plus" gives "5 + three", and "three" gives "5 + 3". A token found in
            // several lists is replaced by the first list tested.
            for (int i = 0; i < strlist.size(); i++) {
                if (one.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "1");
                }
                if (two.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "2");
                }
                if (three.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "3");
                }
                if (four.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "4");
                }
                if (five.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "5");
                }
                if (six.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "6");
                }
                if (eight.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "8");
                }
                if (ten.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "10");
                }
                if (plus.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "+");
                }
                if (minus.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "-");
                }
                if (multiply.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "*");
                }
                if (divide.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "/");
                }

                // These two lists insert zeros without joining, so "5 hundred" becomes "5 00" and
                // the space stays in quote.
                if (hundred.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "00");
                }
                if (thousand.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "000");
                }
                // The leading space plus the original space form a double space, which the regex
                // removes when it sits between word characters: "2 lac" becomes "2  00000" and
                // then "200000".
                if (lac.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), " 00000").replaceAll("\\s*\\b  \\b\\s*", "");
                }
                if (million.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), " 0000000").replaceAll("\\s*\\b  \\b\\s*", "");
                }
                if (billion.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), " 000000000").replaceAll("\\s*\\b  \\b\\s*", "");
                }
                // Tested after the single digits, so its replacement works on whatever text the
                // earlier replacements left.
                if (thirty.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "30");
                }
                // Mapping percent words to '%' is what sends the text into the percent branches
                // below.
                if (percent.contains(strlist.get(i))) {
                    quote = quote.replace(strlist.get(i), "%");
                }

            }
            // Any letter left means a word was not mapped, so the whole utterance is rejected with
            // a toast and, when enabled, the spoken message.
            if (isAlpha(quote)) {
                if (speechEnabled) {
                    speakOut("Didn't get voice try again");
                }
                Toast.makeText(this, "Didn't get voice try again", Toast.LENGTH_SHORT).show();
            }else if (displayPrimary.length() == 0) {
                prim_str = quote;
                // For percent input the operator is picked in the fixed order *, +, -, /. That
                // operator must occur exactly once, otherwise the method returns with no message.
                // The first operand is the text before it, and the second is the text between it
                // and '%'. For example, "50*20%" gives operands 50 and 20 and a result of
                // Percentage(50, 20, '*') = 10.0. Each branch shows the spoken expression, speaks
                // it with its result and records both.
                if (quote.contains("%")) {
                    // Branch order picks the operator when several are present: "5-2*10%" takes
                    // the '*' branch, and its first operand "5-2" then fails to parse. The count
                    // is taken on the untrimmed quote, and a count other than one returns without
                    // any message.
                    if (quote.contains("*")) {
                        if (countCharOfString('*', (quote)) != 1)
                            return;
                        // Whitespace is removed first so the indexOf positions refer to the
                        // compact text: "50 * 20 %" becomes "50*20%", giving "50" and "20".
                        quote_str = quote.replaceAll("\\s", "");
                        String split_str = quote_str.substring(0, quote_str.indexOf('*'));
                        secondOperand = quote_str.substring(quote_str.indexOf("*") + 1, quote_str.indexOf("%"));
                        // "* 20 %" leaves the first operand empty and shows "Error..." without
                        // speaking in this branch.
                        if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                            this.calculator.setText("Error...");
                            return;
                        }

                        // Integer.valueOf accepts only an optional sign and digits, so "2.5" or
                        // "5-2" throws and shows "Error...". Anything after the percent sign is
                        // not part of either operand.
                        try {
                            p_num = Integer.valueOf(split_str.toString());
                            p_val = Integer.valueOf(secondOperand.toString());
                        } catch (NumberFormatException e) {
                            if (speechEnabled) {
                                speakOut("Sorry...");
                            }
                            this.calculator.setText("Error...");
                            return;
                        }
                        // Multiplication form: 50 and 20 give 50 * 20 / 100 = 10.0, shown as
                        // "10.0".
                        percentResult = String.valueOf(Percentage(p_num, p_val, '*'));
                        perc_primary_text = split_str;
                        calculator.setText(percentResult);
                        // displayPrimary is written after calculator.setText, so the spoken
                        // expression is what it shows at the end.
                        displayPrimary.setText(prim_str);
                        if (speechEnabled) {
                            // The spoken answer reads displaySecondary as it stands after the
                            // calls above.
                            speakOut(displayPrimary.getText().toString() + "=" + displaySecondary.getText().toString());
                        }
                        // The history line pairs the shown expression with the shown result, e.g.
                        // "50 * 20% = 10.0".
                        this.dbHelper.insert("STANDARD", displayPrimary.getText() + " = " + displaySecondary.getText());
                    } else if (quote.contains("+")) {
                        // Only reached when no '*' is present. A leading minus parses as a
                        // negative first operand here, because '+' is tested before '-': "-50+20%"
                        // gives -50 + (-10) = -60.0.
                        if (countCharOfString('+', (quote)) != 1)
                            return;
                        quote_str = quote.replaceAll("\\s", "");
                        String split_str = quote_str.substring(0, quote_str.indexOf('+'));
                        secondOperand = quote_str.substring(quote_str.indexOf("+") + 1, quote_str.indexOf("%"));
                        if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                            this.calculator.setText("Error...");
                            return;
                        }

                        try {
                            p_num = Integer.valueOf(split_str.toString());
                            p_val = Integer.valueOf(secondOperand.toString());
                        } catch (NumberFormatException e) {
                            if (speechEnabled) {
                                speakOut("Sorry...");
                            }
                            this.calculator.setText("Error...");
                            return;
                        }
                        percentResult = String.valueOf(Percentage(p_num, p_val, '+'));
                        perc_primary_text = split_str;
                        calculator.setText(percentResult);
                        displayPrimary.setText(prim_str);
                        if (speechEnabled) {
                            speakOut(displayPrimary.getText().toString() + "=" + displaySecondary.getText().toString());
                        }
                        this.dbHelper.insert("STANDARD", displayPrimary.getText() + " = " + displaySecondary.getText());
                    } else if (quote.contains("-")) {
                        if (countCharOfString('-', (quote)) != 1)
                            return;
                        quote_str = quote.replaceAll("\\s", "");
                        String split_str = quote_str.substring(0, quote_str.indexOf('-'));
                        // "200-15%" gives operands 200 and 15 and a result of 200 - 30 = 170.0.
                        secondOperand = quote_str.substring(quote_str.indexOf("-") + 1, quote_str.indexOf("%"));
                        // Unlike the '*' and '+' branches, an empty operand here is also spoken as
                        // "Sorry...".
                        if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                            if (speechEnabled) {
                                speakOut("Sorry...");
                            }
                            this.calculator.setText("Error...");
                            return;
                        }

                        try {
                            p_num = Integer.valueOf(split_str.toString());
                            p_val = Integer.valueOf(secondOperand.toString());
                        } catch (NumberFormatException e) {
                            if (speechEnabled) {
                                speakOut("Sorry...");
                            }
                            this.calculator.setText("Error...");
                            return;
                        }
                        percentResult = String.valueOf(Percentage(p_num, p_val, '-'));
                        perc_primary_text = split_str;
                        calculator.setText(percentResult);
                        displayPrimary.setText(prim_str);
                        if (speechEnabled) {
                            speakOut(displayPrimary.getText().toString() + "=" + displaySecondary.getText().toString());
                        }
                        this.dbHelper.insert("STANDARD", displayPrimary.getText() + " = " + displaySecondary.getText());
                    } else if (quote.contains("/")) {
                        if (countCharOfString('/', (quote)) != 1)
                            return;
                        quote_str = quote.replaceAll("\\s", "");
                        String split_str = quote_str.substring(0, quote_str.indexOf('/'));
                        secondOperand = quote_str.substring(quote_str.indexOf("/") + 1, quote_str.indexOf("%"));
                        if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                            if (speechEnabled) {
                                speakOut("Sorry...");
                            }
                            this.calculator.setText("Error...");
                            return;
                        }

                        try {
                            p_num = Integer.valueOf(split_str.toString());
                            p_val = Integer.valueOf(secondOperand.toString());
                        } catch (NumberFormatException e) {
                            if (speechEnabled) {
                                speakOut("Sorry...");
                            }
                            this.calculator.setText("Error...");
                            return;
                        }
                        perc_primary_text = split_str;
                        calculator.setText(String.valueOf(Percentage(p_num, p_val, '/')));
                        displayPrimary.setText(prim_str);
                        if (speechEnabled) {
                            speakOut(displayPrimary.getText().toString() + "=" + displaySecondary.getText().toString());
                        }
                        this.dbHelper.insert("STANDARD", displayPrimary.getText() + " = " + displaySecondary.getText());
                        return;
                    }
                } else {
                    // Text without a percent sign is handed over as is, spaces included; the
                    // speech and history that follow read the displays after this call.
                    calculator.setText(quote);
                    if (speechEnabled) {
                        speakOut(displayPrimary.getText().toString() + "=" + displaySecondary.getText().toString());
                    }
                    this.dbHelper.insert("STANDARD", displayPrimary.getText() + " = " + displaySecondary.getText());
                }
            } else {
                // When the expression is set but no result is shown, this test fails and the
                // spoken fragment is dropped with no message.
                if (displayPrimary.length() != 0 && displaySecondary.length() != 0) {
                    primary_text = displayPrimary.getText().toString();
                    secondary_text = displaySecondary.getText().toString();

                    // The spoken fragment continues from the last result: result "12" and quote "+
                    // 3" give "12 + 3".
                    final_total = secondary_text + " " + quote;
                    calculator.setText(final_total);

                    primary_text = final_total + " ";

                    // The percent path is taken only when the combined text holds exactly one '%'.
                    if (countCharOfString('%', (primary_text)) == 1 && displayPrimary.length() != 0) {
                        // Operands are parsed from displayPrimary as it stands after
                        // calculator.setText(final_total), not from final_total itself.
                        String perc_quote = displayPrimary.getText().toString();
                        if (perc_quote.contains("%")) {
                            if (perc_quote.contains("*")) {
                                // The operator count is checked on the new spoken fragment, while
                                // the operands come from perc_quote. For result "50" and fragment
                                // "* 20%", quote has one '*', and a display of "50*20%" gives 50
                                // and 20, i.e. 10.0.
                                if (countCharOfString('*', (quote)) != 1)
                                    return;
                                quote_str = perc_quote.replaceAll("\\s", "");
                                String split_str = quote_str.substring(0, quote_str.indexOf('*'));
                                secondOperand = quote_str.substring(quote_str.indexOf("*") + 1, quote_str.indexOf("%"));
                                if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }

                                try {
                                    p_num = Integer.valueOf(split_str.toString());
                                    p_val = Integer.valueOf(secondOperand.toString());
                                } catch (NumberFormatException e) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }
                                percentResult = String.valueOf(Percentage(p_num, p_val, '*'));
                                calculator.setText(percentResult);
                                // The combined text, spaces included, is written back as the
                                // expression after the result is set.
                                displayPrimary.setText(final_total);
                                if (speechEnabled) {
                                    speakOut(final_total + "=" + displaySecondary.getText().toString());
                                }
                                this.dbHelper.insert("STANDARD", final_total + " = " + displaySecondary.getText());

                            } else if (perc_quote.contains("+")) {
                                // Same steps as the '*' branch, with the count again taken on the
                                // spoken fragment rather than on the display text.
                                if (countCharOfString('+', (quote)) != 1)
                                    return;
                                quote_str = perc_quote.replaceAll("\\s", "");
                                String split_str = quote_str.substring(0, quote_str.indexOf('+'));
                                secondOperand = quote_str.substring(quote_str.indexOf("+") + 1, quote_str.indexOf("%"));
                                if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }

                                try {
                                    p_num = Integer.valueOf(split_str.toString());
                                    p_val = Integer.valueOf(secondOperand.toString());
                                } catch (NumberFormatException e) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }
                                percentResult = String.valueOf(Percentage(p_num, p_val, '+'));
                                calculator.setText(percentResult);
                                displayPrimary.setText(final_total);
                                if (speechEnabled) {
                                    speakOut(final_total + "=" + displaySecondary.getText().toString());
                                }
                                this.dbHelper.insert("STANDARD", final_total + " = " + displaySecondary.getText());

                            } else if (perc_quote.contains("-")) {
                                // Same steps for subtraction; a leading minus on the previous
                                // result still parses, because the count here is taken only on the
                                // spoken fragment.
                                if (countCharOfString('-', (quote)) != 1)
                                    return;
                                quote_str = perc_quote.replaceAll("\\s", "");
                                String split_str = quote_str.substring(0, quote_str.indexOf('-'));
                                secondOperand = quote_str.substring(quote_str.indexOf("-") + 1, quote_str.indexOf("%"));
                                if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }

                                try {
                                    p_num = Integer.valueOf(split_str.toString());
                                    p_val = Integer.valueOf(secondOperand.toString());
                                } catch (NumberFormatException e) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }
                                percentResult = String.valueOf(Percentage(p_num, p_val, '-'));
                                calculator.setText(percentResult);
                                displayPrimary.setText(final_total);
                                if (speechEnabled) {
                                    speakOut(final_total + "=" + displaySecondary.getText().toString());
                                }
                                this.dbHelper.insert("STANDARD", final_total + " = " + displaySecondary.getText());

                            } else if (perc_quote.contains("/")) {
                                // Same steps for division, computing first * 100 / second through
                                // Percentage.
                                if (countCharOfString('/', (quote)) != 1)
                                    return;
                                quote_str = perc_quote.replaceAll("\\s", "");
                                String split_str = quote_str.substring(0, quote_str.indexOf('/'));
                                secondOperand = quote_str.substring(quote_str.indexOf("/") + 1, quote_str.indexOf("%"));
                                if (split_str.toString().length() == 0 || secondOperand.toString().length() == 0) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }

                                try {
                                    p_num = Integer.valueOf(split_str.toString());
                                    p_val = Integer.valueOf(secondOperand.toString());
                                } catch (NumberFormatException e) {
                                    if (speechEnabled) {
                                        speakOut("Sorry...");
                                    }
                                    this.calculator.setText("Error...");
                                    return;
                                }
                                percentResult = String.valueOf(Percentage(p_num, p_val, '/'));
                                calculator.setText(percentResult);
                                displayPrimary.setText(final_total);
                                if (speechEnabled) {
                                    speakOut(final_total + "=" + displaySecondary.getText().toString());
                                }
                                this.dbHelper.insert("STANDARD", final_total + " = " + displaySecondary.getText());

                            } else {
                                if (speechEnabled) {
                                    speakOut("Sorry...");
                                }
                                this.calculator.setText("Error");
                            }
                        }
                    } else{
                        // Without exactly one '%', the combined text is passed to the calculator
                        // again, as it already was before the check.
                        this.calculator.setText(final_total);
                        if (speechEnabled) {
                            speakOut(displayPrimary.getText().toString() + "=" + displaySecondary.getText().toString());
                        }
                        this.dbHelper.insert("STANDARD", displayPrimary.getText() + " = " + displaySecondary.getText());
                    }
                }
            }
        } else if ((data == null && resultCode == RESULT_CANCELED)) {
            // recognition cancelled: nothing to do
        } else{
            if (speechEnabled) {
                speakOut("Sorry...");
            }
            this.calculator.setText("Error");
        }
    }

    @Override
    public void onBackPressed() {
        // The transition override must follow finish so the closing animation replaces the default
        // one.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is set, because the bracket handler writes through this object.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        setContentView(R.layout.activity_calculator);

        mInterstitialAdMob = createAdmobFullAd();
        loadAdmobAd();
        speechEnabled = PreferencesValue.getbooleanItem("SPEECH", this);

        // The engine starts asynchronously; onInit runs later with its status.
        tts = new TextToSpeech(this, this);

        displayPrimary = (TextView) findViewById(R.id.display_primary);
        displaySecondary = (TextView) findViewById(R.id.display_secondary);
        displayScroll = (ScrollView) findViewById(R.id.display_hsv);
        micButton = (ImageView) findViewById(R.id.voice_mic);
        speechToggleButton = (ImageView) findViewById(R.id.speech);
        clearButton = (ImageView) findViewById(R.id.buttonC);
        clearAllButton = (ImageView) findViewById(R.id.buttonAC);

        // The toggle icon must match the stored flag on start, since SpeechToggleListener only
        // swaps it on a tap.
        if(speechEnabled) {
            speechToggleButton.setImageResource(R.drawable.sp_on);
        }else{
            speechToggleButton.setImageResource(R.drawable.sp_off);
        }

        speechToggleButton.setOnClickListener(new SpeechToggleListener());

        this.dbHelper = new DBHelper(this);
        TextView[] digitButtons = new TextView[10];
        digitButtons[0] = (TextView) findViewById(R.id.button_0);
        digitButtons[1] = (TextView) findViewById(R.id.button_1);
        digitButtons[2] = (TextView) findViewById(R.id.button_2);
        digitButtons[3] = (TextView) findViewById(R.id.button_3);
        digitButtons[4] = (TextView) findViewById(R.id.button_4);
        digitButtons[5] = (TextView) findViewById(R.id.button_5);
        digitButtons[6] = (TextView) findViewById(R.id.button_6);
        digitButtons[7] = (TextView) findViewById(R.id.button_7);
        digitButtons[8] = (TextView) findViewById(R.id.button_8);
        digitButtons[9] = (TextView) findViewById(R.id.button_9);

        // Each digit button's own text is its input: the first character goes to calculator.digit
        // and the whole label is spoken.
        for (int k = 0; k < digitButtons.length; k++) {
            // Captured as a final local per iteration, so each listener keeps its own button's
            // label.
            final String label = (String) digitButtons[k].getText();
            digitButtons[k].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calculator.digit(label.charAt(0));

                    if (speechEnabled) {
                        speakOut(label);
                    }
                }
            });
        }

        // "AC" clears everything through ClearClickListener, while "C" removes one step through
        // DeleteClickListener.
        clearAllButton.setOnClickListener(new ClearClickListener());
        clearButton.setOnClickListener(new DeleteClickListener());
        // Created over the expression view with full editing enabled.
        this.inputConnection = new BaseInputConnection(displayPrimary, true);
        // These seven buttons share one listener that dispatches on the button's displayed text,
        // so changing a label in the layout changes which branch runs.
        TextView[] operatorButtons = new TextView[]{
                (TextView) findViewById(R.id.button_percent),
                (TextView) findViewById(R.id.button_add),
                (TextView) findViewById(R.id.button_subtract),
                (TextView) findViewById(R.id.button_multiply),
                (TextView) findViewById(R.id.button_divide),
                (TextView) findViewById(R.id.button_decimal),
                (TextView) findViewById(R.id.button_equals)};
        for (int m = 0; m < operatorButtons.length; m++) {
            // The label is read once here when the listener is created; a label changed later at
            // run time would not change the dispatch.
            final String label = (String) operatorButtons[m].getText();
            operatorButtons[m].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Named functions pass a one-letter code to opNum, the same letters
                    // formatToDisplayMode expands back into names.
                    if (label.equals("sin")) {
                        calculator.opNum('s');
                        return;
                    } else {
                        if (label.equals("cos")) {
                            calculator.opNum('c');
                            return;
                        } else {
                            if (label.equals("tan")) {
                                calculator.opNum('t');
                                return;
                            } else {
                                if (label.equals("ln")) {
                                    calculator.opNum('n');
                                    return;
                                } else {
                                    if (label.equals("log")) {
                                        calculator.opNum('l');
                                        return;
                                    } else {
                                        if (label.equals("!")) {
                                            calculator.numOp('!');
                                            return;
                                        } else {
                                            if (label.equals("I")) {
                                                calculator.num('I');
                                                return;
                                            } else {
                                                if (label.equals("e")) {
                                                    calculator.num('e');
                                                    return;
                                                } else {
                                                    if (label.equals("^")) {
                                                        calculator.numOpNum('^');
                                                        return;
                                                    } else {
                                                        // The single bracket key alternates between opening
                                                        // and closing, based on bracketState.
                                                        if (label.equals("()")) {
                                                            if (bracketState == 0) {
                                                                calculator.parenthesisLeft();
                                                                bracketState = 1;

                                                                // commit writes synchronously, so the stored
                                                                // "BRACKET" value matches bracketState before the
                                                                // handler returns.
                                                                prefsEditor = prefs.edit();
                                                                prefsEditor.putInt("BRACKET", bracketState);
                                                                prefsEditor.commit();
                                                                return;
                                                            } else {
                                                                calculator.parenthesisRight();
                                                                bracketState = 0;

                                                                prefsEditor = prefs.edit();
                                                                prefsEditor.putInt("BRACKET", bracketState);
                                                                prefsEditor.commit();
                                                                return;
                                                            }
                                                        } else {
                                                            if (label.equals("A")) {
                                                                calculator.opNum('A');
                                                                return;
                                                            } else {
                                                                // The division-sign label speaks "divide" and sends
                                                                // '/' to numOpNum.
                                                                if (label.equals("\u00F7")) {
                                                                    if (speechEnabled) {
                                                                        speakOut("divide");
                                                                    }
                                                                    calculator.numOpNum('/');
                                                                    return;
                                                                } else {
                                                                    if (label.equals("\u00D7")) {
                                                                        if (speechEnabled) {
                                                                            speakOut("multiply");
                                                                        }
                                                                        calculator.numOpNum('*');
                                                                        return;
                                                                    } else {
                                                                        // The percent key first appends '%' through the
                                                                        // calculator, then parses displayPrimary to preview
                                                                        // a result in displaySecondary; nothing is written
                                                                        // to history here.
                                                                        if (label.equals("%")) {
                                                                            if (speechEnabled) {
                                                                                speakOut("Percent");
                                                                            }
                                                                            calculator.numOpNum('%');
                                                                            perc_check = 1;
                                                                            if (perc_check == 1 && displayPrimary.length() != 0) {
                                                                                // Read after numOpNum('%'), so it holds whatever
                                                                                // that call left in displayPrimary.
                                                                                primaryExpression = displayPrimary.getText().toString();

                                                                                // Operators are tried in the order *, +, -, /, and
                                                                                // each requires exactly one occurrence or the
                                                                                // handler returns with no preview. "50*20%" previews
                                                                                // 10.0.
                                                                                if (primaryExpression.contains("*")) {
                                                                                    if (countCharOfString('*', (primaryExpression)) != 1)
                                                                                        return;
                                                                                    String split_str = primaryExpression.substring(0, primaryExpression.indexOf('*'));

                                                                                    try {
                                                                                        // If '%' is missing or sits before the operator,
                                                                                        // indexOf gives a bad range and substring throws
                                                                                        // StringIndexOutOfBoundsException, which the catch
                                                                                        // turns into "Error".
                                                                                        secondOperand = primaryExpression.substring(primaryExpression.indexOf("*") + 1, primaryExpression.indexOf("%"));
                                                                                        p_num = Integer.valueOf(split_str.toString());
                                                                                        p_val = Integer.valueOf(secondOperand.toString());
                                                                                        displaySecondary.setText(String.valueOf(Percentage(p_num, p_val, '*')));
                                                                                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                        if (speechEnabled) {
                                                                                            speakOut("Sorry..");
                                                                                        }
                                                                                        displaySecondary.setText("Error");
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                } else if (primaryExpression.contains("+")) {
                                                                                    if (countCharOfString('+', (primaryExpression)) != 1)
                                                                                        return;
                                                                                    String split_str = primaryExpression.substring(0, primaryExpression.indexOf('+'));

                                                                                    try {
                                                                                        secondOperand = primaryExpression.substring(primaryExpression.indexOf("+") + 1, primaryExpression.indexOf("%"));
                                                                                        p_num = Integer.valueOf(split_str.toString());
                                                                                        p_val = Integer.valueOf(secondOperand.toString());
                                                                                        // "200+10%" previews 200 + 20 = 220.0.
                                                                                        displaySecondary.setText(String.valueOf(Percentage(p_num, p_val, '+')));
                                                                                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                        if (speechEnabled) {
                                                                                            speakOut("Sorry..");
                                                                                        }
                                                                                        displaySecondary.setText("Error");
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                } else if (primaryExpression.contains("-")) {
                                                                                    if (countCharOfString('-', (primaryExpression)) != 1)
                                                                                        return;
                                                                                    String split_str = primaryExpression.substring(0, primaryExpression.indexOf('-'));

                                                                                    try {
                                                                                        secondOperand = primaryExpression.substring(primaryExpression.indexOf("-") + 1, primaryExpression.indexOf("%"));
                                                                                        p_num = Integer.valueOf(split_str.toString());
                                                                                        p_val = Integer.valueOf(secondOperand.toString());
                                                                                        // A leading minus makes the '-' count two, so
                                                                                        // "-200-15%" returns before any preview.
                                                                                        displaySecondary.setText(String.valueOf(Percentage(p_num, p_val, '-')));
                                                                                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                        if (speechEnabled) {
                                                                                            speakOut("Sorry..");
                                                                                        }
                                                                                        displaySecondary.setText("Error");
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                } else if (primaryExpression.contains("/")) {
                                                                                    if (countCharOfString('/', (primaryExpression)) != 1)
                                                                                        return;
                                                                                    String split_str = primaryExpression.substring(0, primaryExpression.indexOf('/'));

                                                                                    try {
                                                                                        secondOperand = primaryExpression.substring(primaryExpression.indexOf("/") + 1, primaryExpression.indexOf("%"));
                                                                                        p_num = Integer.valueOf(split_str.toString());
                                                                                        p_val = Integer.valueOf(secondOperand.toString());
                                                                                        // "50/200%" previews 25.0.
                                                                                        displaySecondary.setText(String.valueOf(Percentage(p_num, p_val, '/')));
                                                                                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                        if (speechEnabled) {
                                                                                            speakOut("Sorry..");
                                                                                        }
                                                                                        displaySecondary.setText("Error");
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                } else {
                                                                                    if (speechEnabled) {
                                                                                        speakOut("Sorry..");
                                                                                    }
                                                                                    displaySecondary.setText("Error");
                                                                                }
                                                                                // Ends the handler after any preview or error, so
                                                                                // nothing else runs for this tap.
                                                                                return;
                                                                            }
                                                                        } else {
                                                                            // The minus-sign label speaks "minus" and sends
                                                                            // ASCII '-', the character the percent parsing
                                                                            // searches for.
                                                                            if (label.equals("\u2212")) {
                                                                                if (speechEnabled) {
                                                                                    speakOut("minus");
                                                                                }
                                                                                calculator.numOpNum('-');
                                                                                return;
                                                                            } else {
                                                                                if (label.equals("+")) {
                                                                                    if (speechEnabled) {
                                                                                        speakOut("plus");
                                                                                    }
                                                                                    calculator.numOpNum('+');
                                                                                    return;
                                                                                } else {
                                                                                    if (label.equals(".")) {
                                                                                        if (speechEnabled) {
                                                                                            speakOut("point");
                                                                                        }
                                                                                        calculator.decimal();
                                                                                        return;
                                                                                    } else {
                                                                                        // Equals needs non-empty calculator text. An empty
                                                                                        // text, or a label matching none of the tests above,
                                                                                        // ends in the else branch and shows "Error..".
                                                                                        if (label.equals("=") && !getText().equals("")) {

                                                                                            primaryExpression = displayPrimary.getText().toString();

                                                                                            // A percent expression is evaluated here instead of
                                                                                            // by calculator.equal, using the same operator order
                                                                                            // and single-occurrence rule as the percent key.
                                                                                            if (primaryExpression.contains("%") && primaryExpression.contains("*") && displayPrimary.length() != 0) {
                                                                                                if (countCharOfString('*', (primaryExpression)) != 1)
                                                                                                    return;
                                                                                                String split_str = primaryExpression.substring(0, primaryExpression.indexOf('*'));
                                                                                                try {
                                                                                                    secondOperand = primaryExpression.substring(primaryExpression.indexOf("*") + 1, primaryExpression.indexOf("%"));
                                                                                                    p_num = Integer.valueOf(split_str.toString());
                                                                                                    p_val = Integer.valueOf(secondOperand.toString());
                                                                                                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                                    if (speechEnabled) {
                                                                                                        speakOut("Sorry..");
                                                                                                    }
                                                                                                    displaySecondary.setText("Error");
                                                                                                    return;
                                                                                                }
                                                                                                // "200+10%" gives 220.0, shown in displaySecondary,
                                                                                                // spoken as "=220.0" and recorded as "200+10% =
                                                                                                // 220.0".
                                                                                                double d = Percentage(p_num, p_val, '*');
                                                                                                displaySecondary.setText(String.valueOf(d));
                                                                                                if (speechEnabled) {
                                                                                                    speakOut("=" + d);
                                                                                                }
                                                                                                // History takes the expression text and the double
                                                                                                // d, not whatever displaySecondary held before.
                                                                                                dbHelper.insert("STANDARD", displayPrimary.getText().toString() + " = " + d);
                                                                                            } else if (primaryExpression.contains("%") && primaryExpression.contains("+") && displayPrimary.length() != 0) {
                                                                                                if (countCharOfString('+', (primaryExpression)) != 1)
                                                                                                    return;
                                                                                                String split_str = primaryExpression.substring(0, primaryExpression.indexOf('+'));
                                                                                                try {
                                                                                                    secondOperand = primaryExpression.substring(primaryExpression.indexOf("+") + 1, primaryExpression.indexOf("%"));
                                                                                                    p_num = Integer.valueOf(split_str.toString());
                                                                                                    p_val = Integer.valueOf(secondOperand.toString());
                                                                                                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                                    if (speechEnabled) {
                                                                                                        speakOut("Sorry..");
                                                                                                    }
                                                                                                    displaySecondary.setText("Error");
                                                                                                    return;
                                                                                                }
                                                                                                double d = Percentage(p_num, p_val, '+');
                                                                                                displaySecondary.setText(String.valueOf(d));
                                                                                                if (speechEnabled) {
                                                                                                    speakOut("=" + d);
                                                                                                }
                                                                                                dbHelper.insert("STANDARD", displayPrimary.getText().toString() + " = " + d);
                                                                                            } else if (primaryExpression.contains("%") && primaryExpression.contains("-") && displayPrimary.length() != 0) {
                                                                                                if (countCharOfString('-', (primaryExpression)) != 1)
                                                                                                    return;
                                                                                                String split_str = primaryExpression.substring(0, primaryExpression.indexOf('-'));
                                                                                                try {
                                                                                                    secondOperand = primaryExpression.substring(primaryExpression.indexOf("-") + 1, primaryExpression.indexOf("%"));
                                                                                                    p_num = Integer.valueOf(split_str.toString());
                                                                                                    p_val = Integer.valueOf(secondOperand.toString());
                                                                                                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                                    if (speechEnabled) {
                                                                                                        speakOut("Sorry..");
                                                                                                    }
                                                                                                    displaySecondary.setText("Error");
                                                                                                    return;
                                                                                                }
                                                                                                double d = Percentage(p_num, p_val, '-');
                                                                                                displaySecondary.setText(String.valueOf(d));
                                                                                                if (speechEnabled) {
                                                                                                    speakOut("=" + d);
                                                                                                }
                                                                                                dbHelper.insert("STANDARD", displayPrimary.getText().toString() + " = " + d);

                                                                                            } else if (primaryExpression.contains("%") && primaryExpression.contains("/") && displayPrimary.length() != 0) {
                                                                                                if (countCharOfString('/', (primaryExpression)) != 1)
                                                                                                    return;
                                                                                                String split_str = primaryExpression.substring(0, primaryExpression.indexOf('/'));
                                                                                                try {
                                                                                                    secondOperand = primaryExpression.substring(primaryExpression.indexOf("/") + 1, primaryExpression.indexOf("%"));
                                                                                                    p_num = Integer.valueOf(split_str.toString());
                                                                                                    p_val = Integer.valueOf(secondOperand.toString());
                                                                                                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                                                                                    if (speechEnabled) {
                                                                                                        speakOut("Sorry..");
                                                                                                    }
                                                                                                    displaySecondary.setText("Error");
                                                                                                    return;
                                                                                                }
                                                                                                double d = Percentage(p_num, p_val, '/');
                                                                                                displaySecondary.setText(String.valueOf(d));
                                                                                                if (speechEnabled) {
                                                                                                    speakOut("=" + d);
                                                                                                }
                                                                                                dbHelper.insert("STANDARD", displayPrimary.getText().toString() + " = " + d);
                                                                                            } else {
                                                                                                if (speechEnabled) {
                                                                                                    speakOut("=" + displaySecondary.getText().toString());
                                                                                                }
                                                                                                dbHelper.insert("STANDARD", displayPrimary.getText().toString() + " = " + displaySecondary.getText().toString());
                                                                                                calculator.equal();
                                                                                                return;
                                                                                            }
                                                                                        } else {
                                                                                            calculator.setText("Error..");
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // Each mic tap builds its own recognizer and intent inside MicClickListener.
        micButton.setOnClickListener(new MicClickListener());
        // The listener here only logs; the values used for calculation arrive through
        // onActivityResult.
        recognitionListener = new SpeechResultsListener();
        findViewById(R.id.settings).setOnClickListener(new HistoryClickListener());
        this.calculator = new Calculator(this);
        // Saved text is restored only once the calculator exists, since setText calls into it.
        if (savedInstanceState != null) {
            setText(savedInstanceState.getString("text"));
        }

        // An absent key reads as 5 and is left alone; only a stored 0 is changed to -1.
        if (prefs.getInt("launch_count", 5) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("launch_count", -1);
            editor.apply();
        }

        backButton = (ImageView) findViewById(R.id.ic_back);
        // Unlike the system back key, this button finishes without the slide transition.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onInit(int status) {

        // On success, US English is requested; a missing or unsupported language is only logged,
        // and the engine stays in use.
        if (status == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.US);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed");
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // Restores the same "text" key that onCreate already applied, so on a restore setText runs
        // twice with the same value.
        super.onRestoreInstanceState(bundle);
        setText(bundle.getString("text"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Feeds the calculator its own current text back before a new ad is loaded.
        setText(getText());
        loadFBInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine before the base class tears down the activity.
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored under "text", the key read back by onCreate and onRestoreInstanceState.
        bundle.putString("text", getText());
    }

    /**
     * Returns str unchanged when it is null or index lies outside 0 to length - 1; otherwise
     * returns a copy with one character swapped, e.g. ("5*3", 1, '+') gives "5+3".
     */
    public String replace(String str, int index, char replaceChar) {
        if (str == null) {
            return str;
        } else if (index >= 0) {
            if (index >= str.length()) {
                return str;
            } else {
                char[] c = str.toCharArray();
                c[index] = replaceChar;
                return String.valueOf(c);
            }
        } else {
            return str;
        }
    }

    /**
     * Delegates to the calculator, so it is only valid after onCreate has built it.
     */
    public void setText(String value) {
        this.calculator.setText(value);
    }

    class ScrollLeftListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Removed before scrolling so it acts only on the layout pass that follows the text
            // change.
            displayScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            displayScroll.fullScroll(View.FOCUS_LEFT);
        }
    }

    class HistoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivityCalculator.this, ActivityHistory.class);
            // "STANDARD" matches the name every history insert in this class uses.
            intent.putExtra("calcName", "STANDARD");
            ActivityCalculator.this.startActivity(intent);
            ActivityCalculator.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // The ad is shown after the history activity is started and only if one has finished
            // loading.
            showFBInterstitial();
        }
    }

    /**
     * Callbacks of the background recognizer started by MicClickListener; all are empty except
     * onResults, which only logs.
     */
    class SpeechResultsListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onResults(Bundle results) {
            // Logs the recognizer's list; nothing from here reaches the displays.
            Log.d("SPEECH RESULTS",">>> onResults" + results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).toString());
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    }

    class MicClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // An empty expression cannot hold an open bracket, so the toggle is reset before new
            // speech arrives.
            if (displayPrimary.getText().length() == 0) {
                bracketState = 0;
            }

            // This SpeechRecognizer listens in parallel with the recognizer activity launched
            // below, both using the same intent. onActivityResult stops, cancels and destroys it.
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
            speechRecognizer.setRecognitionListener(recognitionListener);
            // The same intent is used both for the background recognizer and for the recognizer
            // activity started below.
            speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The device's default locale is requested rather than the US English used for
            // speaking.
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
            speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Calculator...");

            // Listening starts before the activity launch, so it begins even when that launch
            // fails.
            speechRecognizer.startListening(speechIntent);
            try {
                // Throws when no activity can handle speech recognition; the catch logs it and
                // shows a long toast.
                startActivityForResult(speechIntent, speechRequestCode);
            } catch (Exception e) {
                Log.e("Speech recognizer intent", e.toString());
                Toast.makeText(getApplicationContext(),"Your device is not registered with TextToSpeech engine, please register through your device settings.", Toast.LENGTH_LONG).show();
            }

        }
    }

    class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The calculator removes its step first; the bracket state and cached texts below
            // follow it.
            calculator.delete();
            if (speechEnabled) {
                speakOut("Delete");
            }
            // Any delete ends with bracketState at 0, so the next "()" opens; this reset is not
            // written to "BRACKET".
            if (bracketState == 1)
                bracketState = 0;

            // The cached texts are refreshed only when both displays still hold something after
            // the delete.
            if (displayPrimary.length() != 0 && displaySecondary.length() != 0) {
                primary_text = displayPrimary.getText().toString();
                secondary_text = displaySecondary.getText().toString();
            }
        }
    }

    class ClearClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // An empty string through the calculator clears the calculation; bracketState is reset
            // here without updating the stored "BRACKET" value.
            calculator.setText("");
            if (speechEnabled) {
                speakOut("All Clear");
            }
            bracketState = 0;
        }

    }

    class SpeechToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Icon and flag change together so the icon always shows the current speech state.
            if (speechEnabled) {
                speechToggleButton.setImageResource(R.drawable.sp_off);
                speechEnabled = false;
            }
            else{
                speechToggleButton.setImageResource(R.drawable.sp_on);
                speechEnabled = true;
            }

            // Persisting under "SPEECH" lets onCreate restore the choice the next time the screen
            // opens.
            PreferencesValue.setbooleanItem("SPEECH", speechEnabled, ActivityCalculator.this);
        }
    }
}
