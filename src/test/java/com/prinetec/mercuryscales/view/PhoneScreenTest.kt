/*
 * Drives the app on a portrait phone-sized screen under Robolectric and checks code search,
 * choosing a mode from the left menu, and printing a label. Each test first calls start, which
 * boots the host already set up with 1.25 kg on the scales and seeds the catalogue. start then
 * waits until the goods are in the database and the categories grid shows the weight as 1.250.
 * tearDown stops the host and clears App.IS_MOBILE, so a later test on a larger screen does not
 * inherit the phone flag.
 */
package com.prinetec.mercuryscales.view

import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Devices
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.db
import com.prinetec.mercuryscales.stubs.Ui.key
import com.prinetec.mercuryscales.stubs.Ui.seed
import com.prinetec.mercuryscales.stubs.Ui.shown
import com.prinetec.mercuryscales.stubs.Ui.tap
import com.prinetec.mercuryscales.stubs.Ui.text
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4, J10 and J16 on a phone-sized screen (App.IS_MOBILE): the categories page and the keyboard page take turns. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class PhoneScreenTest {
    @After fun tearDown() { AppHost.stop(); App.IS_MOBILE = false }

    @Test fun j4CodeSearchedOnEnter() {
        start()
        tap(R.id.navigateToCodeSearch)
        // On a phone the code-search page replaces the categories page, so the hidden grid marks
        // the switch.
        await { !shown(R.id.gvCategories) }
        key("1"); key("3")
        // Runs the host 500 ms, so any lookup started by typing alone would have finished before
        // the check.
        AppHost.run(500)
        assertFalse(shown(R.id.goodInfoName)) // typing alone does not search on a phone
        key("Enter")
        // Code 13 resolves to Помидоры at 189.00, and the wait needs both the name and the price.
        await { text(R.id.goodInfoName).startsWith("Помидоры") && text(R.id.textCurPrice) == "189.00" }
    }

    @Test fun j10LeftMenuSelectsEachMode() {
        start()
        for ((entry, label) in listOf(R.id.selectModePricing to "Взвешивание с ручной ценой", R.id.selectModeCounting to "Счётное взвешивание",
                R.id.selectModeCompare to "Взвешивание с порогами", R.id.selectModePercent to "Процент",
                R.id.selectModeAccumulative to "Накопительное взвешивание", R.id.selectModeSimple to "Взвешивание товара")) {
            // The menu is reopened for every entry, because picking an entry closes it, as the
            // next wait checks.
            tap(R.id.showMenu)
            await { shown(R.id.leftMenuMode) }
            tap(entry)
            await { !shown(R.id.leftMenuMode) && text(R.id.spinnerModeText) == label }
            // The label is the assertion message, so a failure names the mode. Only the simple
            // mode keeps the categories grid.
            assertEquals(label, entry == R.id.selectModeSimple, shown(R.id.gvCategories)) // other modes: the keyboard page
            // In every mode the phone keeps the mode spinner hidden, because the mode is chosen
            // from the left menu.
            assertFalse(shown(R.id.spinnerLayer))
        }
    }

    @Test fun j16PrintButtonPrintsLabel() {
        start(printer = true)
        tap(R.id.navigateToCodeSearch)
        key("1"); key("3"); key("Enter")
        await { text(R.id.textCurPrice) == "189.00" && shown(R.id.printButton) }
        AppHost.run(1200)
        tap(R.id.printButton)
        // Devices.printer exists only because start was given printer = true, hence the non-null
        // assertions.
        await { Devices.printer!!.labels.size == 1 }
        // Lines are trimmed before the comparison, so padding around the name on the label does
        // not matter.
        assertTrue(Devices.printer!!.labels[0].lines.any { it.trim() == "Помидоры" })
    }

    private fun start(printer: Boolean = false) {
        AppHost.start(setUp = true, weightKg = 1.25, printer = printer)
        // Fails early if the screen qualifier did not put the app into its phone layout.
        assertTrue(App.IS_MOBILE)
        seed()
        // Blocks on the goods DAO on the IO scheduler until seeding has written goods, so the UI
        // checks never race the insert.
        await { db.goodsDao().getAllGoods().subscribeOn(Schedulers.io()).blockingFirst().isNotEmpty() }
        await { shown(R.id.gvCategories) && text(R.id.textCurWeight) == "1.250" }
    }
}
