package com.prinodex.commonservice.modules.callbacks

/**
 * Observer used to observe watch state change, like active or bootCompleted
 */
interface WatchStateChangeObserver {
    /**
     * Called when time set
     */
    fun onTimeSet()

    /**
     * Called when watch activated
     * @param activated boolean
     * @param id        String
     * @param sim       int
     */
    fun onActiveChange(activated: Boolean, id: String?, sim: Int)

    /**
     * Called when boot completed
     */
    fun onBootCompleted()

    /**
     * Called when core init finished
     */
    fun onInited()
}
