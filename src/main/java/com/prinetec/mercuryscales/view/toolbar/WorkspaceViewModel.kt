/*
 * Acts as the view model between a USB weighing scale and the toolbar UI. It decodes 8-byte frames
 * into a raw weight and status flags, subtracts the zero and tare offsets, rounds the result, and
 * publishes everything through LiveData. Frames flow from parseScalesData to parseByProtocol to
 * resultWeight. From there, SIMPLE, PRICING and ACCUMULATIVE modes compute a cost from
 * priceDouble, while the other modes hand the weight to the counting, percent or compare helpers.
 * The raw offsets, the stability counter and mProductStatus are shared across frames, so these
 * methods must run one at a time on the main thread, because many of them assign LiveData.value
 * directly. Counting presets are loaded and changed through the DAO on the io scheduler.
 */
package com.prinetec.mercuryscales.view.toolbar

import android.hardware.usb.UsbManager
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.other.CountingPreset
import com.prinetec.mercuryscales.data.other.CountingPresetDao
import com.prinetec.mercuryscales.hardware.port.UsbPortManager
import com.prinetec.mercuryscales.model.domain.ModeManager
import com.prinetec.mercuryscales.model.receipt.ProductReceipt
import com.prinetec.mercuryscales.utils.ObservableInteger
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.utils.TAG_WEIGHT_LOG
import com.prinetec.mercuryscales.utils.calculatePositiveCost
import com.prinetec.mercuryscales.utils.checkBit
import com.prinetec.mercuryscales.view.base.BaseViewModel
import com.prinetec.mercuryscales.view.toolbar.modes.AccumulativeMode
import com.prinetec.mercuryscales.view.toolbar.modes.CompareMode
import com.prinetec.mercuryscales.view.toolbar.modes.CountingMode
import com.prinetec.mercuryscales.view.toolbar.modes.IAccumulative
import com.prinetec.mercuryscales.view.toolbar.modes.PercentMode

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.max

/**
 * The opt-in annotation is needed because parseByProtocol converts the battery field with toUInt.
 */
@ExperimentalUnsignedTypes
class WorkspaceViewModel(
    private val usbManager: UsbManager,
    private val modeManager: ModeManager,
    private val settings: Settings,
    private val preset: CountingPresetDao
) : BaseViewModel() {

    companion object {
        const val TAG = "WorkspaceViewModel"
        /**
         * reactToReadError compares a throwable's message to this exact text to decide whether to
         * raise scalesNeedRestartEvent.
         */
        const val MSG_SCALES_NEED_RESTART = "Весы нуждаются в перезапуске..."
    }

    fun printerIsUsed() = settings.getPrefPrinterExistsFlag()

    // Counting Presets
    val countingPresets = MutableLiveData<List<CountingPreset>>()

    /**
     * Reads every preset on the io scheduler and delivers the list to countingPresets on the main
     * thread. The subscription is added to disposableManager.
     */
    fun loadCountingPresets() {
        disposableManager.add(
            preset.all()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        countingPresets.value = it
                    }
        )
    }
    /**
     * After the delete completes, the whole list is reloaded so that countingPresets reflects the
     * removal.
     */
    fun removeCountingPreset(id: Int) {
        disposableManager.add(
            preset.removeAt(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    loadCountingPresets()
                }
        )
    }

    /**
     * Inserts a preset with id 0L and the given weight, then reloads the full list the same way
     * removeCountingPreset does.
     */
    fun saveCountingPreset(name: String, weight: Double) {
        disposableManager.add(
            preset.insert(CountingPreset(0L, name, weight))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    loadCountingPresets()
                }
        )
    }

    private val _printerIndication = SingleLiveEvent<Boolean>()
    val printerIndication: LiveData<Boolean> = _printerIndication

    /**
     * The mode starts as SIMPLE, so resultWeight takes the cost path until setMode changes it.
     */
    private val _currentMode = MutableLiveData<ScalesMode>().apply { value = ScalesMode.SIMPLE }

    val currentMode: LiveData<ScalesMode> = _currentMode

    fun getCurrentModeValue() = _currentMode.value

    /**
     * resultWeight splits on these values: SIMPLE, PRICING and ACCUMULATIVE compute a cost, and
     * COUNTING, PERCENT and COMPARE go through updateModeIndication.
     */
    enum class ScalesMode { SIMPLE, PRICING, COUNTING, COMPARE, PERCENT, ACCUMULATIVE }

    /*==========================================Status==========================================*/
    var isStableWeight: Boolean = false
        private set
    var isZeroWeight: Boolean = false
        private set
    var isTare: Boolean = false
        private set
    var isNegativeWeight: Boolean = false
        private set
    var isAdcOverload: Boolean = false
        private set
    var isAdcNotRespond: Boolean = false
        private set
    var isFirstCalibrationNeeded: Boolean = false
        private set
    var isReferenceWeightNeeded: Boolean = false
        private set
    var isCalibration: Boolean = false
        private set
    var isFlashWriteError: Boolean = false
        private set

    /**
     * Each of these mirrors one status flag and is reassigned with .value on every parsed frame.
     */
    private val _statusStableUi = MutableLiveData<Boolean>()
    private val _statusZeroUi = MutableLiveData<Boolean>()
    private val _statusCalibrationUi = MutableLiveData<Boolean>()
    private val _statusFirstCalibrationNeededUi = MutableLiveData<Boolean>()
    private val _statusReferenceWeightNeededUi = MutableLiveData<Boolean>()
    private val _statusFlashWriteErrorUi = MutableLiveData<Boolean>()
    private val _statusAdcOverloadUi = MutableLiveData<Boolean>()
    private val _statusAdcNotRespondUi = MutableLiveData<Boolean>()
    private val _statusTareUi = MutableLiveData<Boolean>()
    private val _statusNegativeWeightUi = MutableLiveData<Boolean>()

    val statusStableUi: LiveData<Boolean> = _statusStableUi
    val statusZeroUi: LiveData<Boolean> = _statusZeroUi
    val statusCalibrationUi: LiveData<Boolean> = _statusCalibrationUi
    val statusFirstCalibrationNeededUi: LiveData<Boolean> = _statusFirstCalibrationNeededUi
    val statusReferenceWeightNeededUi: LiveData<Boolean> = _statusReferenceWeightNeededUi
    val statusFlashWriteErrorUi: LiveData<Boolean> = _statusFlashWriteErrorUi
    val statusAdcOverloadUi: LiveData<Boolean> = _statusAdcOverloadUi
    val statusAdcNotRespondUi: LiveData<Boolean> = _statusAdcNotRespondUi
    val statusTareUi: LiveData<Boolean> = _statusTareUi
    val statusNegativeWeightUi: LiveData<Boolean> = _statusNegativeWeightUi

    /*========================================End Status========================================*/

    val productReceipt = ProductReceipt()

    /**
     * Receives the same productReceipt instance after each frame in the cost modes, whether the
     * sum is a real cost or 0.0.
     */
    private val _updateProductReceipt = MutableLiveData<ProductReceipt>()
    val updateProductReceipt: LiveData<ProductReceipt> = _updateProductReceipt


    /*=======================================Check Battery======================================*/
    val scalesPowerCharger = MutableLiveData<Boolean>()
    /**
     * Taken from bit 4 of status byte 0, next to the charger flag in bit 5.
     */
    val scalesPowerConnected = MutableLiveData<Boolean>()
    /**
     * Holds the first two frame bytes read as a little-endian short. For example, bytes 0x64, 0x00
     * give 100.
     */
    val scalesPowerEnergy = MutableLiveData<Int>()
    /*====================================End Check Battery=====================================*/

    /*==========================================Product Status==========================================*/
    val mProductStatus = ProductStatus()
    val productStatus = MutableLiveData<ProductStatus>()

    /**
     * Tracks product, weight, stability and tare behind a one-shot emit flag. The flag starts
     * armed, isEmit consumes it, and any setter that receives a different value re-arms it.
     * Callers post the status only when isEmit returns true.
     */
    class ProductStatus {
        private var emit = true

        var mProduct: Goods? = null

        var mWeight: Double = 0.0

        var mStable: Boolean = false

        var mTara: Int = 0

        // Returns true at most once per arming and disarms the flag as a side effect, so calling
        // it only to inspect the flag would swallow an emission.
        fun isEmit(): Boolean  {
            return if(emit) {
                emit = false
                true
            } else {
                false
            }
        }


        // Once armed, the flag stays armed until isEmit consumes it. For example, setWeight(1.0)
        // after 0.0 arms the flag, and a following setTara with an unchanged value leaves it
        // armed.
        private fun updateEmit(enable: Boolean) {
            if(emit) return
            emit = enable
        }

        fun setWeight(weight: Double) {
            updateEmit(mWeight != weight)
            mWeight = weight
        }

        fun setTara(tara: Int) {
            updateEmit(mTara != tara)
            mTara = tara
        }

        fun setProduct(product: Goods?) {
            updateEmit(mProduct != product)
            mProduct = product
        }

        fun setStable(stable: Boolean) {
            updateEmit(mStable != stable)
            mStable = stable
        }

        // Returns 0.0 without a product or while unstable, and clamps negative weights to 0.0. For
        // example, weight 0.5 at price 120.0 gives 60.0.
        fun getProductCost(): Double {
            if(mProduct == null) return 0.0
            if(!mStable) return 0.0
            return max(mWeight * mProduct!!.price, 0.0)
        }

        fun isTaraEnabled() = mTara != 0

        fun isAlright() = mProduct != null && mStable && mWeight > 0
    }
    /**
     * Posts the status unconditionally, bypassing and leaving untouched the isEmit flag.
     */
    fun emitProductStatus() {
        productStatus.postValue(mProductStatus)
    }
    /*========================================End Product Status========================================*/


    var isProductsFragmentNow = false

    /**
     * Only roles 0 and 1 are stored, both into roleModeUI and roleTemp. Any other value is logged
     * and ignored. The .value assignment requires the main thread.
     */
    fun setRoleForMode(role: Int) {
        when(role) {
            0,
            1 -> {
                _roleModeUI.value = role
                roleTemp = role
                return
            }
            else -> {
                Log.e(TAG, "Unknown role for set :: $role")
                return
            }
        }
    }

    /*==========================================USB==========================================*/
    private val _curWeightUI = MutableLiveData<String>()
    private val _curPriceUI = MutableLiveData<Double>()
    private val _curCostUI = MutableLiveData<Double>()
    private val _clearToolbarChosenProduct = SingleLiveEvent<Unit>()
    private val _accumulativeChange = SingleLiveEvent<Unit>()
    private val _roleModeUI = MutableLiveData<Int>()

    val curWeightUI: LiveData<String> = _curWeightUI
    val curPriceUI: LiveData<Double> = _curPriceUI
    val curCostUI: LiveData<Double> = _curCostUI
    val clearToolbarChosenProduct: LiveData<Unit> = _clearToolbarChosenProduct
    val accumulativeChange: LiveData<Unit> = _accumulativeChange
    val roleModeUI: LiveData<Int> = _roleModeUI

    var currentDialogType = -111

    fun modeNameList() = settings.getModeNameList()

    /**
     * Forwards to externalEvent, and does nothing while it is null.
     */
    fun settingsClickedNeededTimes() {
        externalEvent?.onSettingsClickedNeededTimes()
    }

    private  var usbPortManager = UsbPortManager(usbManager)
    var roleTemp = 0
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private val _updateRunScalesReceiveEvent = SingleLiveEvent<Boolean>()
    val updateRunScalesReceiveEvent: LiveData<Boolean> = _updateRunScalesReceiveEvent

    private val _scalesNeedRestartEvent = SingleLiveEvent<Unit>()
    val scalesNeedRestartEvent: LiveData<Unit> = _scalesNeedRestartEvent

    private val _hideDialogOnChangeWeightEvent = SingleLiveEvent<Unit>()
    val hideDialogOnChangeWeightEvent: LiveData<Unit> = _hideDialogOnChangeWeightEvent


    /**
     * Set only by updatePrice and read by resultWeight as the unit price for the cost.
     */
    var priceDouble = 0.0
        private set

    fun clearProduct() {
        _clearToolbarChosenProduct.call()
    }

    /**
     * These mode objects persist across frames. setMode resets only the counting and percent
     * modes.
     */
    val mCountingMode = CountingMode()
    val mPercentMode = PercentMode()
    val mCompareMode = CompareMode()

    /**
     * The callback turns every onChange from the accumulative mode into an accumulativeChange
     * event.
     */
    val mAccumulativeMode = AccumulativeMode(object : IAccumulative {
        override fun onChange() {
            _accumulativeChange.call()
        }

    })

    /**
     * A null item sets the price to 0.0. The cost on screen is not recomputed here; it changes on
     * the next frame or on emulateLastWeight.
     */
    fun updatePrice(item: Goods?) {
        mProductStatus.setProduct(item)

        priceDouble = item?.price ?: 0.0

        _curPriceUI.value = priceDouble

        // The status is posted only if this product change, or an earlier unposted change,
        // re-armed the flag.
        if(mProductStatus.isEmit()) {
            productStatus.postValue(mProductStatus)
        }
    }

    private fun observableParseByProtocol(bytes: ByteArray): Observable<String> {
        return Observable.fromCallable {
            parseByProtocol(bytes)
        }
    }

    /**
     * Parses synchronously on the caller's thread, which must be the main thread because parsing
     * assigns LiveData.value. It then reports that receiving is running.
     */
    fun parseScalesData(bytes: ByteArray) {
        parseByProtocol(bytes)

        _updateRunScalesReceiveEvent.value = true
    }

    /**
     * Raises the restart event only when the message matches MSG_SCALES_NEED_RESTART, and in every
     * case reports that receiving has stopped.
     */
    private fun reactToReadError(thr: Throwable) {
        Log.e("USB_SCALES", "R >>> read Throwable")
        thr.printStackTrace()

        if (thr.message == MSG_SCALES_NEED_RESTART) {
            _scalesNeedRestartEvent.call()
        } else if (thr is IOException) {
        }

        _updateRunScalesReceiveEvent.value = false
    }




    /**
     * Holds a raw weight in device units for the emulation helpers.
     */
    var dev_current_weight = 0
    /**
     * Each call adds 3640 raw units, which weightCalc shows as 0.364. The built frame has two zero
     * battery bytes, a little-endian weight and two zero status bytes, so it is unstable.
     */
    fun dev_Emulate5kg() {
        dev_current_weight += 3640
        parseScalesData(byteArrayOf(0x00, 0x00) +
                getByteLittleEndian(dev_current_weight) +
                0 +
                0)
    }

    fun dev_Emulate0kg() {
        dev_current_weight = 0
        parseScalesData(byteArrayOf(0x00, 0x00) +
                getByteLittleEndian(dev_current_weight) +
                0 +
                0)
    }

    /**
     * Status byte 0x01 sets the stable bit. Because of the countStable debounce, only the fourth
     * consecutive call actually reports a stable weight.
     */
    fun dev_EmulateStabile() {
        println("dev_EmulateStabile")
        parseScalesData(byteArrayOf(0x00, 0x00) +
                getByteLittleEndian(dev_current_weight) +
                0x01 +
                0)
    }

    /**
     * Recomputes outputs from the stored originalWeight without a new frame, for example after the
     * zero point changes.
     */
    fun emulateLastWeight() {
        resultWeight()
    }




    /**
     * originalWeight is the signed raw weight from the last frame. taraWeight and primaryZero are
     * offsets in the same units, and the net value is original minus tare minus zero.
     */
    var originalWeight: Int = 0
    var taraWeight: Int = 0
    var primaryZero: Int = 0

    private fun <T> applyAsyncIoTransformer() : ObservableTransformer<T, T> {
        return ObservableTransformer { obs ->
            obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    var weightDoubleCurr: Double = 0.0
        private set

    var weightDoublePrev: Double = 0.0
        private set

    /**
     * Counts consecutive stable frames for the debounce in parseByProtocol, and is reset by any
     * unstable frame.
     */
    var countStable = 0

    var hPixels = 0

    /**
     * The condition accepts any originalWeight up to 6000, negatives included. For example, 5000
     * becomes the new zero, while 7000 is ignored. Tare is cleared and outputs are recomputed at
     * once.
     */
    fun enableZero() {
        if(originalWeight in 0 .. 6000 ||
            originalWeight < 0) {
            primaryZero = originalWeight
            setTaraZero()
            emulateLastWeight()
        }
    }

    /**
     * The net weight above zero must lie between 400 and 60000 raw units. For example, original
     * 12000 with zero 200 gives 11800, which is allowed.
     */
    fun canSetTara(): Boolean {
        val res = originalWeight - primaryZero
        return (res >= 400) && (res <= 60000)
    }

    fun setTaraCurrentWeight() {
        if(!canSetTara()) return
        // Tare is stored relative to the zero point, so resultWeight subtracting both offsets
        // yields 0 right after taring.
        taraWeight = originalWeight - primaryZero
        _statusTareUi.postValue(taraWeight != 0)
    }

    fun setTaraZero() {
        taraWeight = 0
        _statusTareUi.postValue(false)
    }

    /**
     * Writes the lowest byte first. For example, 3640 (0x0E38) becomes 0x38, 0x0E, 0x00, 0x00.
     */
    fun getByteLittleEndian(value: Int): ByteArray {
        val b = ByteArray(4)
        b[3] = (value shr 24 and 0xFF).toByte()
        b[2] = (value shr 16 and 0xFF).toByte()
        b[1] = (value shr 8 and 0xFF).toByte()
        b[0] = (value and 0xFF).toByte()
        return b
    }

    /**
     * The frame layout is: bytes 0-1 hold the battery value, bytes 2-5 hold the little-endian
     * signed raw weight, and bytes 6-7 hold status bits. A shorter array throws on the indexing or
     * arraycopy.
     */
    private fun parseByProtocol(bytes: ByteArray): String {
        val w = ByteArray(2)
        val weightBeforeFloatPoint = ByteArray(4)
        val resultByte = ByteArray(2)


        w[0] = bytes[0]
        w[1] = bytes[1]
        val numDiv10: UInt = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN).short.toUInt()
        System.arraycopy(bytes, 2, weightBeforeFloatPoint, 0, 4)

        System.arraycopy(bytes, 6, resultByte, 0, 2)

        // In status byte 0, bit 0 is stable, bit 1 is zero, bits 4 and 5 are power connected and
        // charger, bit 6 is ADC overload, and bit 7 is ADC not responding.
        isStableWeight = resultByte[0].checkBit(0)
        isZeroWeight = resultByte[0].checkBit(1)

        scalesPowerConnected.value = resultByte[0].checkBit(4)
        scalesPowerCharger.value = resultByte[0].checkBit(5)
        scalesPowerEnergy.value = numDiv10.toInt()

        isAdcOverload = resultByte[0].checkBit(6)
        isAdcNotRespond = resultByte[0].checkBit(7)

        // In status byte 1, bit 4 means first calibration needed, bit 5 is a flash write error,
        // bit 6 means a reference weight is needed, and bit 7 is calibration.
        isFirstCalibrationNeeded = resultByte[1].checkBit(4)
        isFlashWriteError = resultByte[1].checkBit(5)
        isReferenceWeightNeeded = resultByte[1].checkBit(6)
        isCalibration = resultByte[1].checkBit(7)

        /*
        * Стабильный вес засчитывается только после нескольких стабильных показаний подряд
        * */
        if (isStableWeight) {
            // The first three consecutive stable frames are reported as unstable, and only the
            // fourth onward counts as stable.
            if (countStable < 3) {
                countStable++
                isStableWeight = false
            }
        } else {
            countStable = 0
        }


        val prestring =
            ByteBuffer.wrap(weightBeforeFloatPoint).order(ByteOrder.LITTLE_ENDIAN)
                .int.toString()

        // The sign is detected from the decimal text, so any negative raw int sets the flag, even
        // before zero and tare are subtracted.
        isNegativeWeight = prestring.contains('-', true)

        // The debounced stability is passed on, so ProductStatus never sees the suppressed stable
        // frames.
        mProductStatus.setStable(isStableWeight)

        _statusStableUi.value = isStableWeight
        _statusZeroUi.value = isZeroWeight
        _statusAdcOverloadUi.value = isAdcOverload
        _statusAdcNotRespondUi.value = isAdcNotRespond
        _statusFirstCalibrationNeededUi.value = isFirstCalibrationNeeded
        _statusFlashWriteErrorUi.value = isFlashWriteError
        _statusReferenceWeightNeededUi.value = isReferenceWeightNeeded
        _statusCalibrationUi.value = isCalibration
        _statusNegativeWeightUi.value = isNegativeWeight
        // The tare indicator comes from taraWeight, not from any device status bit.
        _statusTareUi.value = taraWeight != 0

        if(prestring.isEmpty()) {
            Log.e(TAG,"The fuck?!!")
        } else {
            try {
                originalWeight = prestring.toInt()
            } catch (nfe: NumberFormatException) {
                Log.e(TAG,"Fail weight parsing....")
            }

            resultWeight()
        }

        return prestring
    }

    /**
     * Math.round rounds to the nearest multiple of base. For example, round(3645, 20) computes
     * 182.25, which rounds to 182, giving 3640.0.
     */
    fun round(value: Int, base: Int) = (Math.round(value.toDouble() / base.toDouble()) * base).toDouble()

    /**
     * Uses a step of 20 within plus or minus 60000 and a step of 50 beyond. For example, 61234
     * becomes 1225 times 50, which is 61250.0.
     */
    fun dgRound(value: Int) =
        if(value in -60000 .. 60000) round(value, 20) else round(value, 50)

    /**
     * Converts raw units to the displayed unit by dividing by 10000. For example, 3645 rounds to
     * 3640 and becomes 0.364.
     */
    fun weightCalc(value: Int, highPrecision: Boolean = false): Double = dgRound(value) / 10000.0


    /**
     * COUNTING uses the unrounded net value so that piece counts are not skewed by the 20 or 50
     * step. Every other mode uses weightCalc.
     */
    private fun resultWeight() {
        if(_currentMode.value == ScalesMode.COUNTING) {
            weightDoubleCurr = (originalWeight - taraWeight - primaryZero) / 10000.0
        } else {
            weightDoubleCurr = weightCalc(originalWeight - taraWeight - primaryZero)
        }

        mProductStatus.setWeight(weightDoubleCurr)
        mProductStatus.setTara(taraWeight)

        // String.format follows the default locale, so a comma decimal separator is replaced. For
        // example, "0,364" becomes "0.364".
        var weightSavedGramm = String.format("%.3f", weightDoubleCurr)
        weightSavedGramm = weightSavedGramm.replace(",", ".")
        _curWeightUI.value = weightSavedGramm

        productReceipt.weightd = weightDoubleCurr
        productReceipt.weight = weightSavedGramm
        productReceipt.ready = isStableWeight
        productReceipt.sum = 0.0

        if (_currentMode.value == ScalesMode.SIMPLE ||
            _currentMode.value == ScalesMode.ACCUMULATIVE ||
            _currentMode.value == ScalesMode.PRICING)
        {
            val bufferWeight = weightDoubleCurr

            // A cost is computed only for a debounced stable weight above 0.04. Otherwise the sum
            // is reset to 0.0 and still posted.
            if (isStableWeight && bufferWeight > 0.01 * 4) {
                val cost = calculatePositiveCost(bufferWeight, priceDouble)
                productReceipt.sum = cost
                _curCostUI.postValue(cost)
                _updateProductReceipt.postValue(productReceipt)
            } else {
                productReceipt.sum = 0.0
                _curCostUI.postValue(0.0)
                _updateProductReceipt.postValue(productReceipt)
            }
        } else {
            updateModeIndication()
        }

        weightDoublePrev = weightDoubleCurr

        // Posts the shared status only when a setter has changed something since the last
        // emission.
        if(mProductStatus.isEmit()) {
            productStatus.postValue(mProductStatus)
        }
    }




    /**
     * COUNTING writes a result only when calc succeeds and otherwise keeps the old value. PERCENT
     * writes 0.0 on failure. COMPARE skips calc when the compare mode is marked stable but the
     * current frame is not.
     */
    private fun updateModeIndication() {
        when(currentMode.value) {
            ScalesMode.COUNTING -> {
                mCountingMode.currentWeight = weightDoubleCurr
                if(mCountingMode.calc()) {
                    _curCostUI.value = mCountingMode.countResult.toDouble()
                }
            }
            ScalesMode.PERCENT -> {
                mPercentMode.currentWeight = weightDoubleCurr
                if(mPercentMode.calc()) {
                    _curCostUI.value = mPercentMode.countResult
                } else {
                    _curCostUI.value = 0.0
                }
            }
            ScalesMode.COMPARE -> {
                mCompareMode.currentWeight = weightDoubleCurr
                if(!(mCompareMode.isStableWeight && !isStableWeight)) {
                    if(mCompareMode.calc()) {
                        _curCostUI.value = mCompareMode.countResult.toDouble()
                    }
                }
            }
            else -> {}
        }
    }



    private fun printResultStatusFlags() =
        Log.d(TAG_WEIGHT_LOG, "::Result Status flags:" +
                "\nisStableWeight $isStableWeight" +
                "\nisZeroWeight $isZeroWeight" +
                "\nisCalibration $isCalibration" +
                "\nisAdcNotRespond $isAdcNotRespond" +
                "\nisAdcOverload $isAdcOverload" +
                "\nisNegativeWeight $isNegativeWeight" +
                "\nisFirstCalibrationNeeded $isFirstCalibrationNeeded" +
                "\nisFlashWriteError $isFlashWriteError" +
                "\nisReferenceWeightNeeded $isReferenceWeightNeeded" +
                "\nisTare $isTare"
        )


    /**
     * Selecting the current mode again is ignored. Because the mode is set with postValue, a frame
     * parsed before the main-thread dispatch still sees the old mode.
     */
    fun setMode(mode: ScalesMode) {
        if (mode == _currentMode.value) return
        mCountingMode.reset()
        mPercentMode.reset()
        _currentMode.postValue(mode)
    }

    /**
     * Must be called on the main thread because it assigns the value directly.
     */
    fun printerIndication(inSystem: Boolean) {
        _printerIndication.value = inSystem
    }

    /**
     * Optional receiver for settingsClickedNeededTimes; while it is null, those calls do nothing.
     */
    var externalEvent: ExternalEvent? = null
    interface ExternalEvent {
        fun onSettingsClickedNeededTimes()
    }

    var typeResultMessage = ObservableInteger()

    var haveUSBPermission = false
    /*========================================End USB Config========================================*/
}
