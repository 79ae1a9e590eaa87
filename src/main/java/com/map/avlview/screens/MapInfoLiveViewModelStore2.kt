/*
 * Function object that returns the given activity's ViewModelStore each time it is invoked.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MapInfoLiveViewModelStore2(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
