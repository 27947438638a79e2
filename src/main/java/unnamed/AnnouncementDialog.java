/*
 * Shows one announcement from a JSON object in an AlertDialog, with an optional date, text, image
 * or video, and manages playback of the video. A static weak reference to the last dialog lets
 * callers check or dismiss it without keeping it alive, and it blocks a second dialog while one is
 * showing. setupVideoView wires listeners that share a one-slot MediaPlayer array and a mute flag,
 * so the player and mute state set in one callback are visible to the others. A separate pending
 * flag is set by markPending and read once by consumePending.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import world.awei.awvpn.R;

public abstract class AnnouncementDialog  {
    public static WeakReference<Dialog> dialogRef = new WeakReference<>(null);
    public static boolean pending = false;

    public static void showAnnouncement(Context context, JSONObject announcement, JSONArray announcements) {
        // A null announcement or an already visible dialog makes this call do nothing.
        if (null == announcement) return;
        if (isDialogShowing()) return;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.aw_dialog_announcement, null);
        TextView dateView = view.findViewById(R.id.ann_date);
        TextView contentView = view.findViewById(R.id.ann_content);
        String date = UiUtils.formatDate(announcement.optString("created_at"));
        dateView.setText(date);
        // The date row is hidden when the formatted date is empty, and the content row likewise.
        dateView.setVisibility(date.isEmpty() ? View.GONE : View.VISIBLE);
        String content = announcement.optString("content").trim();
        contentView.setText(content);
        contentView.setVisibility(content.isEmpty() ? View.GONE : View.VISIBLE);
        String url = ApiClient.getInstance(context).resolveUrl(announcement.optString("media_url"));
        String type = announcement.optString("media_type");
        VideoView video = null;
        // Media appears only when the URL is non-empty and the type is exactly "image" or "video";
        // any other type shows no media.
        if (!TextUtils.isEmpty(url) && "image".equals(type)) {
                ImageView imgView = view.findViewById(R.id.ann_image);
                ImageLoader.loadRounded(imgView, url, UiUtils.dpToPx(context, 12.0F));
        } else if (!TextUtils.isEmpty(url) && "video".equals(type)) {
                video = setupVideoView(view, url, announcement.optBoolean("autoplay"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(announcement.optString("title"))
                .setView(view)
                .setPositiveButton(R.string.aw_ann_ok, null);
        // Copy taken for the dismiss lambda, since video is reassigned and so is not effectively
        // final.
        VideoView thisVideo = video;
        // The button for all announcements appears only when more than one announcement was passed
        // in.
        if (null != announcements && announcements.length() > 1) {
            builder.setNeutralButton(R.string.aw_ann_all, (d, w) -> {
                UiUtils.showAnnouncements(context, announcements);
            });
        }
        Dialog dialog = builder.create();
        // Dismissing stops any video playback; thisVideo is null when no video was set up.
        dialog.setOnDismissListener(d -> onDismissVideo(thisVideo, d));
        // Stored only after the dialog is built, so isDialogShowing and dismissDialog always act
        // on the newest dialog.
        dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }

    public static boolean isDialogShowing() {
        Dialog currentDialog = dialogRef.get();
        return currentDialog != null && currentDialog.isShowing();
    }

    public static void markPending() {
        pending = true;
    }

    /**
     * Returns the flag and clears it, so only the first call after markPending sees true.
     */
    public static boolean consumePending() {
        boolean value = pending;
        pending = false;
        return value;
    }

    public static void dismissDialog() {
        Dialog currentDialog = dialogRef.get();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    public static VideoView setupVideoView(View container, String url, boolean autoplay) {
        View videoBox = container.findViewById(R.id.ann_video_box);
        VideoView video = container.findViewById(R.id.ann_video);
        View loading = container.findViewById(R.id.ann_video_loading);
        View playButton = container.findViewById(R.id.ann_video_play);
        TextView muteButton = container.findViewById(R.id.ann_video_sound);
        View error = container.findViewById(R.id.ann_video_error);
        videoBox.setVisibility(View.VISIBLE);
        // One-element arrays let the lambdas share and change the player and mute state after this
        // method returns.
        final MediaPlayer[] player = new MediaPlayer[1];
        // Mute starts on exactly when autoplay is on, so an autoplaying video starts silent until
        // the sound button is pressed.
        final boolean[] muted = new boolean[]{autoplay};
        Runnable syncMuteUi = () -> {
            updateMuteState(player, muted, muteButton);
        };
        video.setOnPreparedListener(mp -> onVideoPrepared(player, loading, autoplay, syncMuteUi, muteButton, video, playButton, mp));
        video.setOnCompletionListener(mp -> onVideoCompletion(playButton, mp));
        video.setOnErrorListener((mp, what, extra) -> onVideoError(loading, playButton, muteButton, error, mp, what, extra));
        playButton.setOnClickListener(v -> onPlayClicked(playButton, muteButton, video, v));
        muteButton.setOnClickListener(v -> onSoundClicked(muted, syncMuteUi, v));
        video.setOnTouchListener((v, event) -> onVideoTouched(player, video, playButton, v, event));
        // Setting the URI starts loading; the loading view stays visible until the prepared or
        // error callback hides it.
        video.setVideoURI(Uri.parse(url));
        return video;
    }

    public static void onVideoPrepared(MediaPlayer[] player, View loading, boolean autoplay, Runnable syncMuteUi,
                                TextView muteButton, VideoView video, View playButton, MediaPlayer mp) {
        applyPrepared(player, loading, autoplay, syncMuteUi, muteButton, video, playButton, mp);
    }

    public static void applyPrepared(MediaPlayer[] player, View loading, boolean autoplay, Runnable syncMuteUi,
                              TextView muteButton, VideoView video, View playButton, MediaPlayer mp) {
        // Until this slot is set, the mute and touch handlers skip any player calls.
        player[0] = mp;
        loading.setVisibility(View.GONE);
        // Autoplay videos loop; others play once, and on completion the play button reappears.
        mp.setLooping(autoplay);
        // Applies the mute state chosen at setup now that a player exists to receive the volume.
        syncMuteUi.run();
        if (autoplay) {
            muteButton.setVisibility(View.VISIBLE);
            video.start();
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public static void onVideoCompletion(View playButton, MediaPlayer mp) {
        playButton.setVisibility(View.VISIBLE);
    }

    public static boolean onVideoError(View loading, View playButton, TextView muteButton, View error,
                                MediaPlayer mp, int what, int extra) {
        loading.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        muteButton.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so VideoView does not run its own error
        // handling.
        return true;
    }

    public static void onPlayClicked(View playButton, TextView muteButton, VideoView video, View v) {
        playButton.setVisibility(View.GONE);
        muteButton.setVisibility(View.VISIBLE);
        video.start();
    }

    public static void onSoundClicked(boolean[] muted, Runnable syncMuteUi, View v) {
        muted[0] = !muted[0];
        syncMuteUi.run();
    }

    public static void updateMuteState(MediaPlayer[] player, boolean[] muted, TextView muteButton) {
        // The volume is set only once a player exists, and an IllegalStateException from the
        // player is ignored; the button label updates either way.
        if (null != player[0]) {
            try {
                float volume = muted[0] ? 0f : 1f;
                player[0].setVolume(volume, volume);
            } catch (IllegalStateException ignored) {
            }
        }
        // The label names the action the next press will perform: unmute while muted, mute
        // otherwise.
        muteButton.setText(muted[0] ? R.string.aw_video_unmute : R.string.aw_video_mute);
    }

    public static boolean onVideoTouched(MediaPlayer[] player, VideoView video, View playButton, View v, MotionEvent event) {
        // Only finger-up events toggle playback, and only after preparation; every event is
        // consumed by returning true.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        if (null == player[0]) return true;
        if (video.isPlaying()) {
            video.pause();
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
            video.start();
        }
        return true;
    }

    /**
     * Opens the full announcement list, the same as the dialog's extra button does.
     */
    public static void onAllClicked(Context context, JSONArray announcements, DialogInterface d, int w) {
        UiUtils.showAnnouncements(context, announcements);
    }

    public static void onDismissVideo(VideoView video, DialogInterface d) {
        if (null != video) video.stopPlayback();
    }
}
