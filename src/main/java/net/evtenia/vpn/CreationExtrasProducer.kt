package net.evtenia.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Supplies creation extras to the `viewModels()` delegate, falling back to the activity's defaults. */
internal inline fun creationExtrasProducer(
    noinline extrasProducer: (() -> CreationExtras)?,
    activity: ComponentActivity,
): () -> CreationExtras =
    { extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras }
