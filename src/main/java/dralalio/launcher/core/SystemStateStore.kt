/*
 * Tells whether the device locale, the app's version code or the SDK level has changed since the
 * last save. It builds a string from these once, when the store is made, and compares it with the
 * one kept in prefs. The companion keeps the time of the last database update.
 */
package dralalio.launcher.core

import android.os.Build
import androidx.core.content.edit
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LauncherUtil
import java.util.Locale

class SystemStateStore(private val appContext: DialogHost) {
    // ロケール、バージョン、SDKレベルを連結したシステムのステート
    private val systemState = buildSystemState()

    private fun buildSystemState(): String {
        val languageTag = if (FeatureFlags.hasLocaleList) {
            appContext.context.resources.configuration.locales.toLanguageTags()
        } else {
            Locale.getDefault().toString()
        }
        // Example: locale tags "en-US", version code 42 and SDK 33 give "en-US-42-33-1". With
        // several locales the tags are joined by commas.
        return languageTag + "-" + LauncherUtil.getPackageVersionCode(appContext.context.packageManager, appContext.context.packageName) + "-" + Build.VERSION.SDK_INT + "-1"
    }

    // 保存済みのステートと異なる場合にtrueを返却する
    fun hasStateChanged(): Boolean {
        // This is null when nothing has been saved yet, so the first run always counts as changed.
        val systemState = appContext.prefs.getString(KEY_SYSTEM_STATE, null)
        return this.systemState != systemState
    }

    fun saveSystemState() {
        // Skips the prefs write when the state is unchanged.
        if (!hasStateChanged()) return
        appContext.prefs.edit {
            putString(KEY_SYSTEM_STATE, systemState)
        }
    }

    companion object {
        private const val KEY_LAST_UPDATED_DB_TIME = "dralalio.launcher.key.LAST_UPDATED_DB_TIME"

        private const val KEY_SYSTEM_STATE = "dralalio.launcher.key.SYSTEM_STATE"

        /**
         * @return 最終更新日時
         */
        fun saveUpdateTime(appContext: DialogHost): Long {
            val time = System.currentTimeMillis()
            appContext.prefs.edit {
                putLong(KEY_LAST_UPDATED_DB_TIME, time)
            }
            return time
        }


        fun getLastUpdateTime(appContext: DialogHost): Long {
            val s = appContext.prefs.getLong(KEY_LAST_UPDATED_DB_TIME, 0L)
            // A value of 0 is taken to mean the key is missing. The first call stores the current
            // time, so later calls return that same value.
            return if (s == 0L) {
                // キーが存在しない場合は現在時刻を保存して返す
                saveUpdateTime(appContext)
            } else {
                s
            }
        }
    }
}
