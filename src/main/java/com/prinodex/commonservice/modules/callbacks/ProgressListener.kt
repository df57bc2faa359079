package com.prinodex.commonservice.modules.callbacks

/**
 * Told how far a download has got.
 */
interface ProgressListener {
    /**
     * @param progress percent of the body read so far, 0..100
     */
    fun onProgress(progress: Int)
}
