/*
 * Shows the category list of the scales workspace and swaps it for a product panel when a product
 * is picked or found by code. It takes four activity-scoped view models: categories, BLE settings,
 * workspace and modifiable. It must get all four before it hides the panel, registers its LiveData
 * observers and asks for the categories. Workspace LiveData feeds two flags, and the print button
 * reads them before it asks the modifiable model to print. Category clicks go back to the
 * categories view model, whose product events drive changeGoodInfoState between the grid and the
 * panel. On mobile in SIMPLE mode, a product also sends the activity to its product page.
 */
package com.prinetec.mercuryscales.view.categories

import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.prinetec.mercuryscales.App.Companion.IS_MOBILE
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.toPrice
import com.prinetec.mercuryscales.view.MainActivity
import com.prinetec.mercuryscales.view.MainActivity.MobileNavigation
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.modifiable.ModifiableViewModel
import com.prinetec.mercuryscales.view.setting.ble.BleSettingViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel

import kotlinx.android.synthetic.main.fragment_categories.*

import java.io.File

class CategoriesFragment : BaseFragment() {

    companion object {
        const val TAG = "CategoriesFragment"
        fun newInstance() = CategoriesFragment()
    }

    enum class GoodInfoState {
        SHOWED, HIDDEN
    }

    /**
     * Records which of the two panels is showing; initUI reads it to hide the product panel when
     * it was left showing.
     */
    private var stateGoodInfo: GoodInfoState = GoodInfoState.HIDDEN
    private lateinit var categoryAdapter: CategoriesAdapter
    private lateinit var vmCategories: CategoriesViewModel
    private lateinit var vmBle: BleSettingViewModel
    private lateinit var vmWorkspace: WorkspaceViewModel
    private lateinit var vmModifiable: ModifiableViewModel
    /**
     * Written only by the productStatus observer and read by the print button's click listener.
     */
    var isAllRightForPrint = false
    private var isTareButtonVisible = false
    /**
     * Mirrors the latest printerIndication value, which the print button checks before printing.
     */
    var isPrinterWorked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each lookup returns early if no activity is attached, so initUI and the observers never
        // run and later lateinit view models stay unset. The view models are obtained first
        // because initUI and observeLiveData use them.
        vmCategories = appCompatActivity?.obtainViewModel(
            CategoriesViewModel::class.java) ?: return

        vmBle = appCompatActivity?.obtainViewModel(
            BleSettingViewModel::class.java) ?: return

        vmWorkspace = appCompatActivity?.obtainViewModel(
            WorkspaceViewModel::class.java) ?: return

        vmModifiable = appCompatActivity?.obtainViewModel(
            ModifiableViewModel::class.java) ?: return

        initUI()
        observeLiveData()
        // The loaded categories come back through categoriesLiveData, whose observer was
        // registered just above, and that observer builds the grid adapter.
        vmCategories.loadCategories()
        vmCategories.controlTareButtonUI()
    }

    private fun controlTareButtonVisibility(visible: Boolean) {
        println("::> controlTareButtonVisibility(visible = $visible)")
    }

    private fun initUI() {
        if(stateGoodInfo != GoodInfoState.HIDDEN) {
            changeGoodInfoState(GoodInfoState.HIDDEN)
        }
    }
    private fun observeLiveData() {
        vmWorkspace.printerIndication.observe(viewLifecycleOwner) {
            isPrinterWorked = it
        }
        // Отслеживаем признак возможности печати
        vmWorkspace.productStatus.observe(viewLifecycleOwner) {
            // Printing is allowed only when the product status is alright and the current weight
            // is above 0.04. For example, a weight of 0.04 gives false, while 0.05 with an alright
            // status gives true.
            isAllRightForPrint = if(!it.isAlright() || vmWorkspace.weightDoubleCurr <= 0.04) {
                false
            } else {
                true
            }
        }
        // Если нажата кнока печати, проверяем, есть ли ошибна на весах/принтере
        printButton.setOnClickListener {
            // Printing needs three things: the print flag, printerIsUsed(), and a working printer
            // indication. If any one fails, the tap does nothing.
            if(isAllRightForPrint) {
                if(vmWorkspace.printerIsUsed()) {
                    if (isPrinterWorked) {
                        vmModifiable.callPrint()
                    }
                }
            }
        }

        navigateToCodeSearch.setOnClickListener {
            (requireActivity() as MainActivity).mobileNavigation(MobileNavigation.SearchCodePage)
        }
        navigateToWordSearch.setOnClickListener {
            (requireActivity() as MainActivity).mobileNavigation(MobileNavigation.SearchWordPage)
        }

        vmCategories.categoriesLiveData.observe(viewLifecycleOwner) {
            // Every emission builds a fresh adapter from the emitted list, so the grid always
            // shows the latest categories.
            setupAdapter(it as ArrayList<Category>)
        }

        vmCategories.searchProductByCodeEvent.observe(viewLifecycleOwner) {
            // A null search result means no product was found, so the product panel is hidden and
            // the category grid shows again.
            if(it == null) {
                changeGoodInfoState(GoodInfoState.HIDDEN)
                if(IS_MOBILE) {
                    when (vmWorkspace.currentMode.value) {
                        WorkspaceViewModel.ScalesMode.SIMPLE -> {}
                        else -> {}
                    }
                }
            } else {
                changeGoodInfoState(GoodInfoState.SHOWED, it.name, it.pic, it.price)
                if(IS_MOBILE) {
                    when (vmWorkspace.currentMode.value) {
                        // Only SIMPLE mode moves to the product page on mobile; in the other
                        // modes the info stays on this screen.
                        WorkspaceViewModel.ScalesMode.SIMPLE -> {
                            (requireActivity() as MainActivity)
                                .mobileNavigation(MobileNavigation.ShowProductPage)
                        }
                        else -> {}
                    }
                }
            }
        }

        // A selected product is handled like a found product: a non-null value shows its name,
        // picture and price, and null falls through to run and hides the panel.
        vmCategories.onSelectProduct.observe(viewLifecycleOwner) {
            it?.let {
                changeGoodInfoState(GoodInfoState.SHOWED, it.name, it.pic, it.price)
                if(IS_MOBILE) {
                    when (vmWorkspace.currentMode.value) {
                        WorkspaceViewModel.ScalesMode.SIMPLE -> {
                            (requireActivity() as MainActivity)
                                .mobileNavigation(MobileNavigation.ShowProductPage)
                        }
                        else -> {}
                    }
                }
            } ?: run {
                changeGoodInfoState(GoodInfoState.HIDDEN)
                if(IS_MOBILE) {
                    when (vmWorkspace.currentMode.value) {
                        WorkspaceViewModel.ScalesMode.SIMPLE -> {}
                        else -> {}
                    }
                }
            }
        }

        vmCategories.controlTareUiEvent.observe(viewLifecycleOwner) {
            controlTareButtonVisibility(it)
        }

        vmWorkspace.clearToolbarChosenProduct.observe(viewLifecycleOwner) {
        }

        vmWorkspace.statusTareUi.observe(viewLifecycleOwner) {
        }
    }

    private fun setupAdapter(categoryList: ArrayList<Category>) {
        // A new adapter replaces the old one each time. context!! throws if the fragment is not
        // attached when the list arrives.
        categoryAdapter = CategoriesAdapter(context!!, categoryList)
        gvCategories.adapter = categoryAdapter
        gvCategories.numColumns = 1
        // The click looks up the category id through the adapter's items at the clicked position
        // and passes it to checkCategory.
        gvCategories.setOnItemClickListener { parent, view, position, id ->
            vmCategories.checkCategory(categoryAdapter.items[position].id)
        }
    }

    /**
     * Tints the button's background black with SRC_ATOP on ACTION_DOWN and clears the filter on
     * ACTION_UP. invalidate() redraws the button after each change, and the listener returns the
     * result of performClick.
     */
    fun buttonEffect(button: View) {
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.background.setColorFilter(
                        ContextCompat.getColor(v.context, R.color.Black),
                        PorterDuff.Mode.SRC_ATOP
                    )
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    v.background.clearColorFilter()
                    v.invalidate()
                }
            }
            v?.performClick() ?: false
        }
    }

    /**
     * The defaults let HIDDEN calls pass only the state; their empty pic makes setPicture show the
     * no_photo drawable.
     */
    private fun changeGoodInfoState(state: GoodInfoState, name: String = "", pic: String = "", price: Double = 0.0) {
        Log.i("CategoriesFragment", "GoodInfoState.$state")
        stateGoodInfo = state
        when(state) {
            GoodInfoState.HIDDEN -> {
                hideProductInfo(pic)
            }
            GoodInfoState.SHOWED -> {
                showProductInfo(name, price, pic)
            }
        }
    }

    private fun hideProductInfo(pic: String) {
        // Safe calls on the synthetic views let this run without throwing if the layout's views
        // are not present.
        gvCategories?.visibility = View.VISIBLE
        goodInfoLayout?.visibility = View.INVISIBLE
        goodInfoName?.text = ""
        setPicture(pic)
    }

    private fun showProductInfo(name: String, price: Double, pic: String) {
        gvCategories?.visibility = View.INVISIBLE
        goodInfoLayout?.visibility = View.VISIBLE
        // Builds two lines: the product name, then the price label, the price formatted by
        // toPrice, and the per-kilogram currency string.
        goodInfoName?.text = "$name\n" +
                "${getString(R.string.price)}: " +
                price.toPrice() + " " +
                getString(R.string.rub_kg)
        setPicture(pic)
    }

    private fun setPicture(pic: String) {
        goodInfoPicture?.run {
            // An empty name goes straight to the no_photo placeholder, without a file lookup.
            if (pic == "") {
                Log.e("GoodInfoState", "setPicture -> no_photo (1)")
                setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.no_photo)
                )
            } else {
                // The picture name is appended to Utils.imagesPath as it is, so pic must be a file
                // name relative to that folder.
                val pathPicture = Utils.imagesPath(requireContext()) + pic
                File(pathPicture).run {
                    // A missing file also falls back to no_photo, so an image that was named but
                    // never stored does not leave the old picture showing.
                    if (exists()) {
                        Log.e("GoodInfoState", "setPicture -> $pic")
                        setImageBitmap(BitmapFactory.decodeFile(absolutePath))
                    } else {
                        Log.e("GoodInfoState", "setPicture -> no_photo (2)")
                        setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.no_photo
                            )
                        )
                    }
                }
            }
        }
    }
}
