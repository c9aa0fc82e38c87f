/*
 * Each method casts target to the type its own job needs and never checks kind, so an instance
 * built with the other job's target fails with ClassCastException.
 */
package callbacks

import android.graphics.Bitmap
import app.tauri.barcodescanner.BarcodeScannerPlugin
import core.ImageAnalysisUseCase
import store.DatabaseStore

/**
 * One callback for two jobs chosen by kind: 4 runs the event store's clean-up as a critical
 * section, 20 hands each analyzed frame to the barcode plugin.
 */
class MultiCallback(val kind: Int, val target: Any) : Runnable, ImageAnalysisUseCase.Analyzer {
    override fun run() {
        (target as DatabaseStore).cleanUp()
    }

    override fun analyze(frame: Bitmap) {
        (target as BarcodeScannerPlugin).analyze(frame)
    }
}
