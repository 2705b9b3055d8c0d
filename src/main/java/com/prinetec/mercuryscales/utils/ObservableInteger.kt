package com.prinetec.mercuryscales.utils

/**
 * An Int holder that tells its listener every value it is set to.
 */
class ObservableInteger {

    fun interface OnIntegerChangeListener {
        fun onIntegerChanged(newValue: Int)
    }

    private var listener: OnIntegerChangeListener? = null

    fun setOnIntegerChangeListener(listener: OnIntegerChangeListener) {
        this.listener = listener
    }

    fun set(value: Int) {
        listener?.onIntegerChanged(value)
    }
}
