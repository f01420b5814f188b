package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import java.io.File

object SettingsManager {
    /** Copies the engine's geo files from the assets into filesDir unless the same size is already there. */
    fun initAssets(context: Context, assets: AssetManager) {
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val bytes = assets.open(name).use { it.readBytes() }
            val f = File(context.filesDir, name)
            if (f.length() != bytes.size.toLong()) f.writeBytes(bytes)
        }
    }
}
