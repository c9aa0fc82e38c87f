// Stand-in for the app's native core, the Rust library that the Tauri runtime loads (not rebuilt
// here): it keeps the page messages and script results that the Kotlin side hands it.
package me.mellerio.mellerio_app

object Rust {
    class IpcMessage(val webViewId: Int, val url: String?, val message: String)

    val messages = ArrayList<IpcMessage>()
    val evalResults = HashMap<Int, String?>()

    @JvmStatic
    fun ipc(webViewId: Int, url: String?, message: String) {
        synchronized(messages) { messages.add(IpcMessage(webViewId, url, message)) }
    }

    @JvmStatic
    fun onEval(id: Int, result: String?) {
        synchronized(evalResults) { evalResults[id] = result }
    }
}
