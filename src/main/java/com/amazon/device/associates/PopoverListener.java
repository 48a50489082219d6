package com.amazon.device.associates;

/**
 * Receives the result of a popover launch.
 *
 */
interface PopoverListener {

    /**
     * Method invoked when the popover launch has finished or failed.
     */
    void onResult(final PopoverResult result);

}
