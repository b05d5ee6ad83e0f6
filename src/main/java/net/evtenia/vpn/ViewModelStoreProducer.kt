package net.evtenia.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Supplies the activity's store to its `viewModels()` delegate. */
internal inline fun viewModelStoreProducer(activity: ComponentActivity): () -> ViewModelStore =
    { activity.viewModelStore }
