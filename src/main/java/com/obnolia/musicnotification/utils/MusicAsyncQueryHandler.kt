/*
 * Runs a MediaStore audio query on AsyncQueryHandler's worker thread, keeping only rows flagged as
 * music. queryMusic starts the query, and onQueryComplete turns each row into a JSON object and
 * passes the array to the listener.
 */
package com.obnolia.musicnotification.utils

import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.database.Cursor
import android.provider.MediaStore
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * Queries the device's music in the background and hands the songs, as a list of JSON objects, to
 * its listener.
 */
class MusicAsyncQueryHandler(resolver: ContentResolver, private val listener: OnCallbackListener) :
    AsyncQueryHandler(resolver) {

    interface OnCallbackListener {
        fun onCallbackListener(list: JSONArray)
    }

    fun queryMusic() {
        val columns = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
        )
        // Token 0 and the null cookie are not read by onQueryComplete; sort order null leaves row
        // order to the provider.
        startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
            MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)
    }

    override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
        val list = JSONArray()
        // A null cursor skips the loop, so the listener still gets an empty array; use closes the
        // cursor afterwards.
        cursor?.use {
            while (it.moveToNext()) {
                val song = JSONObject()
                // The indices follow the order of the columns array in queryMusic, so changing
                // that order needs matching changes here.
                song["id"] = it.getLong(0)
                song["title"] = it.getString(1)
                song["artist"] = it.getString(2)
                song["album"] = it.getString(3)
                song["duration"] = it.getLong(4)
                song["path"] = it.getString(5)
                list.add(song)
            }
        }
        listener.onCallbackListener(list)
    }
}
