// Stand-in for the Tauri runtime's JSON array (the runtime is not rebuilt here).
package app.tauri.plugin

import org.json.JSONArray

class JSArray : JSONArray()
