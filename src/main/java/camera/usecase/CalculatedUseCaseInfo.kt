/*
 * Data holder for a use-case calculation: app and camera use cases, which to attach, keep or
 * detach, optional stream sharing and extensions placeholder, configs, and primary plus optional
 * secondary stream specs.
 */
package camera.usecase

import core.ExtensionsPlaceholder
import streaming.StreamSharing

data class CalculatedUseCaseInfo(
    val appUseCases: LinkedHashSet<Any>,
    val cameraUseCases: ArrayList<Any>,
    val cameraUseCasesToAttach: ArrayList<Any>,
    val cameraUseCasesToKeep: ArrayList<Any>,
    val cameraUseCasesToDetach: ArrayList<Any>,
    val streamSharing: StreamSharing?,
    val placeholderForExtensions: ExtensionsPlaceholder?,
    val useCaseConfigs: HashMap<Any, Any>,
    val primaryStreamSpecResult: StreamSpecQueryResult,
    val secondaryStreamSpecResult: StreamSpecQueryResult?
)
