/*
 * Robolectric tests that drive JallerixActivity the way a real launch does: PrivacyActivity runs
 * first with a saved decision, and the intent it starts is used to build the game activity. Each
 * test then calls a static entry point (configure, showPrivacySettings, frameReady, safeInsets,
 * hasAudioFocus, screenDensity). It checks the result through Robolectric shadows, reading the
 * window, audio focus, view tree, sensors or log. Several steps idle the main looper so that work
 * posted to it has run before the asserts. Shared preferences and the stub PythonActivity's static
 * fields tie the privacy flow to the game.
 */
package org.jallerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.kivy.android.PythonActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JallerixActivityTest {
    /** A saved decision, the launcher, then the intent that PrivacyActivity starts. */
    private static ActivityController<JallerixActivity> game(String probe) throws Exception {
        // Storing only an int policy_version of 1 counts as a saved decision, so PrivacyActivity
        // skips its dialog and forwards at once; the agreed flag is left unset.
        PrivacyActivityTest.prefs().edit().putInt("policy_version", 1).commit();
        // The probe value rides on the launcher intent as the jallerix_probe extra, and the game
        // is built from the intent PrivacyActivity started, so the probe test relies on that extra
        // being forwarded.
        Intent intent = shadowOf(PrivacyActivityTest.launch("jallerix_probe", probe))
                .getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so the stub's onCreate has
        // built the surface and loading screen by the time the controller returns.
        ActivityController<JallerixActivity> controller =
                Robolectric.buildActivity(JallerixActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The shadow records the last audio focus request with its listener and lets a test choose the
     * result of the next request.
     */
    private static ShadowAudioManager audio() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Runs JallerixActivity.configure and then drains the main looper, so window and audio state
     * set from posted work is in place before the asserts read it.
     */
    private static void configure() {
        JallerixActivity.configure();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privacySettingsShowTheChoiceAndSaveANewOne() throws Exception {
        // With no current activity, showPrivacySettings must show nothing; mActivity is the stub's
        // static that onCreate sets, so it is cleared here first.
        PythonActivity.mActivity = null;
        JallerixActivity.showPrivacySettings();
        assertNull(ShadowAlertDialog.getLatestDialog());
        JallerixActivity activity = game("").get();
        // The choice is set to agreed after the game has started, so the dialog built next must
        // read the preference at call time.
        PrivacyActivityTest.prefs().edit().putBoolean("agreed", true).commit();
        JallerixActivity.showPrivacySettings();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("隐私设置", shadowOf(dialog).getTitle().toString());
        // The message ends by naming the saved choice, here agreement, and unlike the first-launch
        // notice this dialog can be cancelled.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("当前选择：同意。"));
        assertTrue(shadowOf(dialog).isCancelable());

        // Refusing from the settings only saves agreed as false and dismisses the dialog; it
        // neither starts an activity nor finishes the running game.
        PrivacyActivityTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PrivacyActivityTest.prefs().getBoolean("agreed", true));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void configureKeepsTheScreenOnInImmersiveModeWithAudio() throws Exception {
        JallerixActivity activity = game("").get();
        configure();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Bitwise test on the window flags: the screen must stay on while the game runs.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                params.layoutInDisplayCutoutMode);
        // The requested visible types must exclude every system bar, which is how the insets
        // controller reports that the bars are hidden.
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes()
                & WindowInsets.Type.systemBars());
        // Focus is requested with game usage, and the shadow grants requests unless told
        // otherwise, so hasAudioFocus reads true.
        assertEquals(AudioAttributes.USAGE_GAME, audio().getLastAudioFocusRequest()
                .audioFocusRequest.getAudioAttributes().getUsage());
        assertTrue(JallerixActivity.hasAudioFocus());
    }

    @Test
    public void safeInsetsTakeTheLargerOfCutoutAndGestures() throws Exception {
        JallerixActivity activity = game("").get();
        configure();
        // Cutout and gesture insets differ on every side, so each side of the result shows which
        // source won.
        WindowInsets windowInsets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 10, 0), null, null, null, null))
                .setInsets(WindowInsets.Type.mandatorySystemGestures(), Insets.of(30, 20, 0, 40))
                .build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(windowInsets);
        // Insets.of takes left, top, right, bottom, so the expected array is max(0,30)=30,
        // max(80,20)=80, max(10,0)=10 and max(0,40)=40 in that order.
        assertArrayEquals(new int[] {30, 80, 10, 40}, JallerixActivity.safeInsets());
    }

    @Test
    public void audioFocusFollowsRequestsChangesAndTheLifecycle() throws Exception {
        ActivityController<JallerixActivity> controller = game("");
        // The first request is made to fail, so configure must leave hasAudioFocus false rather
        // than assume success.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        configure();
        assertFalse(JallerixActivity.hasAudioFocus());
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Regaining window focus asks for audio focus again, and this time the shadow grants it.
        controller.get().onWindowFocusChanged(true);
        assertTrue(JallerixActivity.hasAudioFocus());

        // The listener passed with the last request is called directly to simulate focus changes
        // from the system.
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(JallerixActivity.hasAudioFocus());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(JallerixActivity.hasAudioFocus());
        // A duckable transient loss is reported as lost focus, just as a plain transient loss is.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertFalse(JallerixActivity.hasAudioFocus());

        // Focus is regained first so the pause starts from true; pausing must drop focus and
        // resuming must request it again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        controller.pause();
        assertFalse(JallerixActivity.hasAudioFocus());
        controller.resume();
        assertTrue(JallerixActivity.hasAudioFocus());
    }

    @Test
    public void frameReadyRemovesTheLoadingScreenOnly() throws Exception {
        JallerixActivity activity = game("").get();
        // The content view's single child is the FrameLayout built by the stub PythonActivity,
        // holding the surface first and the loading screen above it.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        assertEquals(2, layout.getChildCount());
        JallerixActivity.frameReady();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the loading screen is removed: the surface stays, now as the sole child at index 0.
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof NoSensorSurface);
    }

    /**
     * The xxhdpi qualifier gives 480 dpi, a scale factor of 3 against the 160 dpi baseline.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void screenDensityIsTheDisplays() throws Exception {
        game("");
        assertEquals(3f, JallerixActivity.screenDensity(), 0f);
    }

    @Test
    public void theSurfaceListensToNoSensor() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so that a default sensor exists; without one the stub's
        // enableSensor registers nothing, and the test could not fail.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        JallerixActivity activity = game("").get();
        View surface = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertTrue(surface instanceof NoSensorSurface);
        // The stub resumes the surface with the accelerometer enabled, so an empty listener list
        // shows that NoSensorSurface does not register for it.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void probeDumpLogsEachLineOfTheProbeFile() throws Exception {
        File probe = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jallerix-probe.jsonl");
        // Two JSON lines are written to the app's files directory, which is where the dump mode
        // reads from.
        Files.write(probe.toPath(), List.of("{\"a\":1}", "{\"b\":2}"));
        game("dump");
        // The build is not debuggable yet, so dump mode logs nothing even though the file exists.
        assertTrue(ShadowLog.getLogsForTag("JallerixProbe").isEmpty());

        // A debuggable build dumps the probe file, and a missing file logs nothing.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        Files.delete(probe.toPath());
        game("dump");
        assertTrue(ShadowLog.getLogsForTag("JallerixProbe").isEmpty());

        Files.write(probe.toPath(), List.of("{\"a\":1}", "{\"b\":2}"));
        game("dump");
        // ShadowLog keeps the entries from every game call in this test, and the earlier calls
        // logged nothing, so exactly two entries means one per line of the file.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JallerixProbe");
        assertEquals(2, logs.size());
        // Lines are logged in file order and at error level.
        assertEquals("{\"b\":2}", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }
}
