/*
 * Robolectric tests of the privacy gate that the launcher opens before the game. On first launch
 * it shows a notice dialog that cannot be dismissed without a choice. It saves the choice in the
 * jallerix_privacy preferences, then starts JallerixActivity with the launch extras and finishes.
 * A saved decision skips the dialog, and a policy dialog can open the policy page in a browser.
 * JallerixActivityTest also uses the static helpers launch, prefs and click to reach the game
 * through this same path.
 */
package org.jallerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    /** Starts the activity that the manifest names for the launcher, as the launcher does. */
    static Activity launch(String extra, String value) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest through the package manager, so the test
        // follows whatever activity is declared as the entry point instead of naming
        // PrivacyActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(extra, value);
        // The class named in the intent is loaded by reflection; the cast is unchecked because
        // Class.forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling lets the dialog, or the forwarding to the game, happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static SharedPreferences prefs() {
        // This is the preferences file the activities use, so tests can seed or read the saved
        // decision directly.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("jallerix_privacy", Context.MODE_PRIVATE);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs any work the click handler posted, such as starting the next activity, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchAsksUntilAChoiceIsMade() throws Exception {
        Activity activity = launch("level", "3");
        assertTrue(activity instanceof PrivacyActivity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("隐私提示", shadowOf(dialog).getTitle().toString());
        // Back is pressed on the dialog itself; the dialog stays showing and a touch outside
        // cannot cancel it, so without a choice there is no game.
        dialog.onBackPressed();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Agreeing saves policy_version 1 as an int and agreed as true, then starts the game with
        // the launch extras copied, here level 3.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("policy_version", 0));
        assertTrue(prefs().getBoolean("agreed", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JallerixActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("level"));
        assertTrue(activity.isFinishing());

        // The next launch goes straight to the game.
        Activity next = launch("level", "4");
        // With the decision saved, the gate finishes during setup and forwards the new extra,
        // level 4, without a dialog.
        assertTrue(next.isFinishing());
        assertEquals("4", shadowOf(next).getNextStartedActivity().getStringExtra("level"));
    }

    @Test
    public void refusingIsSavedAndAValueOfAnotherTypeAsksAgain() throws Exception {
        // policy_version is seeded as a String, so reading it as an int from SharedPreferences
        // fails with ClassCastException; the gate must treat that as no decision and ask again.
        prefs().edit().putString("policy_version", "1").commit();
        Activity activity = launch("level", "1");
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Refusing replaces the String with the int 1 and stores agreed as false; the game still
        // starts and the gate finishes.
        assertEquals(1, prefs().getInt("policy_version", 0));
        assertFalse(prefs().getBoolean("agreed", true));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyShowsTheArticleAndToastsWithoutABrowser() throws Exception {
        Activity activity = launch("level", "1");
        AlertDialog decision = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The notice's neutral button opens the full policy in a second dialog.
        click(decision, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog policy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("《画地为刃》隐私政策", shadowOf(policy).getTitle().toString());
        // The body is the first child of the dialog's custom view; it must mention local storage
        // and must not repeat the bracketed game title, which only the dialog title carries.
        TextView body = (TextView) ((ViewGroup) shadowOf(policy).getView()).getChildAt(0);
        String text = body.getText().toString();
        assertTrue(text, text.contains("保存在设备本地"));
        assertFalse(text, text.contains("《画地为刃》"));

        // The policy's neutral button opens the policy page with ACTION_VIEW.
        click(policy, AlertDialog.BUTTON_NEUTRAL);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://privacy.example/jallerix-privacy/"), view.getData());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, which is how a device without a browser looks.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(policy, AlertDialog.BUTTON_NEUTRAL);
        // The failure becomes a toast saying no browser is available, and the notice below stays
        // showing so a choice can still be made.
        assertEquals("没有可用的浏览器。", ShadowToast.getTextOfLatestToast());
        assertTrue(decision.isShowing());
    }
}
