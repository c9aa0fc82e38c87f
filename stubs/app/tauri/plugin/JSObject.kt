// Stand-in for the Tauri runtime's JSON object (the runtime is not rebuilt here): an
// org.json.JSONObject whose puts return it, so that chained puts keep the type.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()

    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
