package com.prinetec.mercuryscales.view.setting

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.service.BleService
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Devices
import com.prinetec.mercuryscales.stubs.Ui.addApples
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.find
import com.prinetec.mercuryscales.stubs.Ui.openSettings
import com.prinetec.mercuryscales.stubs.Ui.row
import com.prinetec.mercuryscales.stubs.Ui.rows
import com.prinetec.mercuryscales.stubs.Ui.settings
import com.prinetec.mercuryscales.stubs.Ui.shown
import com.prinetec.mercuryscales.stubs.Ui.shownText
import com.prinetec.mercuryscales.stubs.Ui.tap
import com.prinetec.mercuryscales.stubs.Ui.tapRow
import com.prinetec.mercuryscales.stubs.Ui.tapText
import com.prinetec.mercuryscales.stubs.Ui.text
import com.prinetec.mercuryscales.stubs.Ui.type
import com.prinetec.mercuryscales.utils.AuthMethod
import com.prinetec.mercuryscales.utils.Capability
import com.prinetec.mercuryscales.utils.CipherMethod
import com.prinetec.mercuryscales.utils.KeyManagementAlgorithm
import com.prinetec.mercuryscales.utils.WifiCapabilityParser
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** J20 Bluetooth page and J21 Wi-Fi page, reached as a user does: the welcome wizard or 5 taps + admin password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class BtWifiPagesTest {
    /**
     * The host is stopped after every test because each test starts it again with its own options.
     */
    @After fun tearDown() = AppHost.stop()

    /**
     * The remembered scales are forgotten, which closes their GATT, and are found again by an LE
     * scan. The scan stops both on a second tap and when its period ends. The scales are then
     * picked from the list, and their new weight must reach the main screen.
     */
    @Test fun j20ScalesForgottenThenFoundConnectedRememberedAndWeighing() {
        AppHost.start(setUp = true, weightKg = 1.25)
        settingsPage(R.id.containerSettingBt)
        // Waits until the remembered scales are on the page before forgetting them.
        await { text(R.id.activeAddressScales) == Devices.scales!!.address }
        tap(R.id.ivDeleteDeviceScales)
        // button1 is the positive button of the confirmation dialog.
        tap(android.R.id.button1)
        await { settings.scalesBleData == null && shown(R.id.buttonSearchScales) && !shown(R.id.ivDeleteDeviceScales) }
        assertTrue(Shadow.extract<ShadowBluetoothGatt>(Devices.scales!!.gatt!!).isClosed)
        tap(R.id.buttonSearchScales)
        await { rows(R.id.listViewSearchScales) == 1 && rowText(R.id.listViewSearchScales, R.id.textItemName) == "PrinetecWS" }
        tap(R.id.buttonSearchScales) // stop on request
        // No LE scan may still be active once the button is back to its idle text.
        await { scans() == 0 && text(R.id.buttonSearchScales) == "Поиск" }
        tap(R.id.buttonSearchScales)
        // A new search gives exactly one active scan and lists the same scales again.
        await { scans() == 1 && rows(R.id.listViewSearchScales) == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)) // the scan period runs out
        await { scans() == 0 && text(R.id.buttonSearchScales) == "Поиск" }
        // Tapping the row's container picks that device.
        tapRow(R.id.listViewSearchScales, 0, R.id.container)
        await { text(R.id.activeAddressScales) == Devices.scales!!.address && text(R.id.scaleStatusText) == "В сети" }
        assertEquals(Devices.scales!!.address, settings.scalesBleData!!.address)
        Devices.scales!!.weightKg = 2.5
        tap(R.id.buttonExitSettingsAndBackWork)
        // startsWith keeps the check independent of how many decimals the weight field shows.
        await { shown(R.id.textCurWeight) && text(R.id.textCurWeight).startsWith("2.5") }
    }

    /**
     * The printer is listed by the search, then picked. Discovery must be off once it is
     * connected.
     */
    @Test fun j20PrinterDiscoveredConnectedRemembered() {
        AppHost.start(setUp = true)
        settingsPage(R.id.containerSettingBt)
        await { shown(R.id.buttonSearchPrinter) }
        tap(R.id.buttonSearchPrinter)
        await { rows(R.id.listViewSearchPrinter) == 1 && rowText(R.id.listViewSearchPrinter, R.id.textItemName) == "Serial Port Device" }
        tapRow(R.id.listViewSearchPrinter, 0, R.id.container)
        await { text(R.id.activeAddressPrinter) == Devices.printer!!.address && text(R.id.printerStatusText) == "В сети" }
        assertEquals(Devices.printer!!.address, settings.printDataDevice!!.address)
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
    }

    @Test fun j20ForgetPrinter() {
        AppHost.start(setUp = true, printer = true)
        settingsPage(R.id.containerSettingBt)
        await { text(R.id.activeAddressPrinter) == Devices.printer!!.address }
        tap(R.id.ivDeleteDevicePrinter)
        tap(android.R.id.button1)
        await { settings.printDataDevice == null && shown(R.id.buttonSearchPrinter) && !shown(R.id.ivDeleteDevicePrinter) }
    }

    @Test fun j20PrinterExistsFlagStoredAndPrintKeyFollows() {
        AppHost.start(setUp = true, printer = true, weightKg = 1.25)
        settingsPage(R.id.containerSettingBt)
        await { shown(R.id.layoutSocketPrinter) }
        tap(R.id.printerExits)
        await { !shown(R.id.layoutSocketPrinter) }
        assertFalse(settings.prefPrinterExistsFlag)
        tap(R.id.buttonExitSettingsAndBackWork)
        addApples()
        await { shownText("7") }
        tapText("7")
        await { shownText("89.90") }
        // Lets the sale settle before printing is asked for.
        AppHost.run(1500)
        tapText("Печать")
        // Gives the print path time to send something, so that zero labels is a real result.
        AppHost.run(4000)
        assertEquals(0, Devices.printer!!.labels.size)
    }

    /**
     * A first start with no set-up. Bluetooth is disabled before the language is chosen, so the
     * page opens in its off state. Clicking the switch must turn the adapter on and change the
     * switch text.
     */
    @Test fun j20BluetoothOffPageAsksToTurnItOn() {
        AppHost.start()
        BluetoothAdapter.getDefaultAdapter().disable()
        tapText("Русский")
        await { shown(R.id.switchBltStatus) }
        val sw = find(R.id.switchBltStatus) as Switch
        assertFalse(sw.isChecked)
        assertEquals("Bluetooth выключен", sw.text.toString())
        sw.performClick()
        await { BluetoothAdapter.getDefaultAdapter().isEnabled && sw.text.toString() == "Bluetooth включён" }
    }

    /**
     * After the link ends with status 257, its GATT must be closed. With the scales powered off,
     * the 5 s timer keeps opening new GATTs and must close each old one. Once the service is
     * unbound, no further GATT may appear.
     */
    @Test fun j20ScalesLinkLeavesNoGattOpenAndStopsWhenUnbound() {
        AppHost.start(setUp = true)
        val scales = Devices.scales!!
        fun gatts() = shadowOf(scales.device).bluetoothGatts.toList()
        fun closed(g: BluetoothGatt) = Shadow.extract<ShadowBluetoothGatt>(g).isClosed
        await { scales.gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).isConnected } == true }
        val first = scales.gatt!!
        // The disconnect is pushed straight into the app's own GATT callback through the shadow.
        Shadow.extract<ShadowBluetoothGatt>(first).gattCallback.onConnectionStateChange(first, 257, BluetoothProfile.STATE_DISCONNECTED) // the link ends with status 257
        assertTrue(closed(first))
        scales.powerOff() // out of range: the 5 s timer tries again
        // Three GATTs means the first one plus at least two retries, which the longer wait leaves
        // room for.
        await(12000) { gatts().size >= 3 }
        // Only the newest GATT may still be open; every earlier one must be closed.
        assertTrue(gatts().dropLast(1).all { closed(it) })
        // Reads the activity's private serviceBle field by reflection and unbinds it directly.
        ReflectionHelpers.getField<BleService>(AppHost.activity, "serviceBle").onUnbind(null) // unbound while the timer runs
        val n = gatts().size
        // 6 s is longer than one retry period, so a timer still running would add a GATT.
        AppHost.run(6000)
        assertEquals(n, gatts().size)
    }

    @Test fun j21NetworksListedWithTheirSecurity() {
        wifiPage()
        assertEquals(listOf("MercuryShop", "MercuryGuest"), (0..1).map { rowView(R.id.wifiListRecycler, it, R.id.SSID).let { v -> (v as TextView).text.toString() } })
        // Icons are compared by constantState, because each getDrawable call gives its own
        // Drawable object.
        fun lock(n: Int) = (rowView(R.id.wifiListRecycler, n, R.id.imageIsLock) as ImageView).drawable.constantState
        assertEquals(AppHost.app.getDrawable(R.drawable.ic_baseline_lock_24)!!.constantState, lock(0))
        assertEquals(AppHost.app.getDrawable(R.drawable.ic_baseline_lock_open_24)!!.constantState, lock(1))
    }

    @Test fun j21SecuredNetworkAsksPasswordAndConnects() {
        wifiPage()
        // The wrong password goes first and the right one second. Each round starts again from the
        // list row.
        for (pass in listOf("wrong-one", "scales2024")) {
            tapRow(R.id.wifiListRecycler, 0, R.id.container)
            type(R.id.edit, pass)
            tap(R.id.next)
            // The first round ends on a refusal and the second on a join.
            await { Devices.wifi!!.refused.isNotEmpty() || Devices.wifi!!.joined != null }
        }
        // Only the one wrong try was refused.
        assertEquals(listOf("MercuryShop"), Devices.wifi!!.refused)
        await { text(R.id.switchWifi) == "Подключено (MercuryShop)" && text(R.id.ip_address) == "192.168.1.57" }
        assertEquals(Devices.wifi!!.secured, Devices.wifi!!.joined)
        assertEquals(1, rows(R.id.wifiListRecycler)) // the connected one leaves the list
    }

    /**
     * Tapping the open network joins it at once; no password field is shown.
     */
    @Test fun j21OpenNetworkConnectsWithoutPassword() {
        wifiPage()
        tapRow(R.id.wifiListRecycler, 1, R.id.container)
        await { text(R.id.switchWifi) == "Подключено (MercuryGuest)" }
        assertEquals(Devices.wifi!!.open, Devices.wifi!!.joined)
        assertFalse(shown(R.id.edit))
    }

    // ---- helpers ----
    private fun rowView(list: Int, n: Int, id: Int): View = row(list, n).findViewById(id)
    /**
     * Reads the text of view id in the list's first row only.
     */
    private fun rowText(list: Int, id: Int) = (rowView(list, 0, id) as TextView).text.toString()
    /**
     * Counts the scans running on the default adapter's LE scanner.
     */
    private fun scans() = Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.size

    /** Settings (5 taps + admin password), then the page [menu] from the left menu. */
    private fun settingsPage(menu: Int) {
        openSettings(menu)
        // The switch to wait for depends on the page: the Bluetooth switch for the Bluetooth page,
        // the Wi-Fi switch for any other.
        await { shown(if (menu == R.id.containerSettingBt) R.id.switchBltStatus else R.id.switchWifi) }
    }

    private fun wifiPage() {
        AppHost.start(setUp = true, printer = true)
        settingsPage(R.id.containerSettingWifi)
        await { rows(R.id.wifiListRecycler) == 2 }
    }
}

/** WifiCapabilityParser on the capability strings of scan results, and Capability's checks built on it. */
class WifiCapabilityParserTest {
    /**
     * One parser serves every check; each call gets its capability string passed in.
     */
    private val parser = WifiCapabilityParser()

    @Test fun readsWpa2WepOpenAndMixed() {
        // The WPA2 and RSN tokens each give a WPA2-PSK-CCMP capability, so the two equal entries
        // are both kept.
        assertEquals(listOf(Capability(AuthMethod.WPA2, KeyManagementAlgorithm.PSK, CipherMethod.CCMP), Capability(AuthMethod.WPA2, KeyManagementAlgorithm.PSK, CipherMethod.CCMP)),
            parser.parseCapabilities("[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]"))
        // A lone [WEP] gives Capability.WEP, and a string with only [ESS] gives Capability.NONE.
        assertEquals(listOf(Capability.WEP), parser.parseCapabilities("[WEP][ESS]"))
        assertEquals(listOf(Capability.NONE), parser.parseCapabilities("[ESS]"))
        // Each token with TKIP+CCMP is read as CCMP. The result lists WPA2 before WPA even though
        // WPA comes first in the string, and [WPS] adds nothing.
        assertEquals(listOf(Capability(AuthMethod.WPA2, KeyManagementAlgorithm.PSK, CipherMethod.CCMP), Capability(AuthMethod.WPA, KeyManagementAlgorithm.PSK, CipherMethod.CCMP)),
            parser.parseCapabilities("[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS][WPS]"))
        // The static checks work on the raw string and give true or false for one kind of
        // security.
        assertTrue(Capability.hasCapabilityNone("[ESS]") && !Capability.hasCapabilityNone("[WEP][ESS]"))
        assertTrue(Capability.hasCapabilityWpa2("[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]") && !Capability.hasCapabilityWpa2("[WPA-PSK-TKIP][ESS]"))
        assertTrue(Capability.hasCapabilityWep("[WEP][ESS]") && !Capability.hasCapabilityWep("[WPA2-PSK-CCMP][ESS]"))
    }
}
