/*
 * Drives the calculator screen through its voice input under Robolectric, then checks what the two
 * display TextViews show and what DBHelper has stored under "STANDARD". Each spoken phrase goes
 * through say(), which clicks the mic, confirms that a speech-recognition intent was started for a
 * result, and feeds a canned result back to the activity. Later phrases in a test build on the
 * state left by earlier ones, so "minus 2" continues from 42, and the AC clicks are what break
 * that chain.
 */
package com.zennotec.voicecalculator.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.zennotec.voicecalculator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    private ActivityCalculator activity;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any click.
        activity = Robolectric.buildActivity(ActivityCalculator.class).setup().get();
    }

    /** Taps the mic and answers the recognizer activity it starts as the recognizer would. */
    private void say(String words) {
        activity.findViewById(R.id.voice_mic).performClick();
        // Takes the intent the click started for a result; if the click started none, this is null
        // and the test fails here.
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // A second candidate is added after the phrase, so the asserts only hold if the activity
        // reads just the first entry of the result list.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList(words, "ignored")));
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, result);
    }

    private String primary() {
        return ((TextView) activity.findViewById(R.id.display_primary)).getText().toString();
    }

    private String secondary() {
        return ((TextView) activity.findViewById(R.id.display_secondary)).getText().toString();
    }

    @Test
    public void spokenSumsAreComputedContinuedAndRecorded() {
        say("12 plus 30");
        assertEquals("12+30", primary());
        // The typed form "12+30" stays in the primary display, and the result 42 goes to the
        // secondary one.
        assertEquals("42", secondary());
        say("minus 2");
        assertEquals("40", secondary());

        activity.findViewById(R.id.buttonAC).performClick();
        // "into" multiplies and the percent applies to the second number: 50 × 20/100 = 10,
        // recorded in the history with spaces as "50 * 20 % = 10".
        say("50 into 20 percent");
        assertEquals("10", secondary());
        assertEquals(Arrays.asList("12+30 = 42", "42-2 = 40", "50 * 20 % = 10"),
                new DBHelper(activity).getEntries("STANDARD"));
    }

    @Test
    public void percentResultsMissingOperandsAndRejectedWords() {
        say("50 divide 20 percent");
        assertEquals("50 / 20 %", primary());
        // Dividing by a percent works the same way: 50 / (20/100) = 250.
        assertEquals(Arrays.asList("50 / 20 % = 250"), new DBHelper(activity).getEntries("STANDARD"));

        say("plus percent");
        assertEquals("Error...", primary());

        activity.findViewById(R.id.buttonAC).performClick();
        // A decimal operand before a percent gives the error, and so does a decimal result carried
        // on (5 / 2 = 2.5).
        say("2.5 into 10 percent");
        assertEquals("Error...", primary());
        say("5 divide 2");
        say("into 10 percent");
        assertEquals("Error...", primary());

        activity.findViewById(R.id.buttonAC).performClick();
        say("hello there");
        assertEquals("Didn't get voice try again", ShadowToast.getTextOfLatestToast());
        assertEquals("", primary());

        activity.findViewById(R.id.voice_mic).performClick();
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled recognizer with no result data must leave the display unchanged rather than
        // fail.
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_CANCELED, null);
        assertEquals("", primary());

        // With activity checking on, a started intent that no known activity handles throws, so
        // the mic has no recognizer to reach and the app shows this toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.voice_mic).performClick();
        assertEquals("Your device is not registered with TextToSpeech engine, please register through your device settings.",
                ShadowToast.getTextOfLatestToast());
    }
}
