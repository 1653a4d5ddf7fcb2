/*
 * Runs the game on top of its parent activity, keeping the screen on, drawing edge to edge in
 * immersive mode and holding game audio focus, and exposes static getters so other code can read
 * the results. configure() runs its window work on the UI thread: it installs an insets listener
 * that stores safe insets in a shared static array, applies immersive mode, requests audio focus
 * and triggers a first insets pass. Each regain of window focus repeats the immersive and audio
 * steps, onResume repeats the audio request, and onPause clears the focus flag.
 * showPrivacySettings opens the privacy dialog over the running game.
 */
package org.jallerix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.kivy.android.PythonActivity;
import org.libsdl.app.SDLSurface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JallerixActivity extends PythonActivity {
    /**
     * Written by the focus-change listener, requestAudio and onPause, and read through
     * hasAudioFocus, possibly from another thread, so volatile makes each write visible to
     * readers.
     */
    private static volatile boolean audioFocus = false;
    /**
     * Ordered left, top, right, bottom, in pixels, and all zero until the first insets pass. The
     * listener replaces the whole array instead of changing its elements, so a caller of
     * safeInsets never sees a mix of old and new values.
     */
    private static volatile int[] insets = new int[] {0, 0, 0, 0};
    /**
     * Built on the first requestAudio call and reused afterwards; onResume also treats it as a
     * sign that audio setup has already happened.
     */
    private AudioFocusRequest focusRequest;

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // Every SDL surface of this activity ignores sensor enable requests.
        return new NoSensorSurface(context);
    }

    /**
     * Assumes the current activity is a JallerixActivity. All window work runs on the UI thread.
     */
    public static void configure() {
        JallerixActivity activity = (JallerixActivity) mActivity;
        activity.runOnUiThread(() -> {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Letting content extend into the short-edge cutout area needs API 28; older devices
            // keep the default cutout behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(params);
            }
            View decor = activity.getWindow().getDecorView();
            // Safe insets are the larger of the display cutout and the mandatory gesture areas.
            decor.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;
                // Without a cutout, or below API 28, the cutout part stays zero.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && windowInsets.getDisplayCutout() != null) {
                    left = windowInsets.getDisplayCutout().getSafeInsetLeft();
                    top = windowInsets.getDisplayCutout().getSafeInsetTop();
                    right = windowInsets.getDisplayCutout().getSafeInsetRight();
                    bottom = windowInsets.getDisplayCutout().getSafeInsetBottom();
                }
                // Each side takes the larger of the two values; for example, a cutout top of 80
                // and a gesture top of 24 give 80, while a zero cutout bottom and a gesture bottom
                // of 48 give 48.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Insets gestures = windowInsets.getMandatorySystemGestureInsets();
                    left = Math.max(left, gestures.left);
                    top = Math.max(top, gestures.top);
                    right = Math.max(right, gestures.right);
                    bottom = Math.max(bottom, gestures.bottom);
                }
                insets = new int[] {left, top, right, bottom};
                // The insets go back unchanged; the listener only records them.
                return windowInsets;
            });
            activity.immersive();
            activity.requestAudio();
            // Forces an insets pass now, so safeInsets is filled without waiting for the next
            // layout change.
            decor.requestApplyInsets();
        });
    }

    private void immersive() {
        // API 30 and later hide the system bars through the insets controller; older versions fall
        // back to the system UI visibility flags for sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void requestAudio() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (focusRequest == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // The listener records only a full gain as focus; any loss, transient or permanent,
            // clears the flag.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(change ->
                            audioFocus = change == AudioManager.AUDIOFOCUS_GAIN)
                    .build();
        }
        // Only a granted request counts as holding focus; any other result leaves the flag false.
        audioFocus = manager.requestAudioFocus(focusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    protected void resumeNativeThread() {
        // Resuming is passed on to the parent only once a surface exists.
        if (mSurface == null) {
            return;
        }
        super.resumeNativeThread();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // System bars and audio focus can be lost while the window is unfocused, so both are
        // reapplied each time focus returns.
        if (focused) {
            immersive();
            requestAudio();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the parent pauses, so the game stops counting on audio focus while
        // paused.
        audioFocus = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In a debuggable build, with extra "jallerix_probe" set to "dump", each line of the probe
        // file is logged at error level. Other builds ignore the extra, since any app can pass it
        // through the start screen and the log is read outside the app.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "dump".equals(getIntent().getStringExtra("jallerix_probe"))) {
            File probe = new File(getFilesDir(), "jallerix-probe.jsonl");
            if (probe.isFile()) {
                try {
                    // A missing file logs nothing; a read failure logs the exception text in place
                    // of the lines.
                    for (String line : Files.readAllLines(probe.toPath(), StandardCharsets.UTF_8)) {
                        Log.e("JallerixProbe", line);
                    }
                } catch (IOException exception) {
                    Log.e("JallerixProbe", exception.toString());
                }
            }
        }
        // Skipped until configure or a focus change has built the request, so resuming before
        // setup requests no audio focus.
        if (focusRequest != null) {
            requestAudio();
        }
    }

    public static int[] safeInsets() {
        return insets;
    }

    public static void showPrivacySettings() {
        // With no current activity the call does nothing.
        PythonActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        // Runs on the UI thread because it builds a dialog; the settings path leaves the dialog
        // cancelable and does not start the game again.
        activity.runOnUiThread(() -> PrivacyActivity.showSettings(activity));
    }

    public static void frameReady() {
        mActivity.removeLoadingScreen();
    }

    public static boolean hasAudioFocus() {
        return audioFocus;
    }

    public static float screenDensity() {
        // The display's scale factor, 1.0 at 160 dpi, for converting density-independent sizes to
        // pixels.
        return mActivity.getResources().getDisplayMetrics().density;
    }
}
