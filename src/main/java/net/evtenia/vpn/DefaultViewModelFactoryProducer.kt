package net.evtenia.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Supplies the activity's default factory to its `viewModels()` delegate. */
internal inline fun defaultViewModelFactoryProducer(activity: ComponentActivity): () -> ViewModelProvider.Factory =
    { activity.defaultViewModelProviderFactory }
