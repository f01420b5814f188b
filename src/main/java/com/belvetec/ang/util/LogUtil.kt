package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun w(tag: String, msg: String) = Log.w(tag, msg)
}
