/*
 * Tracks settings-screen state: which admin sub-screen is requested and which category or product
 * is being edited, published through LiveData for observers. On startup,
 * setupAppConfigByDeviceConfig chooses a default app configuration on first launch from the
 * firmware version and display diagonal, or otherwise loads the stored runtime configuration. It
 * reports failure through settingsCallback, which is assigned from outside and may be null, so
 * every callback call is skipped when it is unset. Flags in Settings record first-launch
 * completion and buyer or seller mode. loadInitialDatabase copies a supplied XML stream to a cache
 * file on an IO thread, hands it to XmlToDatabase, and keeps the subscription in
 * disposableManager.
 */
package com.prinetec.mercuryscales.view.setting

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.converter.XmlToDatabase
import com.prinetec.mercuryscales.view.base.BaseViewModel
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class SettingsViewModel(val settings: Settings): BaseViewModel() {

    interface SettingsCallback{
        fun onFailInitAppConfig()
        fun onCheckPermissions()
        fun onWelcomeDone()
        fun onHideFirstProgress()
    }

    companion object{
        const val TAG = "SettingsViewModel"

        const val FACTORY_FIRMWARE_VERSION = "TEST"
        const val TEST_FIRMWARE_VERSION = "TEST"
        const val DIAGONAL_CHECK_WEIGHER = 10.0
        const val DIAGONAL_SELF_SERVICE_SCALES = 15.0
    }


    /**
     * Screen codes passed to changeFragment and emitted by changeFragmentEvent for observers to
     * switch on.
     */
    val CAT_FRAG_EDIT = 1001
    val GOOD_FRAG_EDIT = 1002
    val CAT_FRAG_CREATE = 1003
    val GOOD_FRAG_CREATE = 1004
    val SELECT_ROLE = 1005

    /**
     * Mirrors the last code given to changeFragment; it starts at 0, which matches none of the
     * codes above.
     */
    var CUR_FRAG_MODE = 0

    /**
     * Set by changeCurCat just before CAT_FRAG_EDIT is emitted, so the edit screen can read it;
     * null until the first selection.
     */
    var curCategoryItem: CategoryAdminCard? = null
    var curProductItem: Goods? = null

    private val _changeFragmentEvent = MutableLiveData<Int>()

    private val _saveCategoriesEvent = MutableLiveData<Boolean>()
    private val _saveProductsEvent = MutableLiveData<Boolean>()

    private val _closeBaseEvent = MutableLiveData<Unit>()

    val changeFragmentEvent: LiveData<Int>
        get() = _changeFragmentEvent

    val saveCategoriesEvent: LiveData<Boolean>
        get() = _saveCategoriesEvent

    val saveProductsEvent: LiveData<Boolean>
        get() = _saveProductsEvent

    val closeBaseEvent: LiveData<Unit>
        get() = _closeBaseEvent

    val userTypeChange = MutableLiveData<String>()


    /**
     * Filled once from settings.versionName when the view model is built.
     */
    private val _programVersion: MutableLiveData<String> = MutableLiveData<String>().apply { value = settings.versionName }

    val programVersion: LiveData<String>
        get() = _programVersion

    fun changeFragment(fr: Int){
        CUR_FRAG_MODE = fr
        // The field is set synchronously before postValue, so it is already current when observers
        // run. postValue dispatches later on the main thread, and two posts before dispatch
        // deliver only the last code.
        _changeFragmentEvent.postValue(fr)
    }

    fun onTablesFragment(){
        _closeBaseEvent.postValue(Unit)
    }

    fun changeCurCat(item: CategoryAdminCard){
        curCategoryItem = item

        changeFragment(CAT_FRAG_EDIT)
    }
    fun changeCurProduct(item: Goods){
        curProductItem = item

        changeFragment(GOOD_FRAG_EDIT)
    }


    fun hideFirstProgress(){
        Log.d("SettingsFragment", "hideFirstProgress")
        settingsCallback?.onHideFirstProgress()
    }

    // Returns true only on first launch, when the default app configuration is chosen from the device
    fun setupAppConfigByDeviceConfig(
        firmwareVersion: String = FACTORY_FIRMWARE_VERSION,
        displayDiagonal: Double = DIAGONAL_CHECK_WEIGHER
                                     ): Boolean {
        var runtimeConfigStatus = false
        // -1 marks that no configuration has been stored yet.
        if(settings.staticAppConfig == -1){
            println(">::> First launch. App Configuration definition...")
            this@SettingsViewModel.firmwareVersion = firmwareVersion
            this@SettingsViewModel.displayDiagonal = displayDiagonal

            // Diagonals are compared with exact double equality. For example, "TEST" with 15.0
            // selects SELF_SERVICE_SCALES, "TEST" with 10.0 selects CHECK_WEIGHER, and any other
            // pair, such as 12.0, selects PLAY_STORE.
            if(firmwareVersion == FACTORY_FIRMWARE_VERSION && displayDiagonal == DIAGONAL_SELF_SERVICE_SCALES){
                settings.initDefaultAppConfigType(Settings.AppConfigType.SELF_SERVICE_SCALES)
            }else if(firmwareVersion == FACTORY_FIRMWARE_VERSION && displayDiagonal == DIAGONAL_CHECK_WEIGHER){
                settings.initDefaultAppConfigType(Settings.AppConfigType.CHECK_WEIGHER)
            }else{
                settings.initDefaultAppConfigType(Settings.AppConfigType.PLAY_STORE)
            }

            // Set only on the first-launch branch; a successful runtime load below still returns
            // false.
            runtimeConfigStatus = true

        }else{
            println(">::> App Configuration already ready")
            val configStatus = settings.initRuntimeAppConfig()
            // A failed runtime load is reported only through the callback, not through the return
            // value.
            if(!configStatus){
                settingsCallback?.onFailInitAppConfig()
            }else{
                println("Init Runtime App Configuration SUCCESS")
            }
        }

        return runtimeConfigStatus
    }

    fun checkPermissions(){
        settingsCallback?.onCheckPermissions()
    }

    fun socketsNotEmpty(): Boolean{
        // The printer socket counts only when prefPrinterExistsFlag is set; otherwise the scales
        // socket alone decides.
        return if(settings.prefPrinterExistsFlag){
            socketPrinterNotEmpty() && socketScalesNotEmpty()
        }else{
            socketScalesNotEmpty()
        }
    }

    fun socketPrinterNotEmpty(): Boolean {
        return settings.printDataDevice != null
    }
    fun socketScalesNotEmpty(): Boolean {
        return settings.scalesBleData != null
    }


    var currentSettingResId: Int = -1
    var settingsCallback: SettingsCallback? = null
    private var firmwareVersion = ""
    private var displayDiagonal = 0.0


    private fun doFirstLaunchDoneConfig(){
        settings.tryChangeFlag(Settings.Flag.INIT_APP, true)
    }

    fun doBuyerSellerConfig(isSeller: Boolean){
        settings.tryChangeFlag(Settings.Flag.BUYER_0_SELLER_1, isSeller)
    }

    fun isDoneInitApp(): Boolean {
        // Reads the flag from the enum entry itself, not from the settings instance.
        return Settings.Flag.INIT_APP.value
    }

    fun getUserRole(): String?{
        val role = settings.userRole
        // Also pushes the role to observers with setValue, so this getter must run on the main
        // thread.
        userTypeChange.value = role
        return role
    }

    fun setUserRole(role: String){
        settings.userRole = role
        userTypeChange.value = role
    }

    fun beginToWork() {
        // INIT_APP is set before onWelcomeDone, so the callback already sees initialization as
        // done.
        doFirstLaunchDoneConfig()
        settingsCallback?.onWelcomeDone()
    }

    fun loadInitialDatabase(context: Context, inputXml: InputStream){
        Log.d(TAG, "::loadInitialDatabase")
        // The whole callable runs on an IO thread through subscribeOn, and only the log callbacks
        // run on the main thread. Any exception from the copy or the parser ends in the error
        // branch.
        val disposable = Completable.fromCallable {
            val cacheDir = Utils.filesCacheDB(context)
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            val outputXml = File(cacheDir, "init_database.xml")
            // The source is copied in 8 KB chunks until read returns -1. inputXml is closed
            // here too, on success or error, since the caller cannot know when the copy is done.
            inputXml.use { _ -> FileOutputStream(outputXml).use { it ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (inputXml.read(buffer).also { bytesRead = it } != -1) {
                    it.write(buffer, 0, bytesRead)
                }
                it.flush()
            } }
            val parser = XmlToDatabase()
            val imgFolder = File(context.filesDir, "images")
            if (!imgFolder.exists()) imgFolder.mkdirs()
            // Rebuilds the same cache path that was written to above.
            parser.startParserXmlToDatabase(File(cacheDir, "init_database.xml").absolutePath, imgFolder, context)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Success
                Log.d(TAG, "Success initial DB loading")
            }, {
                // Error
                Log.e(TAG, "Error initial DB loading", it)
            })

        // Registered so that clearing the manager also cancels a load that is still running.
        disposableManager.add(disposable)
    }
}
