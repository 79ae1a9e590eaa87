/*
 * No-argument function object that returns the wrapped activity's default ViewModel factory,
 * looked up on the activity at every call.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity

class FuelLogAddViewModelFactory3(private val activity: ComponentActivity) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
