/*
 * Wraps a ResponseBody so reading its source reports download progress, as whole percentages, to a
 * ProgressListener; the counting source divides bytes read by length, which contentLength() fills
 * in.
 */
package com.prinodex.commonservice.modules.http.download

import android.util.Log

import com.prinodex.commonservice.modules.callbacks.ProgressListener

import java.io.IOException

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val progressListener: ProgressListener
) :
    ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentLength():Long {
        length = responseBody.contentLength().toDouble()
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Cached so repeated source() calls share one counting wrapper and its totals.
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    internal var length = 0.0

    private fun source(upstream: Source): Source {
        return object : ForwardingSource(upstream) {
            var totalBytesRead: Long = 0
            var lastProgress = 0.0
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // End-of-stream -1 adds no bytes.
                totalBytesRead += if (bytesRead == -1L) 0L else bytesRead
                val progress: Double = totalBytesRead.toDouble() / length * 100
                Log.d("ProgressResponseBody", "progress: $progress; lastProgress: $lastProgress")
                // Reports at 100% or when progress has grown by at least one point since the last
                // report: with length 1000, 15 bytes gives 1.5 and reports 1, then 20 bytes gives
                // 2.0, only 0.5 more, so nothing is sent.
                if ((progress == 100.0) || (progress - lastProgress >= 1)) {
                    lastProgress = progress
                    progressListener.onProgress(progress.toInt())
                }
                return bytesRead
            }
        }
    }
}
