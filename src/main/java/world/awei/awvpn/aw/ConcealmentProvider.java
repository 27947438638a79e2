/*
 * Holds the concealment session for the app's own processes behind ContentProvider.call, refusing
 * any caller with another uid. Callers join with start and leave with stop; each is keyed by a
 * token and tracked by pid. When none remain, an idle check 400 ms later locks AppLock and
 * broadcasts END_PRIVATE_BROWSER with a new generation and this instance's owner token. enable,
 * disable and unlock switch the launcher alias between calc and the saved previous one, persisting
 * the enabled flag in SharedPreferences while the unlocked bit lives only in memory. Every call
 * returns the same status Bundle.
 */
package world.awei.awvpn.aw;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import unnamed.AppLock;
import unnamed.ThemeSwitcher;

public final class ConcealmentProvider extends ContentProvider {
    /**
     * Maps a caller-chosen token to the pid that registered it; a repeated start with the same
     * token overwrites the pid.
     */
    public final Map<String, Integer> clients = new HashMap<>();
    /**
     * Random for each provider instance, so receivers can tell this instance's broadcasts from
     * those of another.
     */
    public final String ownerToken = UUID.randomUUID().toString();
    /**
     * Held only in memory, so a new provider instance starts locked; it also resets whenever all
     * clients are gone.
     */
    public boolean unlocked;
    /**
     * Starts true so an idle check before any start does nothing.
     */
    public boolean stopped = true;
    public long generation;
    /**
     * Uses the main looper, so stopIfIdle runs on the main thread and must take the same lock as
     * call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable idleCheck = this::stopIfIdle;

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // No data is served through queries; all interaction goes through call.
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    public final void stopIfIdle() {
        synchronized(this) {
            // A start arriving during the 400 ms delay adds a client, so this check returns
            // without locking.
            if(!clients.isEmpty() || stopped) return;
            stopped = true;
            if(AppLock.isEnabled(getContext())) AppLock.lockNow();
            // Raised once per stop broadcast and reported by call as browser_generation.
            generation++;
            Context context = getContext();
            context.sendBroadcast(new Intent("world.awei.awvpn.aw.END_PRIVATE_BROWSER")
                .setPackage(context.getPackageName())
                .putExtra("generation", generation)
                .putExtra("owner", ownerToken));
        }
    }

    @Override public synchronized Bundle call(String method, String arg, Bundle extras) {
        // Any caller with a different uid gets a SecurityException before any state changes.
        if(Binder.getCallingUid() != Process.myUid()) throw new SecurityException();
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences("aw_concealment", Context.MODE_PRIVATE);
        boolean success;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
            Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, in which case stale entries are kept this time.
        if(processes != null) {
            // drop clients whose process is gone
            Set<Integer> alive = new HashSet<>();
            for(ActivityManager.RunningAppProcessInfo process : processes) alive.add(process.pid);
            // Removing dead pids drops clients whose process ended without calling stop; if none
            // remain, the session relocks.
            clients.values().retainAll(alive);
            if(clients.isEmpty()) unlocked = false;
        }
        switch(method) {
            case "start":
                handler.removeCallbacks(idleCheck);
                stopped = false;
                // Cancelling the pending idle check and clearing stopped lets a quick restart keep
                // the same generation without any broadcast.
                clients.put(arg, Binder.getCallingPid());
                success = true;
                break;
            case "stop":
                clients.remove(arg);
                // Only an empty map schedules the check, and removing an unknown token counts too
                // if the map ends up empty.
                if(clients.isEmpty()) {
                    unlocked = false;
                    handler.removeCallbacks(idleCheck);
                    handler.postDelayed(idleCheck, 400);
                }
                success = true;
                break;
            case "enable":
                // Enabling is refused unless AppLock is enabled, since unlocking depends on its
                // PIN.
                if(!AppLock.isEnabled(context)) {
                    success = false;
                    break;
                }
                // The current alias is saved as previous, and the commit must succeed before
                // switching so that disable can restore it.
                if(!prefs.getBoolean("enabled", false)) {
                    String current = Disguise.getEnabledAlias(context).name;
                    if(!prefs.edit()
                        .putString("previous", current)
                        .putBoolean("enabled", true).commit()) {
                        success = false;
                        break;
                    }
                    try {
                        Disguise.setActiveAlias(context, "calc");
                        success = true;
                    } catch(RuntimeException e) {
                        // On failure the flag is rolled back and the saved alias reactivated;
                        // previous stays stored until the next enable overwrites it.
                        prefs.edit().putBoolean("enabled", false).commit();
                        Disguise.setActiveAlias(context, current);
                        success = false;
                    }
                    // Enabling always relocks the session, whether it is fresh or repeated.
                    unlocked = false;
                } else {
                    success = true;
                    unlocked = false;
                }
                break;
            case "disable":
                if(!prefs.getBoolean("enabled", false)) {
                    success = true;
                    break;
                }
                // Turning disguise off requires a successful unlock in this session.
                if(!unlocked) {
                    success = false;
                    break;
                }
                // Falls back to "default" when no previous alias was saved.
                String previous = prefs.getString("previous",
                    "default");
                try {
                    Disguise.setActiveAlias(context, previous);
                    success = prefs.edit().putBoolean("enabled", false).commit();
                    // If the flag cannot be persisted, the alias goes back to calc so the stored
                    // flag and the launcher alias agree.
                    if(!success) Disguise.setActiveAlias(context, "calc");
                } catch(RuntimeException e) {
                    Disguise.setActiveAlias(context, "calc");
                    success = false;
                }
                break;
            case "unlock":
                // The argument must be exactly six digits before AppLock checks it, so null or
                // "12345" fails without a check.
                success = arg != null && arg.matches("[0-9]{6}")
                    && AppLock.verifyPin(context, arg);
                if(success) {
                    unlocked = true;
                    AppLock.markUnlocked();
                }
                break;
            case "status":
                success = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown concealment operation");
        }
        Bundle result = new Bundle();
        boolean enabled = prefs.getBoolean("enabled", false);
        result.putBoolean("enabled", enabled);
        // locked is true only while disguise is enabled and no unlock has happened; with disguise
        // off it is always false.
        result.putBoolean("locked", enabled && !unlocked);
        result.putBoolean("success", success);
        result.putLong("browser_generation", generation);
        result.putString("browser_owner", ownerToken);
        result.putBoolean("app_lock_required", AppLock.isRequired(context));
        result.putBoolean("browser_dark", ThemeSwitcher.isDarkMode(context));
        return result;
    }
}
