// Stand-in for the barcode-scanner Tauri plugin, which is not served (the plugin is not rebuilt
// here): it holds the activity and the view that shows the camera preview, and as the camera's
// image analyzer it keeps the last frame it got (no barcode decoding).
package app.tauri.barcodescanner

import android.app.Activity
import android.graphics.Bitmap
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Plugin
import core.ImageAnalysisUseCase
import view.CameraPreviewView

@TauriPlugin
class BarcodeScannerPlugin(val activity: Activity) : Plugin(activity), ImageAnalysisUseCase.Analyzer {
    var previewView: CameraPreviewView? = null
    var lastFrame: Bitmap? = null

    override fun analyze(frame: Bitmap) {
        lastFrame = frame
    }
}
