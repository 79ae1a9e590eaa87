/*
 * Returns the given activity's default ViewModel factory each time this function object is
 * invoked.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class VehicleListDefaultViewModelFactory(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
