/*
 * Wraps an activity's default ViewModel factory as a no-argument function, read again on each
 * invoke.
 */
package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class TripHistoryListViewModelFactoryProvider(private val activity: ComponentActivity)
    : Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
