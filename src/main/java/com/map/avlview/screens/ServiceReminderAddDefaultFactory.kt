package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0

// Supplies the activity's default factory to the viewModels() delegate.
class ServiceReminderAddDefaultFactory(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // Read on each call, not stored, so the activity must already be attached to its
        // application.
        return activity.defaultViewModelProviderFactory
    }
}
