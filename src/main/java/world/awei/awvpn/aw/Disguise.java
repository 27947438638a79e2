/*
 * Switches which launcher entry point of the app is enabled, each entry being a named
 * activity-alias component with its own label and icon. The four presets plus the separate calc
 * entry make up the full set. setActiveAlias enables one component and disables all the others
 * through PackageManager. getEnabledAlias reads those component states back to report which
 * non-default entry is on, falling back to the first preset.
 */
package world.awei.awvpn.aw;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

import world.awei.awvpn.R;

// ═══════════════════════════════════════════════════════════════════════════
// Disguise Layer - 启动器图标伪装
// ═══════════════════════════════════════════════════════════════════════════
public abstract class Disguise {

    /** 预设别名列表 */
    public static final Alias[] aliases = {
        new Alias("default",  "world.awei.awvpn.alias.Default", R.string.aw_disguise_default,  R.mipmap.ic_launcher),
        new Alias("clock",    "world.awei.awvpn.alias.Clock",   R.string.aw_disguise_clock,    R.mipmap.ic_launcher_clock),
        new Alias("notes",    "world.awei.awvpn.alias.Notes",   R.string.aw_disguise_notes,    R.mipmap.ic_launcher_notes),
        new Alias("weather",  "world.awei.awvpn.alias.Weather", R.string.aw_disguise_weather,  R.mipmap.ic_launcher_weather),
    };

    /** 计算器伪装别名，不在预设列表中 */
    public static final Alias calcAlias = new Alias(
        "calc", "world.awei.awvpn.alias.Calc", R.string.aw_disguise_calc, R.mipmap.ic_launcher_calc);

    /** 全部别名：预设别名加上 calc */
    public static Alias[] getAllAliases() {
        // Grows the array by one so calc sits in the last slot; a new array is built on every
        // call, so callers cannot alter aliases through it.
        Alias[] result = Arrays.copyOf(aliases, aliases.length + 1);
        result[aliases.length] = calcAlias;
        return result;
    }

    /** 切换伪装图标 */
    public static void setActiveAlias(Context context, String aliasName) {
        PackageManager pm = context.getPackageManager();
        // An unknown or null name resolves to the first preset, so active is never null here.
        Alias active = findAliasByName(aliasName);
        int ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // The chosen component is enabled before any other is disabled, so at least one entry
        // stays enabled between calls. DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting(toComponentName(context, active), ENABLED, PackageManager.DONT_KILL_APP);
        for (Alias alias : getAllAliases()) {
            // Matches by name, so passing the already-active name only re-enables that entry.
            if (!alias.name.equals(active.name)) {
                pm.setComponentEnabledSetting(toComponentName(context, alias), DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /** 根据名称查找别名 */
    public static Alias findAliasByName(String name) {
        for (Alias alias : getAllAliases()) {
            if (alias.name.equals(name)) return alias;
        }
        // Reached for null or unmatched names, because equals(null) is false for every alias.
        return aliases[0]; // 默认返回 default
    }

    /** 别名对应的组件名 */
    public static ComponentName toComponentName(Context context, Alias alias) {
        return new ComponentName(context.getPackageName(), alias.className);
    }

    /** 获取当前激活的别名 */
    public static Alias getEnabledAlias(Context context) {
        PackageManager pm = context.getPackageManager();
        for (Alias alias : getAllAliases()) {
            // The default entry is skipped, so it is only reported when no other alias is in the
            // ENABLED state. A component still in its manifest default state does not count as
            // enabled here.
            if ("default".equals(alias.name)) continue;
            int state = pm.getComponentEnabledSetting(toComponentName(context, alias));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return alias;
            }
        }
        // 默认
        return aliases[0];
    }

    /** 获取所有可切换的预设别名 */
    public static Alias[] getPresetAliases() {
        // Returns the shared static array itself, without calc.
        return aliases;
    }

    // ── 别名数据 ──
    public static final class Alias {
        public final String name;
        public final String className;
        public final int labelRes;
        public final int iconRes;

        public Alias(String name, String className, int labelRes, int iconRes) {
            this.name = name;
            this.className = className;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }
}
