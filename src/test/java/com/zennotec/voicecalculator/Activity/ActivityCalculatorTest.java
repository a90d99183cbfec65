/*
 * Drives the calculator screen through its buttons under Robolectric and checks both displays, the
 * recorded history, the speech toggle, navigation and the state kept across recreation. Each test
 * starts from a freshly set-up activity. History rows and preferences written in a test stay
 * visible to later steps of the same test.
 */
package com.zennotec.voicecalculator.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotec.voicecalculator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityCalculatorTest {
    private ActivityController<ActivityCalculator> controller;
    private ActivityCalculator activity;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so its views exist before any
        // press.
        controller = Robolectric.buildActivity(ActivityCalculator.class).setup();
        activity = controller.get();
    }

    private void press(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private String primary() {
        return ((TextView) activity.findViewById(R.id.display_primary)).getText().toString();
    }

    private String secondary() {
        return ((TextView) activity.findViewById(R.id.display_secondary)).getText().toString();
    }

    private void clearAll() {
        press(R.id.buttonAC);
    }

    @Test
    public void keypadBuildsAnExpressionAndEqualsRecordsIt() {
        press(R.id.button_1, R.id.button_2, R.id.button_add, R.id.button_3, R.id.button_multiply, R.id.button_4);
        assertEquals("12+3*4", primary());
        // The secondary display follows every key; precedence gives 12+3*4 = 12+12 = 24.
        assertEquals("24", secondary());

        press(R.id.button_equals);
        assertEquals("24", primary());
        // Equals records "expression = result" under the standard calculator's name.
        assertEquals(Arrays.asList("12+3*4 = 24"), new DBHelper(activity).getEntries("STANDARD"));

        clearAll();
        press(R.id.button_equals);
        // Equals on an empty expression shows an error text on the primary display.
        assertEquals("Error..", primary());
    }

    @Test
    public void evaluationRules() {
        press(R.id.button_5, R.id.button_add, R.id.button_multiply, R.id.button_2);
        // The second operator replaces the first, so 5+* becomes 5*, and 5*2 = 10.
        assertEquals("5*2", primary());
        assertEquals("10", secondary());

        clearAll();
        press(R.id.button_1, R.id.button_decimal, R.id.button_5, R.id.button_decimal, R.id.button_2);
        // The second decimal point is ignored because the number already has one.
        assertEquals("1.52", primary());

        clearAll();
        press(R.id.button_1, R.id.button_divide, R.id.button_0);
        assertEquals("Infinity", secondary());
        clearAll();
        press(R.id.button_0, R.id.button_divide, R.id.button_0);
        // 0/0 is NaN in the parser, yet the display shows "Undefined".
        assertEquals("Undefined", secondary());

        activity.setText("5 00-2");
        // setText takes raw text; its spaces are dropped before parsing, giving 500-2 = 498.
        assertEquals("498", secondary());
    }

    @Test
    public void percentKeyShowsAndRecordsThePercentResult() {
        press(R.id.button_5, R.id.button_0, R.id.button_multiply, R.id.button_2, R.id.button_0, R.id.button_percent);
        // After a product, the percent key works on the last operand: 50*20% = 50*0.2 = 10.0,
        // shown with a decimal part.
        assertEquals("10.0", secondary());
        press(R.id.button_equals);
        assertEquals(Arrays.asList("50*20% = 10.0"), new DBHelper(activity).getEntries("STANDARD"));

        clearAll();
        press(R.id.button_2, R.id.button_0, R.id.button_0, R.id.button_add, R.id.button_1, R.id.button_0, R.id.button_percent);
        // After an addition it adds that share of the left value, 200 + 20 = 220.0; after a
        // division it divides by 0.2, so 50/0.2 = 250.0.
        assertEquals("220.0", secondary());
        clearAll();
        press(R.id.button_5, R.id.button_0, R.id.button_divide, R.id.button_2, R.id.button_0, R.id.button_percent);
        assertEquals("250.0", secondary());
    }

    @Test
    public void percentKeyFaults() {
        press(R.id.button_5, R.id.button_0, R.id.button_divide, R.id.button_0, R.id.button_percent);
        // Dividing by 0% divides by zero and shows Infinity.
        assertEquals("Infinity", secondary());

        clearAll();
        press(R.id.button_2, R.id.button_decimal, R.id.button_5, R.id.button_multiply, R.id.button_1, R.id.button_0,
                R.id.button_percent);
        // With a decimal left operand the percent key gives Error, and equals keeps it.
        assertEquals("Error", secondary());
        press(R.id.button_equals);
        assertEquals("Error", secondary());

        clearAll();
        press(R.id.button_subtract, R.id.button_2, R.id.button_0, R.id.button_percent, R.id.button_equals);
        // A leading minus before the percent also ends in Error.
        assertEquals("Error", secondary());

        clearAll();
        press(R.id.button_5, R.id.button_0, R.id.button_percent, R.id.button_2, R.id.button_add, R.id.button_1,
                R.id.button_percent, R.id.button_equals);
        // So does a second percent in one expression.
        assertEquals("Error", secondary());

        clearAll();
        press(R.id.button_5, R.id.button_0, R.id.button_subtract, R.id.button_2, R.id.button_0, R.id.button_subtract,
                R.id.button_5, R.id.button_percent, R.id.button_equals);
        // With two subtractions before the percent, equals leaves the typed text on the primary
        // display.
        assertEquals("50-20-5%", primary());
    }

    @Test
    public void deleteRemovesTheLastEntryAndAllClearEmptiesBoth() {
        press(R.id.button_1, R.id.button_add, R.id.button_2, R.id.buttonC);
        // C removes only the last character.
        assertEquals("1+", primary());
        press(R.id.button_2, R.id.buttonAC);
        assertEquals("", primary());
        // AC empties both displays.
        assertEquals("", secondary());
    }

    @Test
    public void speechToggleSpeaksKeysAndIsKeptAcrossLaunches() {
        ImageView toggle = (ImageView) activity.findViewById(R.id.speech);
        // Speech starts off when nothing is stored for it; after it is turned on, the next key
        // press is spoken.
        assertEquals(R.drawable.sp_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        press(R.id.speech, R.id.button_7);
        assertEquals(R.drawable.sp_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("7", tts.getLastSpokenText());

        ActivityCalculator relaunched = Robolectric.buildActivity(ActivityCalculator.class).setup().get();
        ImageView relaunchedToggle = (ImageView) relaunched.findViewById(R.id.speech);
        // A new launch reads the stored setting and shows the toggle on.
        assertEquals(R.drawable.sp_on, shadowOf(relaunchedToggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void historyListsTheRecordedRowsOfItsCalculator() {
        press(R.id.button_1, R.id.button_add, R.id.button_1, R.id.button_equals, R.id.buttonAC);
        press(R.id.button_2, R.id.button_multiply, R.id.button_3, R.id.button_equals);
        // A row for another calculator name, inserted directly, must not appear in the list.
        new DBHelper(activity).insert("SCIENTIFIC", "2^3 = 8");

        press(R.id.settings);
        // The settings button opens the history screen, and its intent is replayed to build that
        // screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHistory.class.getName(), started.getComponent().getClassName());
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class, started).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1+1 = 2", list.getAdapter().getItem(0));
        // Only the two standard rows appear, oldest first.
        assertEquals("2*3 = 6", list.getAdapter().getItem(1));
    }

    @Test
    public void backButtonAndBackKeyCloseTheCalculator() {
        press(R.id.ic_back);
        // Both the back icon and the back key finish the activity; the back key also sets the
        // slide-in enter animation.
        assertTrue(activity.isFinishing());

        ActivityCalculator other = Robolectric.buildActivity(ActivityCalculator.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(R.anim.slide_in_left, shadowOf(other).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void expressionSurvivesRecreation() {
        press(R.id.button_1, R.id.button_2, R.id.button_add, R.id.button_3);
        activity = controller.recreate().get();
        // Recreation restores the expression and recomputes its live result.
        assertEquals("12+3", primary());
        assertEquals("15", secondary());
    }
}
