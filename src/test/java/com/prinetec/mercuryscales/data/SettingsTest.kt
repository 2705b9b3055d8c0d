/*
 * Robolectric tests on Settings against its SharedPreferences file, which the test also opens
 * directly to see what is stored. Each test starts from a cleared file, as on a new install, so
 * the getters fall back to their defaults.
 */
package com.prinetec.mercuryscales.data

import com.prinetec.mercuryscales.md5
import com.prinetec.mercuryscales.model.bluetooth.BluetoothData
import com.prinetec.mercuryscales.provideSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val settings = provideSettings(RuntimeEnvironment.getApplication())
    /**
     * This is the same file Settings writes to, so the tests can check the raw keys.
     */
    private val prefs = settings.context.getSharedPreferences("mercury_settings", 0)

    @Before
    fun newInstall() {
        // commit writes synchronously, so the file is empty before the test body runs.
        prefs.edit().clear().commit()
    }

    @Test
    fun adminPasswordIsKeptAsMd5() {
        // With nothing stored, the getter returns the MD5 of the default password.
        assertEquals(md5(Settings.ADMIN_PASSWORD_DEFAULT), settings.adminPassword)
        assertEquals(settings.adminPasswordDefault, settings.adminPassword)
        // rightPass takes plain text and compares its hash with the stored one.
        assertEquals(true, settings.rightPass("123456"))
        // The setter stores the value as given, so the test hashes the password itself.
        settings.adminPassword = md5("secret7")
        assertEquals(md5("secret7"), prefs.getString("admin_password", null))
        assertEquals(false, settings.rightPass("123456"))
        assertEquals(true, settings.rightPass("secret7"))
    }

    @Test
    fun templateIsOneStoreForEditorAndPc() {
        val check = settings.memberCheck
        assertEquals(8, check.lines.size)
        check.lines.removeAt(0)
        check.name = "Shop"
        // Writing the object updates checkString, the JSON read by the other path.
        settings.setMemberCheck(check)
        assertTrue(settings.checkString.contains("\"name\":\"Shop\""))
        // Raw JSON saved through saveCheckString is what getMemberCheck parses, so edits from
        // either side meet in one store.
        settings.saveCheckString(settings.checkString.replace("Shop", "Kiosk"))
        assertEquals("Kiosk", settings.getMemberCheck().name)
        assertEquals(7, settings.memberCheck.lines.size)
    }

    @Test
    fun devicesAreRememberedAndForgotten() {
        settings.scalesBleData = BluetoothData("PrinetecWS", "00:11:22:33:44:55")
        settings.printerBleData = BluetoothData("Serial Port Device", "66:77:88:99:AA:BB")
        assertEquals("00:11:22:33:44:55", settings.scalesBleData?.address)
        assertEquals("Serial Port Device", settings.printDataDevice?.name)
        // Setting printDataDevice to null clears printerBleData and removes its key.
        settings.printDataDevice = null
        assertNull(settings.printerBleData)
        assertFalse(prefs.contains("printer_device"))
    }
}
