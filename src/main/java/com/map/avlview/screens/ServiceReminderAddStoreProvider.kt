package com.map.avlview.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

// Supplies the activity's store to the viewModels() delegate.
class ServiceReminderAddStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // Fetched only when invoked; calling it before the activity is attached throws.
        return activity.viewModelStore
    }
}
