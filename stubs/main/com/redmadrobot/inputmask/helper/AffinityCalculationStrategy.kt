// Stand-in for input-mask-android (not served by any registry): how a mask is chosen for a text.
package com.redmadrobot.inputmask.helper

/**
 * WHOLE_STRING: the mask whose result keeps the longest start of the typed text wins.
 */
enum class AffinityCalculationStrategy {
    WHOLE_STRING
}
