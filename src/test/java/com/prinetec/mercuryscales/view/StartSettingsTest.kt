/*
 * Boots MainActivity under Robolectric on a landscape tablet-sized screen. It walks the
 * first-start wizard, later starts with and without saved scales, the hidden settings entry behind
 * five taps and the admin password, each settings menu page, password changes and the role choice.
 * AppHost starts and stops the app around each test, and Ui helpers tap views, wait on conditions
 * and read the stored settings. Wizard steps go through next, which taps Next, waits for the
 * expected page and then lets 600 ms of main-looper clock pass, so the following click is not
 * dropped. login types the digits on the popup's keys, and enterSettings uses it with the default
 * admin password.
 */
package com.prinetec.mercuryscales.view

import android.os.Looper
import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.md5
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Devices
import com.prinetec.mercuryscales.stubs.Ui
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.connectScales
import com.prinetec.mercuryscales.stubs.Ui.find
import com.prinetec.mercuryscales.stubs.Ui.fragments
import com.prinetec.mercuryscales.stubs.Ui.menu
import com.prinetec.mercuryscales.stubs.Ui.page
import com.prinetec.mercuryscales.stubs.Ui.settings
import com.prinetec.mercuryscales.stubs.Ui.shown
import com.prinetec.mercuryscales.stubs.Ui.shownText
import com.prinetec.mercuryscales.stubs.Ui.str
import com.prinetec.mercuryscales.stubs.Ui.tap
import com.prinetec.mercuryscales.stubs.Ui.text
import com.prinetec.mercuryscales.stubs.Ui.touch
import com.prinetec.mercuryscales.stubs.Ui.type
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.categories.CategoriesFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.modifiable.DigitalKeyboardFragment
import com.prinetec.mercuryscales.view.setting.SettingsFragment
import com.prinetec.mercuryscales.view.setting.access.AccessFragment
import com.prinetec.mercuryscales.view.setting.ads.AdsSettingFragment
import com.prinetec.mercuryscales.view.setting.ble.BleSettingFragment
import com.prinetec.mercuryscales.view.setting.checkeditor.EditorFragment
import com.prinetec.mercuryscales.view.setting.checkeditor.RoleFragment
import com.prinetec.mercuryscales.view.setting.database.DatabaseSettingFragment
import com.prinetec.mercuryscales.view.setting.database.normal.DataBaseFragment
import com.prinetec.mercuryscales.view.setting.resolution.ResolutionFragment
import com.prinetec.mercuryscales.view.setting.wifi.WifiSettingFragment
import com.prinetec.mercuryscales.view.toolbar.WorkspaceToolbarFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J1, J2 (the app starts) and J18, J19, J22-J24 (settings), driven through MainActivity's own screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartSettingsTest {
    /**
     * App.IS_MOBILE is reset because the phone-qualified wizard test in this class turns it on.
     */
    @After fun tearDown() { AppHost.stop(); App.IS_MOBILE = false }

    @Test fun j1FirstStartLanguageWizardToMainScreenWithSeedCatalogue() {
        AppHost.start()
        // A start without setUp opens the language choice first, not the settings screen.
        await { shown(R.id.selectLanguageRu) }
        assertFalse(page<SettingsFragment>())
        tap(R.id.selectLanguageRu)
        await { page<BleSettingFragment>() && shown(R.id.buttonNextWelcome) }
        // Choosing Russian is stored as "ru" at once, before the wizard moves on.
        assertEquals("ru", settings.defaultLang)
        // Waits out the click guard before the first Next.
        debounce()
        tap(R.id.buttonNextWelcome) // no scales yet: the devices page stays
        // With no scales connected, Next is refused with a toast asking to check the device
        // connections.
        await { ShadowToast.showedToast(str(R.string.txt_check_devices_connects)) }
        assertTrue(page<BleSettingFragment>())
        // Once the scales are connected, the same Next leads on to the Wi-Fi page.
        connectScales()
        debounce()
        next { page<WifiSettingFragment>() }
        // Back from the Wi-Fi page returns to the devices page. A debounce follows, since Back
        // also starts the 500 ms guard.
        tap(R.id.buttonBackWelcome)
        await { page<BleSettingFragment>() }
        debounce()
        next { page<WifiSettingFragment>() }
        next { page<DataBaseFragment>() }
        next { page<EditorFragment>() }
        // On the last page the Next button carries the begin-work text.
        next { page<RoleFragment>() && text(R.id.buttonNextWelcome) == str(R.string.txt_begin_work) }
        tap(R.id.buttonNextWelcome) // no role chosen yet
        await { ShadowToast.showedToast("Выберите тип роли") }
        // INIT_APP stays false while no role is chosen, so the wizard has not finished.
        assertFalse(Settings.Flag.INIT_APP.value)
        debounce()
        tap(R.id.rbSalesman)
        tap(R.id.buttonNextWelcome)
        // Finishing the wizard opens the categories page with the three seed categories and no
        // separate seed call.
        await { page<CategoriesFragment>() && shownText("Фрукты") && shownText("Овощи") && shownText("Орехи") }
        // INIT_APP becoming true is what lets a later start skip the wizard.
        assertTrue(Settings.Flag.INIT_APP.value)
        assertFalse(page<SettingsFragment>())
    }

    /**
     * On a phone the wizard goes from Wi-Fi straight to the role page, skipping the database and
     * editor pages.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    fun wizardOnPhoneSkipsDatabaseAndLabelPages() {
        AppHost.start()
        assertTrue(App.IS_MOBILE)
        tap(R.id.selectLanguageEn)
        await { page<BleSettingFragment>() && shown(R.id.buttonNextWelcome) }
        debounce()
        connectScales()
        debounce()
        next { page<WifiSettingFragment>() }
        next { page<RoleFragment>() }
        tap(R.id.buttonNextWelcome) // the phone's role is the seller without a choice
        await { page<CategoriesFragment>() && !page<SettingsFragment>() }
        assertTrue(Settings.Flag.INIT_APP.value)
    }

    @Test fun j2LaterStartOnMainScreenWithSavedScalesWeighing() {
        AppHost.start(setUp = true, weightKg = 1.25)
        // With setUp and a weight, the start lands on the main screen with its three fragments,
        // and the reading is shown to three decimals.
        await { page<CategoriesFragment>() && page<DigitalKeyboardFragment>() && page<WorkspaceToolbarFragment>() && text(R.id.textCurWeight) == "1.250" }
        assertFalse(shown(R.id.selectLanguageRu) || page<SettingsFragment>())
    }

    @Test fun j2LaterStartWithoutSavedScalesShowsNoScalesDialog() {
        AppHost.start(setUp = true)
        // The saved scales are cleared before the stop, so the next start finds the app set up but
        // with no scales.
        settings.scalesBleData = null
        AppHost.stop()
        AppHost.start() // the app data kept: set up, no scales saved
        // The no-scales message shows over the categories page instead of the wizard.
        await { page<CategoriesFragment>() && shownText(str(R.string.no_scales)) }
    }

    @Test fun j18FiveTapsAndAdminPasswordOpenSettings() {
        AppHost.start(setUp = true)
        // Four taps, then more than 2 s idle, so the counter restarts and the fifth tap on its own
        // opens no login, as the next check shows.
        repeat(4) { tap(R.id.buttonSettings) }
        AppHost.run(2200) // the count starts again after 2 s
        tap(R.id.buttonSettings)
        AppHost.run(2200)
        assertFalse(shown(R.id.editEnterDigits))
        login("111111")
        // A wrong password shows no_access and leaves the settings closed.
        await { shownText(str(R.string.no_access)) }
        assertFalse(page<SettingsFragment>())
        // Waits past the 2 s window, so the five taps of the next login count from zero.
        AppHost.run(2200)
        login(Settings.ADMIN_PASSWORD_DEFAULT)
        await { page<SettingsFragment>() && page<RoleFragment>() }
        // While both passwords are still the defaults, both default-password toasts are shown on
        // entry.
        assertTrue(ShadowToast.showedToast(str(R.string.default_pwd_admin_msg)))
        assertTrue(ShadowToast.showedToast(str(R.string.default_pwd_operator_msg)))
    }

    @Test fun j19MenuOpensEachPageAndExitReconnects() {
        AppHost.start(setUp = true, weightKg = 1.25)
        await { text(R.id.textCurWeight) == "1.250" }
        enterSettings()
        for ((entry, cls) in listOf(R.id.containerSettingBt to BleSettingFragment::class.java,
                R.id.containerSettingWifi to WifiSettingFragment::class.java,
                R.id.containerSettingDatabase to DatabaseSettingFragment::class.java,
                R.id.containerSettingCheck to EditorFragment::class.java,
                R.id.containerSettingExtra to AccessFragment::class.java,
                R.id.containerSettingAds to AdsSettingFragment::class.java,
                R.id.containerSettingResolution to ResolutionFragment::class.java,
                R.id.containerSettingParams to RoleFragment::class.java)) {
            menu(entry)
            // A fragment can stay added while hidden, so the check needs it visible and its view
            // shown, not just present.
            await { fragments().any { cls.isInstance(it) && it.isVisible && it.requireView().isShown } }
            if (cls == AdsSettingFragment::class.java) assertTrue(shownText("Настройки рекламы пока недоступны")) // J24
        }
        val scales = Devices.scales!!
        // bluetoothGatts lists the GATT connections opened to the scales device, so its size
        // counts connection tries.
        val tries = Shadow.extract<ShadowBluetoothDevice>(scales.device).bluetoothGatts
        scales.powerOff() // the link drops; the service's own retry comes 5 s later
        // The size is taken after the power-off, so only tries made from here on count.
        val before = tries.size
        tap(R.id.buttonExitSettingsAndBackWork)
        // The 2 s limit is shorter than the service's 5 s retry, so the new try must come from
        // leaving the settings.
        await(2000) { page<CategoriesFragment>() && !page<SettingsFragment>() && tries.size > before }
        scales.powerOn()
        scales.weightKg = 2.5
        // The new weight of 2.5 kg shown as 2.500 proves the link is back and readings flow again.
        await { text(R.id.textCurWeight) == "2.500" }
    }

    @Test fun j22NewAdminPasswordStoredAndOpensSettingsNextTime_tareFlagStored() {
        AppHost.start(setUp = true)
        // The tare flag reaches the categories view model as true before it is changed.
        assertEquals(true, AppHost.activity.obtainViewModel(CategoriesViewModel::class.java).controlTareUiEvent.value)
        enterSettings()
        menu(R.id.containerSettingExtra)
        changePassword("123456", "654321", "654321", "Пароль доступа в Настройки изменен успешно")
        // The new password is stored as its md5 hash.
        assertEquals(md5("654321"), settings.adminPassword)
        assertTrue(settings.prefTareFlag)
        tap(R.id.checkBoxTareSetting)
        // The checkbox writes prefTareFlag at once, before the settings are left.
        assertFalse(settings.prefTareFlag)
        tap(R.id.buttonExitSettingsAndBackWork)
        await { page<CategoriesFragment>() && !page<SettingsFragment>() }
        AppHost.run(2200)
        // Clears the recorded toasts, so the check below sees only those shown by the next login.
        ShadowToast.reset()
        login("654321")
        await { page<SettingsFragment>() && page<RoleFragment>() }
        AppHost.run(300)
        // With the admin password changed, the default-password warning is no longer shown.
        assertFalse(ShadowToast.showedToast(str(R.string.default_pwd_admin_msg)))
    }

    @Test fun passwordChangeRefusedForWrongCurrentShortAndMismatch() {
        AppHost.start(setUp = true)
        enterSettings()
        menu(R.id.containerSettingExtra)
        // Each refused change is checked by its message, in the order wrong current, too short
        // (five characters), and mismatched repeat.
        changePassword("111111", "654321", "654321", "Текущий пароль не верен")
        changePassword("123456", "12345", "12345", "Пароль должен быть длинной не меньше 6 символов")
        changePassword("123456", "654321", "654322", "Введенные пароли не совпадают")
        // After all three refusals the stored password still equals the default.
        assertEquals(settings.adminPasswordDefault, settings.adminPassword)
    }

    @Test fun j23CustomerRoleStoredAndHidesModeSpinner() {
        AppHost.start(setUp = true)
        // As seller, the mode spinner is shown before the role changes.
        await { shown(R.id.spinnerLayer) }
        enterSettings() // opens on the params (role) page
        tap(R.id.rbCustomer)
        // Tapping the customer button stores the role at once, without leaving the page.
        assertEquals("customer", settings.userRole)
        tap(R.id.buttonExitSettingsAndBackWork)
        await { page<CategoriesFragment>() && !page<SettingsFragment>() }
        // Back at work, the customer role hides the mode spinner.
        assertFalse(shown(R.id.spinnerLayer))
    }

    /** A wizard step forward. */
    private fun next(page: () -> Boolean) { tap(R.id.buttonNextWelcome); await(done = page); debounce() }
    /** Next and Back ignore a click within 500 ms (of the looper's clock) of the last. */
    private fun debounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /** The admin login with [pass] typed on the popup's digit keys. */
    private fun login(pass: String) = Ui.login(pass) {
        // The array is indexed by digit, so keys[7] is R.id.btn7.
        val keys = intArrayOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)
        // c - '0' turns a digit character into its index, for example '6' gives 6. A non-digit
        // would fall outside the array.
        for (c in pass) touch(find(keys[c - '0']))
        // Confirms that every touch reached the field before Ui.login goes on.
        assertEquals(pass, text(R.id.editEnterDigits))
    }

    private fun enterSettings() {
        login(Settings.ADMIN_PASSWORD_DEFAULT)
        await { page<SettingsFragment>() && page<RoleFragment>() }
    }

    private fun changePassword(cur: String, new: String, repeat: String, message: String) {
        // Waits for the password form on the access page before typing.
        await { shown(R.id.btnChangePass) }
        type(R.id.curPass, cur)
        type(R.id.newPass, new)
        type(R.id.repeatPass, repeat)
        tap(R.id.btnChangePass)
        // Each outcome, success or refusal, is shown as text, so the message identifies it.
        await { shownText(message) }
    }
}
