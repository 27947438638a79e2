/*
 * Shows the app's recent log rows and lets the user copy, share, clear or upload them. refreshLogs
 * reads up to 200 rows from LoggingContentProvider off the UI thread and hands the text to showLog
 * on the UI thread, which caches it in logContent. Copy, share and send all act on that cached
 * text, so they see only what the last refresh loaded. Clearing deletes through the provider and
 * then refreshes. Uploads run on their own thread and report back through showSendResult.
 */
package world.awei.awvpn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppLog;
import unnamed.BaseActivity;
import unnamed.ProxyRouter;

import world.awei.awvpn.log.LoggingContentProvider;

// 日志页：显示、复制、分享、清空与上传日志。
public class LogsActivity extends BaseActivity {
    /**
     * uploadLogs sends its JSON POST here, and reads the reply for an id only when the status is
     * 200.
     */
    private static final String LOG_UPLOAD_URL = "/api/v1/logs";

    public TextView logView;
    public ScrollView logScroll;
    /**
     * Raw text from the last load, never the empty-state string; copy, share and send check it for
     * emptiness.
     */
    public String logContent = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logs_activity_layout);
        if (getActionBarCompat() != null) getActionBarCompat().hide();
        logView = findViewById(R.id.log_text);
        logScroll = findViewById(R.id.log_scroll);
        // 返回
        findViewById(R.id.log_back).setOnClickListener(this::onBackClick);
        // 发送日志
        findViewById(R.id.log_send).setOnClickListener(this::onSendClick);
        // 分享：写入本地文件后通过系统分享
        findViewById(R.id.log_share).setOnClickListener(this::onShareClick);
        // 复制到剪贴板
        findViewById(R.id.log_copy).setOnClickListener(this::onCopyClick);
        // 清空日志
        findViewById(R.id.log_clear).setOnClickListener(this::onClearClick);
        refreshLogs();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onSendClick(View v) {
        sendLogs();
    }

    private void onShareClick(View v) {
        shareLogs();
    }

    public final void onCopyClick(View v) {
        copyLogs();
    }

    public final void onClearClick(View v) {
        clearLogs();
    }

    public final void refreshLogs() {
        // Each call reads the provider on a new thread, which keeps the query off the UI thread.
        new Thread(this::loadLogs).start();
    }

    public final void loadLogs() {
        final String text = readLogs();
        // Views may only be touched on the UI thread, so the result is handed back through
        // runOnUiThread.
        runOnUiThread(() -> showLog(text));
    }

    public final void showLog(String text) {
        logContent = text;
        logView.setText(text.isEmpty() ? getString(R.string.aw_logs_empty) : text);
        // Posting waits until the new text is laid out before scrolling, so fullScroll sees the
        // final height.
        logScroll.post(this::scrollToBottom);
    }

    /** 滚到日志底部 */
    public final void scrollToBottom() {
        logScroll.fullScroll(View.FOCUS_DOWN);
    }

    public final void copyLogs() {
        // With nothing loaded this returns silently, while share and send show a toast instead.
        if (logContent.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("awvpn-log", logContent));
            Toast.makeText(this, R.string.aw_logs_copied, Toast.LENGTH_SHORT).show();
        }
    }

    public final void clearLogs() {
        try {
            // The delete path ends in the current time in milliseconds; any failure is ignored and
            // the list is reloaded either way.
            Uri u = Uri.parse(LoggingContentProvider.BASE_URI + "/delete/" + System.currentTimeMillis());
            getContentResolver().delete(u, null, null);
        } catch (Exception ignored) {}
        refreshLogs();
    }

    public final void shareLogs() {
        if (logContent.isEmpty()) {
            Toast.makeText(this, R.string.aw_logs_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // 写到 app 私有目录，FileProvider 授权分享
            File outFile = new File(getFilesDir(), "log-dump.txt");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile);
            String header = "暗网VPN " + "1.2.94"
                    + "  tunnel_mode=" + ProxyRouter.getEffectiveMode(this)
                    + "  region=" + "" + "\n\n";
            fos.write((header + logContent).getBytes("UTF-8"));
            fos.close();
            // If this authority does not match a FileProvider that covers the files directory,
            // getUriForFile throws and the text fallback runs.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(this, "world.awei.awvpn.UpgradeFileProvider", outFile);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.aw_logs_title));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant the receiving app could not open the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.aw_logs_share)));
        } catch (Exception e) {
            // 兜底：用文本分享
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, logContent);
            startActivity(Intent.createChooser(share, getString(R.string.aw_logs_share)));
        }
    }

    public final String readLogs() {
        StringBuilder sb = new StringBuilder();
        Uri uri = Uri.parse(LoggingContentProvider.BASE_URI + "/all/" + (System.currentTimeMillis() + 1000));
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c == null) return "";
            int msgIdx = c.getColumnIndex("logjson");
            int tsIdx  = c.getColumnIndex("timestamp");
            // If either expected column is missing, the result is empty rather than partial.
            if (msgIdx < 0 || tsIdx < 0) return "";
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
            int lines = 0;
            // This caps the output at 200 rows; moveToNext runs first, so the cursor moves onto a
            // 201st row but does not read it.
            while (c.moveToNext() && lines < 200) {
                lines++;
                long t = c.getLong(tsIdx);
                String msg = c.getString(msgIdx);
                sb.append(sdf.format(new Date(t))).append(' ').append(msg).append('\n');
            }
        } catch (Exception e) {
            // Rows read before the exception are kept and an error line is added; after the
            // reversal it ends up first.
            sb.append("读取日志失败: ").append(e).append('\n');
        } finally {
            if (c != null) c.close();
        }
        // 反转行序
        String[] arr = sb.toString().split("\n");
        StringBuilder rev = new StringBuilder();
        // Reversal puts the last row read at the top: rows A, B, C become C, B, A after trim. An
        // empty builder splits into one empty string and trims back to empty.
        for (int i = arr.length - 1; i >= 0; i--) rev.append(arr[i]).append('\n');
        return rev.toString().trim();
    }

    /**
     * 发送日志末 200 行到服务端。
     */
    public final void sendLogs() {
        if (logContent.isEmpty()) {
            Toast.makeText(this, R.string.aw_logs_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.aw_logs_sending, Toast.LENGTH_SHORT).show();
        // A row's message may span several lines, so this cuts by line and can drop the start of
        // the oldest row.
        final String log = tailLines(logContent, 200);
        AppLog.info("日志发送：开始，字节=" + log.length());
        new Thread(() -> uploadLogs(log), "log-upload").start();
    }

    public final void uploadLogs(String log) {
        // id ends as null on any exception, empty for a non-200 reply or a reply without an id,
        // and the server's id otherwise.
        String id = null;
        try {
            JSONObject body = new JSONObject();
            body.put("platform", "android");
            body.put("version", "1.2.94");
            body.put("mode", ProxyRouter.getEffectiveMode(this));
            body.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            body.put("android", android.os.Build.VERSION.RELEASE);
            body.put("log", log);

            java.net.HttpURLConnection conn =
                    (java.net.HttpURLConnection) new java.net.URL(ApiClient.origin("https://api.example") + LOG_UPLOAD_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(40000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "awvpn-android");
            java.io.OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            id = "";
            if (code == 200) {
                java.io.InputStream is = conn.getInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();
                JSONObject resp = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
                // A 200 reply whose body is not JSON throws here and is reported like a network
                // failure.
                id = resp.optString("id", "");
            }
        } catch (Exception e) {
            AppLog.error("日志发送失败: " + e);
            id = null;
        }
        final String fid = id;
        runOnUiThread(() -> showSendResult(fid));
    }

    public final void showSendResult(final String id) {
        if (id == null) {
            Toast.makeText(this, R.string.aw_logs_send_failed, Toast.LENGTH_LONG).show();
        } else if (id.isEmpty()) {
            Toast.makeText(this, R.string.aw_logs_send_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.aw_logs_sent_fmt, id), Toast.LENGTH_LONG).show();
        }
    }

    /** 取末 N 行 */
    public static String tailLines(String s, int n) {
        String[] lines = s.split("\n");
        // At or below n lines the input is returned unchanged, with no trailing newline added.
        if (lines.length <= n) return s;
        StringBuilder sb = new StringBuilder();
        int start = lines.length - n;
        for (int i = start; i < lines.length; i++) sb.append(lines[i]).append('\n');
        return sb.toString();
    }
}
