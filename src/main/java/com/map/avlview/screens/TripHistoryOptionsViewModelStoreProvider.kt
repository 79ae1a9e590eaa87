/*
 * Exposes the wrapped activity's ViewModelStore through invoke, so it can be passed as a function.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class TripHistoryOptionsViewModelStoreProvider(private val activity: ComponentActivity)
    : Function0<ViewModelStore> {
    override fun invoke() = activity.viewModelStore
}
