package contract

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract

/**
 * A key's result callback, null while none is registered, with the contract that parses its results.
 */
class CallbackAndContract(val callback: ActivityResultCallback<Any?>?, val contract: ActivityResultContract<*, *>)
