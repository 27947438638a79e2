/*
 * Opens the private browser only while the caller-supplied VpnStatus reports a connection.
 * showIntroIfNeeded checks the VPN first, then shows a one-time intro dialog whose state is kept
 * in a preferences flag. The dialog's positive button checks the VPN again before marking the
 * intro as seen and launching. openBrowser picks the Isolated activity on API 28 and above.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import world.awei.awvpn.R;

/**
 * 打开私密浏览器前检查 VPN 连接。
 */
public abstract class PrivateBrowserGuard {

    /** 读取 VPN 状态的抽象 */
    public interface VpnStatus {
        boolean isConnected();
    }

    /** 启动私密浏览器 Activity */
    public static void openBrowser(Context ctx) {
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing browser activity forward
        // instead of stacking a second one.
        Intent i = new Intent(ctx, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
            ? PrivateBrowserActivity.Isolated.class
            : PrivateBrowserActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(i);
    }

    /** 显示首次欢迎引导 */
    public static void showIntroIfNeeded(Context ctx, VpnStatus vpnStatus) {
        // Checked before the dialog, so a disconnected VPN shows only the toast.
        if (!requireVpn(ctx, vpnStatus)) {
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences("aw_private_browser", Context.MODE_PRIVATE);
        // intro_seen is written only after the user accepts while connected; cancelling leaves it
        // false, so the dialog appears again next time.
        if (!sp.getBoolean("intro_seen", false)) {
            new AlertDialog.Builder(ctx)
                .setTitle(R.string.aw_private_browser_title)
                .setMessage(R.string.aw_private_browser_intro)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.aw_private_browser_open, (dialog, which) -> {
                    onIntroAccepted(ctx, vpnStatus, sp, dialog, which);
                })
                .show();
            return;
        }
        openBrowser(ctx);
    }

    public static void onIntroAccepted(Context ctx, VpnStatus vpnStatus, SharedPreferences sp,
                                        DialogInterface dialog, int which) {
        // The VPN may drop while the dialog is open, so it is checked again; on failure the flag
        // stays unset.
        if (!requireVpn(ctx, vpnStatus)) {
            return;
        }
        // apply writes asynchronously, and the browser is launched without waiting for the write.
        sp.edit().putBoolean("intro_seen", true).apply();
        openBrowser(ctx);
    }

    /**
     * Shows a long toast and returns false when disconnected; every caller stops on false.
     */
    public static boolean requireVpn(Context ctx, VpnStatus vpnStatus) {
        if (!vpnStatus.isConnected()) {
            Toast.makeText(ctx, R.string.aw_private_browser_requires_vpn, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
