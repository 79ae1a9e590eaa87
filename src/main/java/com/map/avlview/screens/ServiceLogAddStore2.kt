/*
 * Returns the given activity's ViewModelStore on each invocation, usable wherever a
 * store-producing function is expected.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ServiceLogAddStore2(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
