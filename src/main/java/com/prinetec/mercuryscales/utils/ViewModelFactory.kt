/*
 * Creates the app's view models from one set of shared dependencies: settings, the category and
 * goods DAOs, the USB manager, two paging repositories, a mode manager and a preset DAO. Callers
 * get the single factory through getInstance, which builds it once from the provide functions.
 * When a view model is requested, create picks the constructor that matches the requested class
 * and passes in only the dependencies that view model needs. Because there is one factory, every
 * view model it builds receives the same dependency objects.
 */
package com.prinetec.mercuryscales.utils

import android.hardware.usb.UsbManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.provideCategoriesPagingRepository
import com.prinetec.mercuryscales.provideCategory
import com.prinetec.mercuryscales.provideGoods
import com.prinetec.mercuryscales.provideGoodsPagingRepository
import com.prinetec.mercuryscales.providePreset
import com.prinetec.mercuryscales.provideSettings
import com.prinetec.mercuryscales.provideUsbManager
import com.prinetec.mercuryscales.provideWeighingModeManager
import com.prinetec.mercuryscales.data.CategoriesPagingLocalRepository
import com.prinetec.mercuryscales.data.GoodsPagingLocalRepository
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.data.category.CategoryViewModel
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.data.goods.GoodsRoomViewModel
import com.prinetec.mercuryscales.data.other.CountingPresetDao
import com.prinetec.mercuryscales.model.domain.ModeManager
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.dialog.DialogViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.load.LoadDataViewModel
import com.prinetec.mercuryscales.view.modifiable.ModifiableViewModel
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.access.AccessViewModel
import com.prinetec.mercuryscales.view.setting.ble.BleSettingViewModel
import com.prinetec.mercuryscales.view.setting.checkeditor.EditorViewModel
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel
import com.prinetec.mercuryscales.view.setting.wifi.WifiViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel

/**
 * The factory holds these dependencies for as long as the shared instance lives. Each one is
 * handed to the view models that need it, not created again for each view model.
 */
class ViewModelFactory(private val settings : Settings,
                       private val categoryDao : CategoryDao,
                       private val goodsDao: GoodsDao,
                       private val usbManager : UsbManager,
                       private val categoriesPagingRepository : CategoriesPagingLocalRepository,
                       private val goodsPagingRepository : GoodsPagingLocalRepository,
                       private val modeManager : ModeManager,
                       private val presetDao: CountingPresetDao) : ViewModelProvider.NewInstanceFactory()
{
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        with(modelClass)
        {
            // Branches are tried from top to bottom and the first match wins. isAssignableFrom is
            // true when modelClass is the listed class or one of its supertypes. So a request for
            // a shared supertype resolves to whichever matching branch comes first. A class that
            // matches no branch throws IllegalArgumentException naming that class.
            val newModel = when
            {
                isAssignableFrom(CategoryViewModel::class.java) -> CategoryViewModel(categoryDao)
                isAssignableFrom(GoodsRoomViewModel::class.java) -> GoodsRoomViewModel(goodsDao)
                isAssignableFrom(LoadDataViewModel::class.java) -> LoadDataViewModel(categoryDao, goodsDao)
                isAssignableFrom(CategoriesViewModel::class.java) -> CategoriesViewModel(categoryDao, goodsDao, settings, categoriesPagingRepository)
                isAssignableFrom(GoodsViewModel::class.java) -> GoodsViewModel(goodsDao, goodsPagingRepository)
                // WorkspaceViewModel is the only view model given the USB manager, the mode
                // manager and the preset DAO.
                isAssignableFrom(WorkspaceViewModel::class.java) -> WorkspaceViewModel(usbManager, modeManager, settings, presetDao)
                isAssignableFrom(BleSettingViewModel::class.java) -> BleSettingViewModel(settings)
                isAssignableFrom(AccessViewModel::class.java) -> AccessViewModel(settings)
                isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(settings)
                isAssignableFrom(EditorViewModel::class.java) -> EditorViewModel(settings)
                isAssignableFrom(ModifiableViewModel::class.java) -> ModifiableViewModel()
                isAssignableFrom(DialogViewModel::class.java) -> DialogViewModel(settings)
                isAssignableFrom(WifiViewModel::class.java) -> WifiViewModel(settings)
                isAssignableFrom(CatViewModel::class.java) -> CatViewModel(categoryDao)
                // ProductViewModel gets the same goodsPagingRepository instance that
                // GoodsViewModel receives.
                isAssignableFrom(ProductViewModel::class.java) -> ProductViewModel(goodsDao, goodsPagingRepository)
                else -> throw IllegalArgumentException("Unknown ViewModel class: ${name}")
            }
            // The cast is unchecked. It holds because each branch builds an instance of the class
            // it tested, and that class is assignable to T.
            return newModel as T
        }
    }


    companion object
    {
        // @Volatile makes a write by one thread visible to threads that read outside the lock. The
        // unsynchronized first check depends on this.
        @Volatile private var sharedInstance: ViewModelFactory? = null

        fun getInstance() : ViewModelFactory
        {
            // This is double-checked locking. The outer check skips the lock once the factory
            // exists. The inner check stops a thread that waited on the lock from building a
            // second instance.
            if (sharedInstance == null)
            {
                synchronized(ViewModelFactory::class)
                {
                    if (sharedInstance == null)
                    {
                        // Dependencies are resolved from App.app only here, on the first call.
                        // Later calls return this same factory.
                        sharedInstance = ViewModelFactory(
                            provideSettings(App.app),
                            provideCategory(App.app),
                            provideGoods(App.app),
                            provideUsbManager(App.app),
                            provideCategoriesPagingRepository(App.app),
                            provideGoodsPagingRepository(App.app),
                            provideWeighingModeManager(),
                            providePreset(App.app))
                    }
                }
            }

            // The value is non-null at this point, because the block above assigns it whenever it
            // was null.
            return sharedInstance!!
        }
    }
}
