/*
 * Shows a list of apps, described as JSON, in a RecyclerView. loadApps requests the list from
 * ApiClient and writes each fetched copy to a cache file. If the request fails, readAppsJson is
 * tried instead; it reads the cache file first and then the bundled asset. Either outcome reaches
 * onAppsLoaded or onAppsError. The loading and fromRemote fields let onHiddenChanged reload when
 * the fragment is shown again after an offline result. Each row opens the installed app, or falls
 * back to the app's download URL.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import world.awei.awvpn.R;

public class AppsFragment extends Fragment {
  /**
   * True only after a network load succeeds; while it is false, showing the fragment again starts
   * a reload.
   */
  public boolean fromRemote;
  /**
   * Set when loadApps starts and cleared by both result handlers, so onHiddenChanged never starts
   * a second load while one is running.
   */
  public boolean loading;
  public TextView offlineBanner;
  public View loadingView;
  public View errorView;
  public TextView errorText;
  public RecyclerView appsList;
  public AppsAdapter adapter;

  /**
   * Each load's subscription is passed to add() here, and onDestroy calls clear() on it.
   */
  public final CompositeDisposable disposables = new CompositeDisposable();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.aw_fragment_apps, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    offlineBanner = view.findViewById(R.id.offline_banner);
    loadingView = view.findViewById(R.id.apps_loading);
    errorView = view.findViewById(R.id.apps_error);
    errorText = view.findViewById(R.id.apps_error_text);
    view.findViewById(R.id.apps_retry).setOnClickListener(this::onRetryClick);
    appsList = view.findViewById(R.id.apps_list);
    appsList.setLayoutManager(new LinearLayoutManager(requireContext()));
    adapter = new AppsAdapter();
    appsList.setAdapter(adapter);

    // The adapter must already be set here, because loadApps reads its item count.
    loadApps();
  }

  public final void onRetryClick(View v) {
    loadApps();
  }

  private void loadApps() {
    // The lambdas below capture the application context rather than the fragment's activity.
    Context context = requireContext().getApplicationContext();
    loading = true;
    // The spinner appears only when no rows are shown yet; on a retry with rows already visible,
    // they stay in place and no spinner is shown.
    if (adapter.getItemCount() == 0) {
      loadingView.setVisibility(View.VISIBLE);
      errorView.setVisibility(View.GONE);
    }
    // A network result is wrapped with fromDefault false. A result from the fallback lambda is
    // wrapped with fromDefault true, which shows the offline banner.
    disposables.add(ApiClient.getInstance(context)
        .getApps()
        .doOnSuccess(json -> {
          // Only a fresh network result is written, so the fallback always reads the last
          // successful fetch.
          cacheApps(context, json);
        })
        .map(json -> new AppsResult(json, false))
        .onErrorResumeNext(e -> {
          // Fall back to the cached or bundled list; if that fails too, report the original error.
          return Single.fromCallable(() -> {
            JSONObject json = readAppsJson(context);
            // Marked true even when the cache file supplied the list, so a cached list also shows
            // the banner and leaves fromRemote false.
            return new AppsResult(json, true);
          }).onErrorResumeNext(Single.error(e));
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onAppsLoaded, this::onAppsError));
  }

  public final void onAppsLoaded(AppsResult result) {
    loading = false;
    fromRemote = !result.fromDefault;
    showApps(result.json, result.fromDefault);
  }

  /**
   * Rows from an earlier load are not cleared, so they remain in the adapter behind the error
   * view.
   */
  public final void onAppsError(Throwable e) {
    loading = false;
    loadingView.setVisibility(View.GONE);
    errorText.setText(R.string.aw_apps_error);
    errorView.setVisibility(View.VISIBLE);
  }

  public final void showApps(JSONObject json, boolean fromDefault) {
    loadingView.setVisibility(View.GONE);
    offlineBanner.setVisibility(fromDefault ? View.VISIBLE : View.GONE);
    List<JSONObject> apps = new ArrayList<>();
    // A missing or non-array "apps" key yields an empty list, and entries that are not objects are
    // skipped; for example [{"name":"A"}, 5] produces one row.
    JSONArray array = json.optJSONArray("apps");
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject app = array.optJSONObject(i);
      if (app != null) {
        apps.add(app);
      }
    }
    adapter.setItems(apps);
    appsList.scheduleLayoutAnimation();
    // An empty list reuses the error view with the empty-list message instead of the error
    // message.
    if (apps.isEmpty()) {
      errorText.setText(R.string.aw_apps_empty);
      errorView.setVisibility(View.VISIBLE);
    } else {
      errorView.setVisibility(View.GONE);
    }
  }

  /**
   * Errors while reading or parsing the cache are swallowed. Errors from the bundled asset
   * propagate to the caller, where they trigger the original network error.
   */
  public static JSONObject readAppsJson(Context context) throws IOException, JSONException {
    File cacheFile = new File(context.getFilesDir(), "aw_apps_cache.json");
    if (cacheFile.exists()) {
      try (InputStream in = new FileInputStream(cacheFile)) {
        return new JSONObject(readStream(in));
      } catch (Exception ignored) {
        // An unreadable cache falls back to the bundled list.
      }
    }

    try (InputStream in = context.getAssets().open("apps_default.json")) {
      return new JSONObject(readStream(in));
    }
  }

  /**
   * Overwrites the whole cache file with the JSON text encoded as UTF-8.
   */
  public static void cacheApps(Context context, JSONObject json) {
    try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "aw_apps_cache.json"))) {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      // Caching is best-effort.
    }
  }

  /**
   * Reads until end of stream and decodes the bytes as UTF-8. It does not close the stream; the
   * callers' try-with-resources blocks do that.
   */
  public static String readStream(InputStream in) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int len; (len = in.read(buf)) != -1; ) {
      baos.write(buf, 0, len);
    }
    return new String(baos.toByteArray(), StandardCharsets.UTF_8);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Reloads only when the list on screen did not come from the network and no load is running.
    if (!hidden && !fromRemote && !loading) {
      loadApps();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adapter != null) {
      // Rebinding recomputes each row's launch intent, so the Open/Get labels follow apps
      // installed or removed while the fragment was paused.
      adapter.refresh();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    disposables.clear();
  }

  public static final class AppsResult {
    public final JSONObject json;
    public final boolean fromDefault;

    public AppsResult(JSONObject json, boolean fromDefault) {
      this.json = json;
      this.fromDefault = fromDefault;
    }
  }

  public final class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> {
    public final List<JSONObject> items = new ArrayList<>();

    /**
     * Copies the given items into the adapter's own list, so the caller can keep or change its
     * list afterwards.
     */
    public void setItems(List<JSONObject> items) {
      this.items.clear();
      this.items.addAll(items);
      refresh();
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.aw_item_app, parent, false);
      UiUtils.styleItemView(view);
      return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
      holder.bind(items.get(position));
    }

    public void refresh() {
      // RecyclerView rejects notifyDataSetChanged while it is computing a layout, so the notify is
      // posted to run after that pass.
      if (appsList != null && appsList.isComputingLayout()) {
        appsList.post(this::notifyDataSetChanged);
      } else {
        notifyDataSetChanged();
      }
    }
  }

  public final class AppViewHolder extends RecyclerView.ViewHolder {
    public final TextView letterView;
    public final ImageView iconView;
    public final TextView nameView;
    public final TextView featuredView;
    public final TextView descView;
    public final TextView actionView;

    public AppViewHolder(View itemView) {
      super(itemView);
      letterView = itemView.findViewById(R.id.app_letter);
      iconView = itemView.findViewById(R.id.app_icon);
      nameView = itemView.findViewById(R.id.app_name);
      featuredView = itemView.findViewById(R.id.app_featured);
      descView = itemView.findViewById(R.id.app_desc);
      actionView = itemView.findViewById(R.id.app_action);
    }

    public void bind(JSONObject app) {
      Context context = itemView.getContext();
      String name = app.optString("name");
      nameView.setText(name);
      descView.setText(app.optString("description"));
      // optBoolean returns false when the key is absent, so the featured tag stays hidden.
      featuredView.setVisibility(app.optBoolean("featured") ? View.VISIBLE : View.GONE);
      letterView.setText(UiUtils.avatarInitial(name));
      letterView.setBackground(UiUtils.letterBackground(context, name));
      String iconUrl = app.optString("icon_url");
      // optString returns "" for a missing key, so this check also covers an absent icon_url.
      if (TextUtils.isEmpty(iconUrl)) {
        // Clearing the icon stops a recycled view from keeping the previous row's icon.
        ImageLoader.clear(iconView);
      } else {
        // The 14 dp value is converted to pixels for the device's screen density.
        ImageLoader.loadRounded(iconView, iconUrl, UiUtils.dpToPx(context, 14.0F));
      }

      String packageName = app.optString("package_name");
      Intent launchIntent = getLaunchIntent(context, packageName);
      // Shows Open when a launch intent exists and Get otherwise; the Get state also sets the view
      // as selected.
      actionView.setText(launchIntent != null ? R.string.aw_app_open : R.string.aw_app_get);
      actionView.setSelected(launchIntent == null);
      View.OnClickListener clickListener = v -> {
        // The launch intent is looked up again at click time, because the package may have been
        // installed or removed since bind.
        Intent launch = getLaunchIntent(context, packageName);
        if (launch != null) {
          try {
            // If starting the activity throws, control falls through to the download link below.
            startActivity(launch);
            return;
          } catch (Exception ignored) {
            // Fall back to the download link.
          }
        }
        UiUtils.openUrl(context, app.optString("download_url"));
      };
      itemView.setOnClickListener(clickListener);
      actionView.setOnClickListener(clickListener);
    }
  }

  public static Intent getLaunchIntent(Context context, String packageName) {
    // An empty or missing package_name gives null, so that row always shows Get.
    if (TextUtils.isEmpty(packageName)) {
      return null;
    }
    PackageManager packageManager = context.getPackageManager();
    // Returns null when the package is not installed or has no launcher activity.
    return packageManager.getLaunchIntentForPackage(packageName);
  }
}
