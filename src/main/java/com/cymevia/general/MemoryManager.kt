/*
 * Receives activity-destroyed events and session resets from SDK initialization.
 */
package com.cymevia.general

import android.app.Activity

interface MemoryManager {

    fun onActivityDestroyed(activity: Activity)
    fun resetSession()
}
