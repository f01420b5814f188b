// Stand-in for MMKV (its native library loads only on Android devices): values kept in SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()
    fun decodeString(key: String) = prefs.getString(key, null)
    fun decodeLong(key: String, defaultValue: Long) = prefs.getLong(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)
    fun removeValueForKey(key: String) { prefs.edit().remove(key).commit() }
    fun allKeys() = prefs.all.keys.toTypedArray()

    companion object {
        /** The context given to [initialize]. */
        lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        // Called before initialize, this throws UninitializedPropertyAccessException from the
        // lateinit, where MMKV throws IllegalStateException.
        fun mmkvWithID(mmapID: String) = MMKV(context.getSharedPreferences("mmkv_$mmapID", 0))
    }
}
