package com.brivetor.secure;

/**
 * Callback that an app hands to the system and network services through registerCallback and
 * unregisterCallback. The SDK calls none of its methods, so none are declared.
 */
interface IElosecureCallback {
}
