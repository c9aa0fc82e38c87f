// Stand-in for the Tauri runtime's command call (the runtime is not rebuilt here): carries the
// command's JSON arguments and hands its resolve or reject back to the caller's callback.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val args: String, private val callback: (JSObject?, String?) -> Unit) {
    fun resolve(data: JSObject) = callback(data, null)

    fun resolve() = resolve(JSObject())

    fun reject(message: String) = callback(null, message)

    fun <T> parseArgs(type: Class<T>): T = mapper.readValue(args, type)

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
