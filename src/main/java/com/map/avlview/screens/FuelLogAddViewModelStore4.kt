/*
 * No-argument function object returning the wrapped activity's ViewModelStore, fetched from the
 * activity on every call.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity

class FuelLogAddViewModelStore4(private val activity: ComponentActivity) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore {
        return activity.viewModelStore
    }
}
