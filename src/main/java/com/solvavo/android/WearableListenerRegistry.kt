/*
 * Keeps one process-wide list of wearable listeners and passes each status code to all of them.
 */
package com.solvavo.android

import com.solvavo.api.wearable.WearableEvent
import com.solvavo.api.wearable.listener.WearableListener

object WearableListenerRegistry {

    /**
     * Created on the first addListener call; until then removeListener and notifyListeners do
     * nothing.
     */
    private var listeners:ArrayList<WearableListener>? = null
    @JvmStatic
    fun addListener(listener:WearableEvent){
        if(listeners == null) {
            listeners = ArrayList<WearableListener>()
        }
        listeners!!.add(listener)
    }

    @JvmStatic
    fun removeListener(listener:WearableEvent?){
        if(listener!=null && listeners != null){
            listeners!!.remove(listener)
        }
    }

    @JvmStatic
    fun notifyListeners(statusCode:Int){
        // Listeners are called in the order they were added; one added twice is called twice, and
        // removeListener drops only its first occurrence.
        listeners?.forEach{
            it.onStatusChanged(statusCode)
        }
    }
}
