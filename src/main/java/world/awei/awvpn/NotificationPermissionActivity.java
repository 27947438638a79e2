/*
 * Shows an explanation screen before asking for the notification permission. onCreate builds the
 * title and a styled message from several parts: an intro, bullet points separated by blank lines,
 * and a closing line about turning notifications off. The continue button is the only action wired
 * here. It requests POST_NOTIFICATIONS when the platform needs it and the permission is not yet
 * granted, then closes the screen.
 */
package world.awei.awvpn;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import unnamed.BaseActivity;
import unnamed.UpdateChecker;

// 通知权限说明页：在请求系统通知权限前，先向用户说明通知的用途，并提示可随时关闭。
public class NotificationPermissionActivity extends BaseActivity {

    /**
     * Bound to the continue button in onCreate. Below API 33, or when the permission is already
     * granted, the condition is false and the method only finishes. Otherwise it starts the system
     * request and finishes right after, without waiting for the user's answer.
     */
    private void requestNotificationPermission(View v) {
        // Android 13+ 才需要 POST_NOTIFICATIONS 运行时权限。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 121232);
        }
        // 无论是否授权，都关闭本页。
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_permission_layout);
        // Touches outside the window do not close the screen; the continue button is the exit this
        // class provides.
        setFinishOnTouchOutside(false);

        // 标题中代入应用名。
        String title = String.format(getString(R.string.notifications_permission_rationale_title)
                ,getString(R.string.app_name));
        ((TextView) findViewById(R.id.alertTitle)).setText(title);

        // 消息文本拼起来：intro + BulletSpan 的几条要点 + 关闭说明。
        String notificationRationaleIntro = String.format(getString(R.string.notifications_permission_rationale_intro)
                ,getString(R.string.app_name));
        final SpannableString vpnStateBp;
        final SpannableString conProblemsBp;
        final SpannableString crashReportsBp;

        SpannableStringBuilder messageString = new SpannableStringBuilder();
        messageString.append(notificationRationaleIntro);
        messageString.append("\n\n");
        vpnStateBp = new SpannableString(getString(R.string.notifications_permission_rationale_vpn_state_bp));
        // BulletSpan(15) puts a 15-pixel gap between the bullet and the text.
        // SPAN_EXCLUSIVE_EXCLUSIVE over the whole string keeps the span from spreading onto the
        // separators appended after it.
        vpnStateBp.setSpan(new BulletSpan(15), 0, vpnStateBp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageString.append(vpnStateBp);

        messageString.append("\n\n");
        conProblemsBp = new SpannableString(getString(R.string.notifications_permission_rationale_connection_problems_bp));
        conProblemsBp.setSpan(new BulletSpan(15), 0, conProblemsBp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageString.append(conProblemsBp);

        messageString.append("\n\n");
        crashReportsBp = new SpannableString(getString(R.string.notifications_permission_rationale_crash_reports_bp));
        crashReportsBp.setSpan(new BulletSpan(15), 0, crashReportsBp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageString.append(crashReportsBp);

        messageString.append("\n\n");
        try {
            // 不可达，仅使下方 catch 子句合法
            if (false) {
                throw (ClassNotFoundException) null;
            }
            final String appirater = UpdateChecker.TAG;
            final SpannableString upgradeAvailable = new SpannableString(getString(R.string.notifications_permission_rationale_upgrade_available_bp));
            upgradeAvailable.setSpan(new BulletSpan(15), 0, upgradeAvailable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageString.append(upgradeAvailable);
            messageString.append("\n\n");
        } catch (ClassNotFoundException ignored) {
        }
        // The closing sentence is always appended last. It follows either the crash-reports bullet
        // or the upgrade bullet, and each of those ends with a blank line.
        messageString.append(getString(R.string.notifications_permission_rationale_disable_any_time));

        ((TextView) findViewById(R.id.messageTextView)).setText(messageString);


        findViewById(R.id.continue_btn).setOnClickListener(this::requestNotificationPermission);
    }
}
