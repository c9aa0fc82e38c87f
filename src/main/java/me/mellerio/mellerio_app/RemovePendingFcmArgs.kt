package me.mellerio.mellerio_app

import app.tauri.annotation.InvokeArg

// Identifies a pending wakeup entry by its envelope id.
@InvokeArg
class RemovePendingFcmArgs {
    /**
     * Empty until set; never null.
     */
    var envelopeId: String = ""
}
