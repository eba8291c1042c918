package com.obnolia.musicnotification

import com.obnolia.musicnotification.utils.MusicAsyncQueryHandler
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

/**
 * The uni-app module of the local songs: its JS method hands the device's music to the callback.
 */
class LocalSongModule : UniModule() {
    @UniJSMethod(uiThread = true)
    fun getLocalSongs(callback: UniJSCallback) {
        MusicAsyncQueryHandler(mUniSDKInstance.context.contentResolver, LocalSongCallbackListener(callback)).queryMusic()
    }
}
