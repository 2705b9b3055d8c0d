/*
 * Holds the scales' current working mode, which starts as weight-products mode and can be set to
 * any Mode value; the companion object keeps USB identifier and timeout constants.
 */
package com.prinetec.mercuryscales.hardware.scales

import com.prinetec.mercuryscales.hardware.port.ComPort

class Scales{

    var currentMode = Mode.WEIGHT_PRODUCTS

    companion object {

        @Volatile private var instance: Any? = null

        const val TAG = "Scales"
        const val VID = 0x0000FFFF
        const val PID = 0x00000005
        const val TIMEOUT = 1000
        fun getInstance( comPort: ComPort) =
            instance ?: synchronized(Scales::class){
                Unit
            }

    }


}
