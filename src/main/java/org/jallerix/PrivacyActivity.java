/*
 * Acts as the start screen: if a privacy decision was already stored for the current policy
 * version, it forwards its intent extras to JallerixActivity and finishes, otherwise it shows a
 * dialog that cannot be dismissed until the user agrees or refuses. The same dialog, opened from
 * the running game through showSettings, shows the saved choice and can be cancelled. A choice is
 * committed synchronously together with the policy version; if saving fails, the dialog stays
 * open. The policy viewer reads a bundled HTML asset, keeps only its article element and renders
 * it in a scrolling dialog, with a button that opens the online copy in a browser.
 */
package org.jallerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Start screen that asks for a privacy decision until one is saved for POLICY_VERSION, then hands
 * over to JallerixActivity.
 */
public final class PrivacyActivity extends Activity {
    private static final String PREFS = "jallerix_privacy";
    private static final String AGREED = "agreed";
    private static final String VERSION = "policy_version";
    /**
     * Stored with each choice; raising this value makes every earlier stored choice mismatch, so
     * everyone is asked again on next launch.
     */
    private static final int POLICY_VERSION = 1;
    private static final String POLICY_URL = "https://privacy.example/jallerix-privacy/";

    /**
     * Both activities share one private preferences file, whichever is passed as the context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A never-saved version reads as the default 0, which differs from 1, so the dialog
            // appears; a value stored under another type throws ClassCastException and is treated
            // the same way.
            if (prefs(this).getInt(VERSION, 0) == POLICY_VERSION) {
                startGame();
                return;
            }
        } catch (ClassCastException ignored) {
        }
        showDecision(this, true);
    }

    private void startGame() {
        Intent intent = new Intent(this, JallerixActivity.class);
        Intent original = getIntent();
        // Extras are forwarded so that launch options, such as the probe extra read in
        // JallerixActivity.onResume, reach the game.
        if (original != null && original.getExtras() != null) {
            intent.putExtras(original.getExtras());
        }
        startActivity(intent);
        // Finishing removes the start screen from the back stack, so going back does not return to
        // it.
        finish();
    }

    public static void showSettings(Activity activity) {
        showDecision(activity, false);
    }

    private static void showDecision(Activity activity, boolean firstRun) {
        String message = "欢迎游玩《画地为刃》。基础游戏将进度、设置和隐私选择保存在设备本地。请先阅读隐私政策，了解数据的用途、保存方式和联系方式。您可以不同意并继续使用基础游戏，也可以在开屏的“隐私政策”中更改选择。";
        if (!firstRun) {
            boolean agreed;
            try {
                // Read only to show the current choice; an unreadable value is shown as refusal.
                agreed = prefs(activity).getBoolean(AGREED, false);
            } catch (ClassCastException exception) {
                agreed = false;
            }
            message += "\n\n当前选择：" + (agreed ? "同意。" : "不同意。");
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(firstRun ? "隐私提示" : "隐私设置")
                .setMessage(message)
                .setPositiveButton("同意并继续", null)
                .setNegativeButton("不同意，继续游戏", null)
                .setNeutralButton("查看隐私政策", null)
                .create();
        // On first run neither back nor an outside touch dismisses the dialog, so the user must
        // pick one of the two buttons to go on.
        dialog.setCancelable(!firstRun);
        dialog.setCanceledOnTouchOutside(!firstRun);
        // Buttons get their own listeners so that a click does not dismiss the dialog by itself.
        dialog.setOnShowListener(shownDialog -> {
            Button policy = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            policy.setOnClickListener(view -> showPolicy(activity));
            Button agree = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            agree.setOnClickListener(view -> choose(activity, dialog, firstRun, true));
            Button refuse = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            refuse.setOnClickListener(view -> choose(activity, dialog, firstRun, false));
        });
        dialog.show();
    }

    /**
     * startAfter is the firstRun flag, so only the start-screen dialog goes on to launch the game.
     */
    private static void choose(Activity activity, AlertDialog dialog, boolean startAfter, boolean agreed) {
        // commit writes synchronously and reports success, which lets a failed save keep the
        // dialog open for a retry.
        boolean saved = prefs(activity).edit()
                .putInt(VERSION, POLICY_VERSION)
                .putBoolean(AGREED, agreed)
                .commit();
        if (!saved) {
            Toast.makeText(activity, "未能保存隐私选择，请重试。", Toast.LENGTH_LONG).show();
            return;
        }
        dialog.dismiss();
        // Only the first-run path passes true, and there the activity is a PrivacyActivity. From
        // settings it is a JallerixActivity, so this cast must stay guarded.
        if (startAfter) {
            ((PrivacyActivity) activity).startGame();
        }
    }

    private static void showPolicy(Activity activity) {
        StringBuilder page = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("jallerix-privacy.html"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line).append('\n');
            }
        } catch (IOException exception) {
            Toast.makeText(activity, "无法读取本机隐私政策。", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the contents of the <article> element are shown.
        int articleStart = page.indexOf("<article");
        // Content starts after the first '>' following "<article". For "<article
        // class=\"x\">Hi</article>", articleStart is 0, start is 18 and end is 21, so
        // substring(19, 21) yields "Hi".
        int start = articleStart < 0 ? -1 : page.indexOf(">", articleStart);
        int end = start < 0 ? -1 : page.indexOf("</article>", start);
        // A page with no article element, or one that is not closed, gets an error toast and no
        // dialog.
        if (start < 0 || end < 0) {
            Toast.makeText(activity, "隐私政策内容无效。", Toast.LENGTH_LONG).show();
            return;
        }

        TextView body = new TextView(activity);
        // 20 density-independent pixels converted to pixels, halved for the vertical padding; at
        // density 2.0 that gives 40 and 20.
        int horizontal = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        int vertical = horizontal / 2;
        body.setPadding(horizontal, vertical, horizontal, vertical);
        body.setTextSize(16);
        body.setText(Html.fromHtml(page.substring(start + 1, end), Html.FROM_HTML_MODE_COMPACT));
        body.setTextIsSelectable(true);
        // Makes links in the rendered HTML respond to taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        new AlertDialog.Builder(activity)
                .setTitle("《画地为刃》隐私政策")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .setNeutralButton("在线查看", (dialog, which) -> {
                    // With no app able to handle a view intent for the address, startActivity
                    // throws and a toast is shown instead.
                    try {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse(POLICY_URL)));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(activity, "没有可用的浏览器。", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
}
