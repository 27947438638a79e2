/*
 * Loads a picture from a URL into an ImageView off the main thread and shows it with rounded
 * corners. The view's tag holds its pending load, so a result for a view bound again meanwhile is
 * dropped; clear cancels the load and empties the view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ImageLoader {
  private static final ExecutorService executor = Executors.newFixedThreadPool(2);
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void loadRounded(ImageView view, String url, int radiusPx) {
    clear(view);
    Load load = new Load(view, url, radiusPx);
    view.setTag(load);
    load.future = executor.submit(load);
  }

  public static void clear(ImageView view) {
    Object tag = view.getTag();
    if (tag instanceof Load) {
      ((Load) tag).future.cancel(true);
    }
    view.setTag(null);
    view.setImageDrawable(null);
  }

  private static final class Load implements Runnable {
    final ImageView view;
    final String url;
    final int radiusPx;
    volatile Future<?> future;

    Load(ImageView view, String url, int radiusPx) {
      this.view = view;
      this.url = url;
      this.radiusPx = radiusPx;
    }

    @Override
    public void run() {
      Bitmap bitmap = null;
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try (InputStream in = conn.getInputStream()) {
          bitmap = BitmapFactory.decodeStream(in);
        } finally {
          conn.disconnect();
        }
      } catch (Exception ignored) {
        // The view stays empty.
      }
      if (bitmap == null) {
        return;
      }
      final Bitmap result = bitmap;
      mainHandler.post(() -> {
        // A view re-bound or cleared since this load started no longer carries it.
        if (view.getTag() != this) {
          return;
        }
        view.setTag(null);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), result);
        drawable.setCornerRadius(radiusPx);
        view.setImageDrawable(drawable);
      });
    }
  }
}
