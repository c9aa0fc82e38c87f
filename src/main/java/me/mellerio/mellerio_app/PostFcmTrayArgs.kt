package me.mellerio.mellerio_app

import app.tauri.annotation.InvokeArg

@InvokeArg
class PostFcmTrayArgs {
    /**
     * Null here means the caller did not supply the value.
     */
    var eventType: String? = null
    var thingsCollectionId: String? = null
    var envelopeId: String? = null
    // Tray title and body, with defaults for callers that omit them.
    var title: String = "Brightlog"
    var body: String = "Open Brightlog to catch up"
    var channelId: String? = null
    var deepLink: String? = null
}
