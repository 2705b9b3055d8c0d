/*
 * Hosts the settings screen and, on first start, a step-by-step welcome wizard, both drawn into
 * the same content frame. Side-menu entries, the ViewModel's change events and the save/close
 * buttons all go through gotoSettingFragment. That method sets the toolbar via panelDateShow, the
 * menu width via setupSize and the chrome via stateIsWelcome, then swaps in one of the child
 * fragments created in onActivityCreated. While vmSettings reports that setup is not done, the
 * fragment instead loads a bundled starter database and walks the user through gotoWelcomePage
 * with Next and Back, which find the current page by asking which child tag is visible. The host
 * activity must implement Callbacks, which receives exit and product/category save requests.
 */
package com.prinetec.mercuryscales.view.setting

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.Contract.PAGE_SETTINGS_CHECK as PAGE_CHECK_WELCOME
import com.prinetec.mercuryscales.Contract.PAGE_SETTINGS_DATABASE as PAGE_DATABASE_WELCOME
import com.prinetec.mercuryscales.Contract.PAGE_SETTINGS_DEVICES as PAGE_DEVICES_WELCOME
import com.prinetec.mercuryscales.Contract.PAGE_SETTINGS_ROLE as PAGE_WORK_WELCOME
import com.prinetec.mercuryscales.Contract.PAGE_SETTINGS_WIFI as PAGE_WIFI_WELCOME
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.Animated
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.setting.access.AccessFragment
import com.prinetec.mercuryscales.view.setting.ads.AdsSettingFragment
import com.prinetec.mercuryscales.view.setting.ble.BleSettingFragment
import com.prinetec.mercuryscales.view.setting.checkeditor.EditorFragment
import com.prinetec.mercuryscales.view.setting.checkeditor.RoleFragment
import com.prinetec.mercuryscales.view.setting.database.normal.DataBaseFragment
import com.prinetec.mercuryscales.view.setting.database.DatabaseSettingFragment
import com.prinetec.mercuryscales.view.setting.resolution.ResolutionFragment
import com.prinetec.mercuryscales.view.setting.tables.CatFragment
import com.prinetec.mercuryscales.view.setting.tables.ProductFragment
import com.prinetec.mercuryscales.view.setting.wifi.WifiSettingFragment
import com.prinetec.mercuryscales.widget.LeftMenu
import java.util.Locale

/**
 * onCreate, onAttach and onActivityCreated must run before any click or event handler, because
 * those handlers use the lateinit fields imm, vmSettings and the child fragments.
 */
class SettingsFragment: BaseFragment() {

    companion object {
        const val TAG = "SettingsFragment"

        /**
         * Takes no arguments and puts nothing in a Bundle; everything the fragment needs comes
         * from the host activity and the SettingsViewModel.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    var defaultWidth = 0

    val DEV_NO_PRINTER = true

    /**
     * Set in onCreate and read only by hideKeyboard, which runs later from click handlers.
     */
    private lateinit var imm: InputMethodManager

    /**
     * Obtained through the activity in onActivityCreated; the handlers below read the init state,
     * the modes and the events from it.
     */
    private lateinit var vmSettings: SettingsViewModel
    /**
     * Null until onAttach; every call goes through ?., so without a host the request is skipped.
     */
    private var callbacks: Callbacks? = null

    /**
     * Each child page is created once per onActivityCreated, and the same instance is passed to
     * replaceFragmentInFragment every time its page is shown, in both settings and welcome modes.
     */
    private lateinit var bleSettingFragment: BleSettingFragment
    private lateinit var wifiSettingFragment: WifiSettingFragment
    private lateinit var dataBaseFragment: DataBaseFragment
    private lateinit var databaseSettingFragment: DatabaseSettingFragment
    private lateinit var editorFragment: EditorFragment
    private lateinit var roleFragment: RoleFragment
    private lateinit var resolutionFragment: ResolutionFragment
    private lateinit var accessFragment: AccessFragment
    private lateinit var adsSettingFragment: AdsSettingFragment
    private lateinit var productFragment: ProductFragment
    private lateinit var catFragment: CatFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once here so hideKeyboard can reuse it on every click; INPUT_METHOD_SERVICE
        // yields an InputMethodManager, so the cast holds.
        imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast fails at attach time, so a host without Callbacks crashes here with a named
        // message rather than later on a save or exit click.
        try {
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implements ${Callbacks::class.java.name}")
        }
    }

    /**
     * Implemented by the host activity. onSaveProduct and onSetDataProduct receive the shared
     * productFragment so the host can read or fill its fields, while the category calls get no
     * fragment.
     */
    interface Callbacks {
        fun onExitTheSettings()
        fun onSetDataProduct(fr: ProductFragment)
        fun onSetDataCategory()
        fun onSaveProduct(fr: ProductFragment, isCreate: Boolean)
        fun onSaveCategory(isCreate: Boolean)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If there is no AppCompatActivity, the method returns here, before the child fragments,
        // observers and listeners are set up.
        vmSettings =  appCompatActivity?.obtainViewModel(SettingsViewModel::class.java) ?: return
        bleSettingFragment = BleSettingFragment.newInstance()
        wifiSettingFragment = WifiSettingFragment.newInstance()
        dataBaseFragment = DataBaseFragment.newInstance()
        databaseSettingFragment = DatabaseSettingFragment.newInstance()
        editorFragment = EditorFragment.newInstance()
        roleFragment = RoleFragment.newInstance()
        resolutionFragment = ResolutionFragment.newInstance()
        accessFragment = AccessFragment.newInstance()
        adsSettingFragment = AdsSettingFragment.newInstance()
        productFragment = ProductFragment.newInstance()
        catFragment = CatFragment.newInstance()
        // Observing uses viewLifecycleOwner, so the observers are removed together with the view.
        observeLiveData()
        // Each side-menu entry hides the keyboard and the LeftMenu, then posts the switch to a
        // later loop turn, so the Animated click and the menu hide start before the fragment swap.
        // The elvis branch runs only when the click reports a null view.
        requireView().findViewById<LinearLayout>(R.id.containerSettingParams).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingParams)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        // Same pattern as above. When the clicked view is null, the elvis fallback here, as in
        // every entry below, opens the params page.
        requireView().findViewById<LinearLayout>(R.id.containerSettingBt).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingBt)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.containerSettingWifi).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingWifi)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.containerSettingDatabase).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingDatabase)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.containerSettingCheck).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingCheck)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.containerSettingExtra).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingExtra)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.containerSettingAds).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingAds)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.containerSettingResolution).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.containerSettingResolution)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        // The exit button uses the same path; gotoSettingFragment treats its id as a request to
        // leave settings.
        requireView().findViewById<ImageButton>(R.id.buttonExitSettingsAndBackWork).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                requireView().findViewById<LeftMenu>(R.id.leftMenu).hide()
                v?.post {
                    gotoSettingFragment(R.id.buttonExitSettingsAndBackWork)
                } ?: gotoSettingFragment(R.id.containerSettingParams)
            }
        })
        // The LeftMenu opens only once setup is done, so it stays out of reach while the welcome
        // wizard runs.
        requireView().findViewById<View>(R.id.showMenu).setOnClickListener {
            if(vmSettings.isDoneInitApp()) {
                requireView().findViewById<LeftMenu>(R.id.leftMenu).show()
            }
        }
        // Posted so it runs on a later loop turn. Finished setup opens the params page. Otherwise
        // a starter database is loaded from a raw resource chosen by device language: "ru" picks
        // init_database, any other language picks init_database_eng, and the wizard starts on the
        // devices page.
        view?.post {
            if (vmSettings.isDoneInitApp()) {
                gotoSettingFragment(R.id.containerSettingParams)
            } else {
                if(Locale.getDefault().language.equals("ru")) {
                    vmSettings.loadInitialDatabase(requireContext(),
                        requireContext().resources.openRawResource(R.raw.init_database))
                } else {
                    vmSettings.loadInitialDatabase(requireContext(),
                        requireContext().resources.openRawResource(R.raw.init_database_eng))
                }
                gotoWelcomePage(PAGE_DEVICES_WELCOME)
            }
        }
        // Next moves the wizard one page. The order is devices → wifi → database → check → work,
        // or devices → wifi → work when App.IS_MOBILE is true.
        requireView().findViewById<TextView>(R.id.buttonNextWelcome).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                // A click that arrives while the flag is set is dropped. The Handler below clears
                // the flag 500 ms after the accepted click, so two taps 200 ms apart move only one
                // page.
                if (isPreventFrequentClicksNext) return
                isPreventFrequentClicksNext = true
                // The page check runs in a post, on a later loop turn than the click itself.
                requireView().findViewById<TextView>(R.id.buttonNextWelcome).post {
                    Log.d(TAG, "---> ::CLICK::welcome1")
                    // isPageVisible returns Boolean?, hence the == true comparisons. The first
                    // matching page wins, and nothing happens if none of the five tags is visible.
                    if (isPageVisible(PAGE_DEVICES_WELCOME) == true) {
                        // Leaving the devices page requires vmSettings.socketsNotEmpty();
                        // otherwise the page stays and a long toast asks to check device
                        // connections. Permissions are checked in both cases.
                        if (vmSettings.socketsNotEmpty()) {
                            vmSettings.checkPermissions()
                            Log.d(TAG, "---> ::WELCOME::WIFI")
                            gotoWelcomePage(PAGE_WIFI_WELCOME)
                        } else {
                            vmSettings.checkPermissions()
                            Toast.makeText(
                                activity, getString(R.string.txt_check_devices_connects),
                                Toast.LENGTH_LONG).show()
                        }
                    } else if (isPageVisible(PAGE_WIFI_WELCOME) == true) {
                        vmSettings.checkPermissions()
                        Log.d(TAG, "---> ::WELCOME::DATABASE")
                        // Mobile builds jump straight from wifi to the role page, skipping the
                        // database and check pages.
                        if(App.IS_MOBILE) {
                            gotoWelcomePage(PAGE_WORK_WELCOME)
                        } else {
                            gotoWelcomePage(PAGE_DATABASE_WELCOME)
                        }
                    } else if (isPageVisible(PAGE_DATABASE_WELCOME) == true) {
                        vmSettings.checkPermissions()
                        Log.d(TAG, "---> ::WELCOME::CHECK")
                        gotoWelcomePage(PAGE_CHECK_WELCOME)
                    } else if (isPageVisible(PAGE_CHECK_WELCOME) == true) {
                        Log.d("sdfsdf", "а он захотит сюда 1")
                        gotoWelcomePage(PAGE_WORK_WELCOME)
                    } else if (isPageVisible(PAGE_WORK_WELCOME) == true) {
                        Log.d(TAG, "---> ::WELCOME::WORK - INIT DONE!")
                        // The wizard ends only when roleFragment.isConsume is true, and then hands
                        // off to vmSettings.beginToWork; otherwise a short toast is shown and the
                        // page stays.
                        if(roleFragment.isConsume) {
                            vmSettings.beginToWork()
                        } else {
                            Toast.makeText(context, "Выберите тип роли", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Handler() binds to the current thread's looper, here the main thread, so the
                // reset runs on the same thread that reads the flag.
                Handler().postDelayed({ isPreventFrequentClicksNext = false }, 500)
            }
        })
        requireView().findViewById<Button>(R.id.buttonSkipWelcome).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
            }
        })
        // Back mirrors Next but has its own debounce flag, so a quick Next followed by Back are
        // not blocked by each other.
        requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).setOnClickListener(object : Animated.OnClickListener(){
            override fun onClick(v: View?) {
                super.onClick(v)
                hideKeyboard()
                if (isPreventFrequentClicksBack) return
                isPreventFrequentClicksBack = true
                requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).post {
                    Log.d(TAG, "<--- ::CLICK::welcome")
                    // The checks run from the last page backward, and each step undoes one Next.
                    if (isPageVisible(PAGE_WORK_WELCOME) == true) {
                        Log.d(TAG, "<--- ::WELCOME::DATABASE")
                        // On mobile Next skipped the database and check pages, so Back skips them too.
                        gotoWelcomePage(if (App.IS_MOBILE) PAGE_WIFI_WELCOME else PAGE_CHECK_WELCOME)
                    } else if (isPageVisible(PAGE_CHECK_WELCOME) == true) {
                        Log.d(TAG, "<--- ::WELCOME::DATABASE")
                        gotoWelcomePage(PAGE_DATABASE_WELCOME)
                    } else if (isPageVisible(PAGE_DATABASE_WELCOME) == true) {
                        Log.d(TAG, "<--- ::WELCOME::WIFI")
                        gotoWelcomePage(PAGE_WIFI_WELCOME)
                    } else if (isPageVisible(PAGE_WIFI_WELCOME) == true) {
                        Log.d(TAG, "<--- ::WELCOME::DEVICES")
                        gotoWelcomePage(PAGE_DEVICES_WELCOME)
                    } else if (isPageVisible(PAGE_DEVICES_WELCOME) == true) {
                        // The devices page is the first page, so Back there only logs an error.
                        Log.e(TAG, "<--- ::WELCOME::ERROR: is first welcome page")
                    }
                }
                Handler().postDelayed({ isPreventFrequentClicksBack = false }, 500)
            }
        })
        // Save forwards to the host by vmSettings.CUR_FRAG_MODE: the CREATE modes pass true and
        // the EDIT modes pass false. Any other mode, or a null callbacks, makes the click do
        // nothing.
        requireView().findViewById<ImageView>(R.id.btnTableSave).setOnClickListener {
            when (vmSettings.CUR_FRAG_MODE) {
                vmSettings.CAT_FRAG_CREATE -> {
                    callbacks?.onSaveCategory(true)
                }
                vmSettings.CAT_FRAG_EDIT -> {
                    callbacks?.onSaveCategory(false)
                }
                vmSettings.GOOD_FRAG_CREATE -> {
                    callbacks?.onSaveProduct(productFragment, true)
                }
                vmSettings.GOOD_FRAG_EDIT -> {
                    callbacks?.onSaveProduct(productFragment, false)
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.btnFragmentClose).setOnClickListener {
            // Close leaves a product or category editor and returns to the database settings page.
            gotoSettingFragment(R.id.containerSettingDatabase)
        }
    }

    /**
     * Repeats the start-up decision each time onFragmentActivate is called. Coming back before
     * setup is done reloads the starter database and restarts the wizard at the devices page.
     */
    override fun onFragmentActivate() {
        System.out.println("FRAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")

        view?.post {
            if (vmSettings.isDoneInitApp()) {
                gotoSettingFragment(R.id.containerSettingParams)
            } else {
                if(Locale.getDefault().language.equals("ru")) {
                    vmSettings.loadInitialDatabase(requireContext(),
                        requireContext().resources.openRawResource(R.raw.init_database))
                } else {
                    vmSettings.loadInitialDatabase(requireContext(),
                        requireContext().resources.openRawResource(R.raw.init_database_eng))
                }
                gotoWelcomePage(PAGE_DEVICES_WELCOME)
            }
        }
    }

    /**
     * Switches the width of frameSwitchSettings between the settings_menu_closed and
     * settings_menu_opened dimensions. getDimension returns pixels as a Float, which toInt
     * truncates, and the params are set again so the layout applies the new width.
     */
    private fun setupSize(minimize: Boolean) {
        var params = requireView().findViewById<View>(R.id.frameSwitchSettings).layoutParams
        if (minimize) {
            params.width = requireContext().resources.getDimension(R.dimen.settings_menu_closed).toInt()
            requireView().findViewById<View>(R.id.frameSwitchSettings).layoutParams = params
        } else {
            params.width = requireContext().resources.getDimension(R.dimen.settings_menu_opened).toInt()
            requireView().findViewById<View>(R.id.frameSwitchSettings).layoutParams = params
        }
    }

    /**
     * resId is a side-menu view id, the exit button id, or one of the ViewModel's mode constants.
     * Each branch sets the title, toolbar buttons, welcome state and child fragment. Every call,
     * including unknown ids that fall into else, ends by storing resId in
     * vmSettings.currentSettingResId.
     */
    private fun gotoSettingFragment(resId: Int) {
        Log.d(TAG, "::gotoSettingFragment( resId=$resId )")
        // Every welcome page hides frameSwitchSettings, so each settings navigation shows it again
        // first.
        requireView().findViewById<View>(R.id.frameSwitchSettings).visible()
        when (resId) {

            R.id.containerSettingParams -> {
                setupSize(false)
                // Menu pages show exit and back and hide close and save.
                panelDateShow(getString(R.string.title_setting_params), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(roleFragment, R.id.contentFrameFragment,
                    false, true, false, "RoleFragment")
            }

            R.id.containerSettingBt -> {
                setupSize(false)
                panelDateShow(getString(R.string.title_setting_bluetooth), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(bleSettingFragment, R.id.contentFrameFragment,
                    false, true, false, "BleSettingFragment")
            }

            R.id.containerSettingWifi -> {
                setupSize(false)
                panelDateShow(getString(R.string.txt_wi_fi), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(wifiSettingFragment, R.id.contentFrameFragment,
                    false, true, false, "WifiSettingFragment")
            }

            R.id.containerSettingDatabase -> {
                // The database and check pages use the narrow menu width; the other menu pages use
                // the wide one.
                setupSize(true)
                panelDateShow(getString(R.string.txt_database), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(databaseSettingFragment, R.id.contentFrameFragment,
                    false, true, false, DatabaseSettingFragment.TAG)
            }

            R.id.containerSettingCheck -> {
                setupSize(true)
                panelDateShow(getString(R.string.txt_check_label), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(editorFragment, R.id.contentFrameFragment,
                    false, true, false, "EditorFragment")
            }

            R.id.containerSettingExtra -> {
                setupSize(false)
                panelDateShow(getString(R.string.extra_str), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(accessFragment, R.id.contentFrameFragment,
                    false, true, false, "AccessFragment")
            }

            R.id.containerSettingAds -> {
                setupSize(false)
                panelDateShow(getString(R.string.txt_ads), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(adsSettingFragment, R.id.contentFrameFragment,
                    false, true, false, "AdsSettingFragment")
            }

            R.id.containerSettingResolution -> {
                setupSize(false)
                panelDateShow(getString(R.string.txt_resolution), View.VISIBLE,
                    View.VISIBLE, View.GONE, View.GONE)
                stateIsWelcome(false)
                replaceFragmentInFragment(resolutionFragment, R.id.contentFrameFragment,
                    false, true, false, ResolutionFragment.TAG)
            }

            // The editor modes show close and save instead of exit and back. They skip setupSize,
            // so the menu keeps whatever width it had.
            vmSettings.GOOD_FRAG_EDIT -> {
                panelDateShow(getString(R.string.edit_good_title_str), View.GONE,
                    View.GONE, View.VISIBLE, View.VISIBLE)
                stateIsWelcome(false)
                replaceFragmentInFragment(productFragment, R.id.contentFrameFragment,
                    false, true, false, "TablesFragment")
                // Called after the replace so the host fills the shared productFragment for
                // editing; the CREATE branch does not call it.
                callbacks?.onSetDataProduct(productFragment)
            }
            vmSettings.CAT_FRAG_EDIT -> {
                panelDateShow(getString(R.string.edit_cat_title_str), View.GONE,
                    View.GONE, View.VISIBLE, View.VISIBLE)
                stateIsWelcome(false)
                replaceFragmentInFragment(catFragment, R.id.contentFrameFragment,
                    false, true, false, "CatFragment")
                callbacks?.onSetDataCategory()
            }
            vmSettings.CAT_FRAG_CREATE -> {
                panelDateShow(getString(R.string.create_category), View.GONE,
                    View.GONE, View.VISIBLE, View.VISIBLE)
                stateIsWelcome(false)
                replaceFragmentInFragment(catFragment, R.id.contentFrameFragment,
                    false, true, false, "CatFragment")
            }
            vmSettings.GOOD_FRAG_CREATE -> {
                panelDateShow(getString(R.string.create_good_title_str), View.GONE,
                    View.GONE, View.VISIBLE, View.VISIBLE)
                stateIsWelcome(false)
                replaceFragmentInFragment(productFragment, R.id.contentFrameFragment,
                    false, true, false, "TablesFragment")
            }
            vmSettings.SELECT_ROLE -> {
                // SELECT_ROLE hides exit and back with INVISIBLE, which keeps their space, and
                // shows close and save.
                panelDateShow(getString(R.string.txt_welcome_role), View.INVISIBLE,
                    View.INVISIBLE, View.VISIBLE, View.VISIBLE)
                stateIsWelcome(false)
                replaceFragmentInFragment(roleFragment, R.id.contentFrameFragment,
                    false, true, false, "CatFragment")
            }
            R.id.buttonExitSettingsAndBackWork -> {
                // Leaving first returns to the params page unless RoleFragment is already shown.
                // That inner call stores the params id in currentSettingResId, and this outer call
                // then overwrites it. For example, exiting from the Wi-Fi page ends with
                // RoleFragment shown and the exit button id saved.
                if (!isFragmentVisible("RoleFragment")) {
                    gotoSettingFragment(R.id.containerSettingParams)
                }
                callbacks?.onExitTheSettings()
            }
            else -> {
                // nothing
            }
        }
        vmSettings.currentSettingResId = resId
    }

    /**
     * Debounce flags for the welcome Back and Next buttons; each is set on an accepted click and
     * cleared 500 ms later.
     */
    private var isPreventFrequentClicksBack = false
    private var isPreventFrequentClicksNext = false

    /**
     * The arguments are View visibility constants. Despite its name, next controls the exit
     * button; back, close and save control the welcome back button, the close button and the save
     * button.
     */
    fun panelDateShow(title: String, next: Int, back: Int, close: Int, save: Int) {
        requireView().findViewById<TextView>(R.id.textTitleSettings).text = title
        requireView().findViewById<ImageButton>(R.id.buttonExitSettingsAndBackWork).visibility = next
        requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).visibility = back
        requireView().findViewById<ImageView>(R.id.btnFragmentClose).visibility = close
        requireView().findViewById<ImageView>(R.id.btnTableSave).visibility = save
    }

    private fun observeLiveData() {
        // changeFragmentEvent carries a view id or mode constant that is passed straight to
        // gotoSettingFragment.
        vmSettings.changeFragmentEvent.observe(viewLifecycleOwner) {
            gotoSettingFragment(it)
        }
        // Every close event lands on the database settings page.
        vmSettings.closeBaseEvent.observe(viewLifecycleOwner) {
            // TODO уазать нормальное действие
            gotoSettingFragment(R.id.containerSettingDatabase)
        }
    }

    /**
     * Draws one wizard page. It sets the description and the Next label, switches to welcome
     * chrome, hides the settings menu frame and the skip button, then shows the page's child
     * fragment under the tag isPageVisible looks for. Unknown page values change nothing.
     */
    private fun gotoWelcomePage(page: Int) {
        Log.d(TAG, "::gotoWelcomePage( page=$page )")
        when (page) {
            PAGE_DEVICES_WELCOME -> {
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).text = getString(R.string.txt_welcome_devices)
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).gone(false)
                requireView().findViewById<TextView>(R.id.buttonNextWelcome).text = getString(R.string.txt_next)
                stateIsWelcome(true)
                requireView().findViewById<View>(R.id.frameSwitchSettings).gone(true)
                // Back is hidden only on this first page; every later page shows it.
                requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).gone(true)
                requireView().findViewById<Button>(R.id.buttonSkipWelcome).gone(true)
                replaceFragmentInFragment(bleSettingFragment, R.id.contentFrameFragment,
                    false, true, false, "BleSettingFragment")
            }
            PAGE_WIFI_WELCOME -> {
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).text = getString(R.string.txt_welcome_wifi)
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).gone(false)
                requireView().findViewById<TextView>(R.id.buttonNextWelcome).text = getString(R.string.txt_next)
                stateIsWelcome(true)
                requireView().findViewById<View>(R.id.frameSwitchSettings).gone(true)
                requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).gone(false)
                requireView().findViewById<Button>(R.id.buttonSkipWelcome).gone(true)
                replaceFragmentInFragment(wifiSettingFragment, R.id.contentFrameFragment,
                    false, true, false, "WifiSettingFragment")
            }
            PAGE_DATABASE_WELCOME -> {
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).text = getString(R.string.txt_welcome_database)
                // The database and check pages set their description text but keep it hidden.
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).gone(true)
                requireView().findViewById<TextView>(R.id.buttonNextWelcome).text = getString(R.string.txt_next)
                stateIsWelcome(true)
                requireView().findViewById<View>(R.id.frameSwitchSettings).gone(true)
                requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).gone(false)
                requireView().findViewById<Button>(R.id.buttonSkipWelcome).gone(true)
                replaceFragmentInFragment(dataBaseFragment, R.id.contentFrameFragment,
                    false, true, false, "DataBaseFragment")
            }
            PAGE_CHECK_WELCOME -> {
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).text = getString(R.string.txt_welcome_check)
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).gone(true)
                requireView().findViewById<TextView>(R.id.buttonNextWelcome).text = getString(R.string.txt_next)
                stateIsWelcome(true)
                requireView().findViewById<View>(R.id.frameSwitchSettings).gone(true)
                requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).gone(false)
                requireView().findViewById<Button>(R.id.buttonSkipWelcome).gone(true)
                replaceFragmentInFragment(editorFragment, R.id.contentFrameFragment,
                    false, true, false, "EditorFragment")
            }
            PAGE_WORK_WELCOME -> {
                // The last page clears the description and relabels Next with txt_begin_work,
                // because Next here calls beginToWork.
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).text = ""
                requireView().findViewById<TextView>(R.id.textDescriptionWelcome).gone(true)
                requireView().findViewById<TextView>(R.id.buttonNextWelcome).text = getString(R.string.txt_begin_work)
                stateIsWelcome(true)
                requireView().findViewById<View>(R.id.frameSwitchSettings).gone(true)
                requireView().findViewById<ImageButton>(R.id.buttonBackWelcome).gone(false)
                requireView().findViewById<Button>(R.id.buttonSkipWelcome).gone(true)
                replaceFragmentInFragment(roleFragment, R.id.contentFrameFragment,
                    false, true, false, "RoleFragment")
            }
            else -> {
                // nothing
            }
        }
    }

    /**
     * With b true it switches to wizard chrome: the regular toolbar and the Bluetooth menu entry
     * get gone(true), and the welcome toolbar and navigation get gone(false). With b false each is
     * inverted, and the welcome description is also hidden.
     */
    private fun stateIsWelcome(b: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.toolbarFrameSettings).gone(b)
        requireView().findViewById<View>(R.id.toolbarFrameSettingsWelcome).gone(!b)
        if (!b) {
            requireView().findViewById<TextView>(R.id.textDescriptionWelcome).gone(true)
        }
        requireView().findViewById<LinearLayout>(R.id.containerSettingBt).gone(b)
        requireView().findViewById<LinearLayout>(R.id.frameNavigationWelcome).gone(!b)
    }

    /**
     * These tags must match those passed to replaceFragmentInFragment in gotoWelcomePage, or Next
     * and Back will not detect the page. Returns null for a value that is not a welcome page.
     */
    private fun isPageVisible(welcomePage: Int): Boolean? {
        return when(welcomePage) {
            PAGE_DEVICES_WELCOME -> isFragmentVisible("BleSettingFragment")
            PAGE_WIFI_WELCOME -> isFragmentVisible("WifiSettingFragment")
            PAGE_DATABASE_WELCOME -> isFragmentVisible("DataBaseFragment")
            PAGE_CHECK_WELCOME -> isFragmentVisible("EditorFragment")
            PAGE_WORK_WELCOME -> isFragmentVisible("RoleFragment")
            else -> null
        }
    }

    /**
     * Posting defers the hide to a later loop turn, and flags 0 requests a plain hide. Nothing
     * happens if the fragment has no view.
     */
    private fun hideKeyboard() {
        view?.let {
            it.post {
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

}
