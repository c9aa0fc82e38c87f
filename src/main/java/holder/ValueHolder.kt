package holder

import androidx.activity.result.contract.ActivityResultContract

/**
 * A result that is at hand without launching: androidx's SynchronousResult, whatever its type.
 */
typealias ValueHolder = ActivityResultContract.SynchronousResult<*>
