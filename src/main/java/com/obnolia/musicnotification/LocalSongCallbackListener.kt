/*
 * Passes each JSONArray that MusicAsyncQueryHandler reports straight to a uni-app JavaScript
 * callback, unchanged.
 */
package com.obnolia.musicnotification

import com.alibaba.fastjson.JSONArray
import com.obnolia.musicnotification.utils.MusicAsyncQueryHandler
import io.dcloud.feature.uniapp.bridge.UniJSCallback

/**
 * Every result goes to the one callback given at construction.
 */
class LocalSongCallbackListener(private val callback: UniJSCallback): MusicAsyncQueryHandler.OnCallbackListener {
    override fun onCallbackListener(list: JSONArray) {
        this.callback.invoke(list)
    }
}
