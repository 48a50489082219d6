package com.veldazo.mobile.tools.event.bus

/**
 * Asks ToastFragment to show a toast, either from a string resource or from a plain message.
 */
class ShowToastEvent private constructor(val stringResourceId: Int?, val message: String?) {

    constructor(stringResourceId: Int) : this(stringResourceId, null)

    constructor(message: String) : this(null, message)
}
