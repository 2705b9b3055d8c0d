/*
 * Exercises the main weighing screen on a landscape tablet-sized screen. It covers choosing goods
 * from the category grid, by typed code or by name search, the weight display and its rounding,
 * the zero and tare keys, each weighing mode, counting presets, thresholds, accumulation and
 * several edge inputs. start boots the app already set up with the scales reporting a weight,
 * seeds the catalogue and waits for its three categories. Views are read through helpers that find
 * the categories, keyboard, toolbar or search fragment and look the id up inside its view, so ids
 * repeated across fragments resolve to the right one. kg changes the reading by setting weight and
 * stability on Devices.scales, and every wait uses Ui.await with a 10 s limit.
 */
package com.prinetec.mercuryscales.view

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Path
import android.graphics.RectF
import android.os.BatteryManager
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Devices
import com.prinetec.mercuryscales.stubs.Ui
import com.prinetec.mercuryscales.stubs.Ui.all
import com.prinetec.mercuryscales.stubs.Ui.db
import com.prinetec.mercuryscales.stubs.Ui.key
import com.prinetec.mercuryscales.stubs.Ui.keyView
import com.prinetec.mercuryscales.stubs.Ui.page
import com.prinetec.mercuryscales.stubs.Ui.seed
import com.prinetec.mercuryscales.stubs.Ui.touch
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.categories.CategoriesFragment
import com.prinetec.mercuryscales.view.goods.grid.GoodsFragment
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.modifiable.DigitalKeyboardFragment
import com.prinetec.mercuryscales.view.search.SearchFragment
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceToolbarFragment
import com.prinetec.mercuryscales.widget.BatteryIndicator
import com.prinetec.mercuryscales.widget.BoxLayout
import com.prinetec.mercuryscales.widget.CompareIndicator
import com.prinetec.mercuryscales.widget.keyboard.LiteralKeyboard
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

/** J3-J15: choosing goods on the main screen (177) from the seed catalogue (loaded as the welcome wizard does), weighing and the modes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class WorkspaceJobsTest {
    @After fun tearDown() = AppHost.stop()

    @Test
    fun j3CategoryGridGoodsShownOnMainScreen() {
        start()
        // goods added with a picture in the app's images folder
        File(Utils.imagesPath(AppHost.app)).mkdirs()
        // A 7 by 5 bitmap saved as nut.png. The later width check of 7 proves the shown picture
        // came from this file.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
            File(Utils.imagesPath(AppHost.app) + "nut.png").outputStream())
        // Inserts Фундук with code 23 and price 950.0 in the Орехи category, with picture nut.png.
        // blockingGet waits for the write.
        db.goodsDao().insertGood(Goods(0, "Фундук", category("Орехи").id, "nut.png", 0, 23, 950.0, 0, 0)).subscribeOn(Schedulers.io()).blockingGet()
        tapCategory("Орехи")
        // Орехи then holds three goods, with the new one at position 2.
        await { grid().adapter!!.itemCount == 3 }
        grid().findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.container).performClick()
        // Picking an item returns to the categories page with the name and the per-kilogram price
        // in the info text.
        await { page<CategoriesFragment>() && info() == "Фундук\nЦена: 950.00 руб/кг" }
        assertEquals("950.00", price())
        assertEquals("23", code())
        assertEquals(7, ((catView(R.id.goodInfoPicture) as ImageView).drawable as BitmapDrawable).bitmap.width)
        // the grid's back button returns to 177
        tapCategory("Фрукты")
        await { grid().adapter!!.itemCount == 3 }
        // The grid's back button closes the goods grid.
        frag(GoodsFragment::class.java).requireView().findViewById<View>(R.id.backButton).performClick()
        await { page<CategoriesFragment>() && !page<GoodsFragment>() }
    }

    @Test
    fun j4CodeTypedOnKeyboardSelectsGoods() {
        start()
        // Code 13 selects Помидоры at 189.00.
        keys("13")
        await { info().startsWith("Помидоры") }
        assertEquals("189.00", price())
        keys("5") // 135: no such goods, the choice is cleared
        await { catView(R.id.goodInfoLayout).visibility == View.INVISIBLE && price() == "0.00" }
        // In accumulative mode the chosen goods are shown in productName, so code 2 is checked
        // there as Бананы at 119.00.
        mode(5, "Накопительное взвешивание")
        keys("2")
        await { act.findViewById<TextView>(R.id.productName)?.text?.toString() == "Бананы" }
        assertEquals("119.00", price())
    }

    @Test
    fun j5SearchByNameOnLetterKeyboard() {
        start()
        // The А–Я key opens the name search.
        key("А–Я")
        await { page<SearchFragment>() }
        letters("рех")
        // "рех" matches only Грецкий орех, so the not-found label stays hidden.
        await { found() == listOf("Грецкий орех") && !shownIn<SearchFragment>(R.id.notFound) }
        // Adding ъ leaves no match and shows the not-found label.
        letters("ъ")
        await { found().isEmpty() && shownIn<SearchFragment>(R.id.notFound) }
        // Back removes the last letter, restoring the single result.
        letters("back")
        await { found().size == 1 }
        results().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        await { page<CategoriesFragment>() && info().startsWith("Грецкий орех") }
        assertEquals("899.00", price())
        assertEquals("21", code())
        // again: the field starts empty ("not found"), cancel returns to 177
        key("А–Я")
        await { page<SearchFragment>() && text(SearchFragment::class.java, R.id.editCodeProduct).isEmpty() && shownIn<SearchFragment>(R.id.notFound) }
        letters("cancel")
        await { page<CategoriesFragment>() && !page<SearchFragment>() }
    }

    @Test
    fun j6CancelClearsFieldAndModeEntry() {
        start()
        keys("2")
        await { info().startsWith("Бананы") }
        // Cancel clears both the typed code and the chosen goods.
        kbView<View>(R.id.editCodeProductCancel).performClick()
        await { code().isEmpty() && catView(R.id.goodInfoLayout).visibility == View.INVISIBLE && price() == "0.00" }
        mode(1, "Взвешивание с ручной ценой")
        // In manual-price mode, 100 followed by Enter sets the price to 100.00, which cancel then
        // resets.
        keys("100"); key("Enter")
        await { price() == "100.00" }
        kbView<View>(R.id.editCodeProductCancel).performClick()
        await { code().isEmpty() && price() == "0.00" }
    }

    @Test
    fun emptyResults_categoryWithoutGoods() {
        start()
        // A fourth category with no goods, awaited through the grid count of 4.
        db.categoryDao().insertCategory(Category(0, "Хлеб")).subscribeOn(Schedulers.io()).blockingAwait()
        await { cats().count == 4 }
        tapCategory("Хлеб")
        // Waits a second, so a late load would have filled the grid before it is checked to be
        // empty.
        AppHost.run(1000)
        assertEquals(0, grid().adapter!!.itemCount)
    }

    // ---- J7-J15: scales and weighing, the stand-in scales sending packets over the app's BLE path ----

    @Test
    fun j7WeightCostAndIndicators() {
        start()
        await { tb(R.id.textCurWeight) == "1.250" && tbShown(R.id.indicationStable) }
        keys("13")
        await { tb(R.id.textCurCost) == "236.25" } // 1.25 kg x 189.00
        // An unstable reading hides the stable mark and zeroes the cost, even with goods chosen.
        kg(1.25, stable = false)
        await { !tbShown(R.id.indicationStable) && tb(R.id.textCurCost) == "0.00" }
        kg(0.03)
        await { tb(R.id.textCurWeight) == "0.030" && tbShown(R.id.indicationStable) }
        assertEquals(View.GONE, tbView<View>(R.id.textCurCost).visibility) // 0.04 kg or less: no cost
        kg(0.0)
        await { tbShown(R.id.indicationZero) }
        // At zero the overweight view is hidden, and 15.1 kg, past the 15 kg limit, shows it.
        assertTrue(!act.getOverWeight()!!.isShown)
        kg(15.1)
        await { act.getOverWeight()!!.isShown }
        val scales = tbView<BatteryIndicator>(R.id.batteryScales)
        assertTrue(scales.isShown && scales.background === scales.battery_4) // 4000 mV: 80 %
        // 3400 mV maps to battery_1, shown as 20 %.
        Devices.scales!!.batteryMv = 3400
        await { scales.background === scales.battery_1 } // 20 %
        Devices.scales!!.charger = true
        // the charger animation starts (the host runs an animation to its end at once)
        await { scales.animator != null }
        val tablet = tbView<BatteryIndicator>(R.id.batteryTablet)
        // A sticky battery broadcast at level 30 of 100 moves the tablet indicator to battery_2.
        AppHost.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100))
        await { tablet.background === tablet.battery_2 }
    }

    @Test
    fun weightRoundedInStepsOf20UpTo6kgAnd50Above_notInCounting() {
        start(1.2345)
        // 1.2345 kg is shown as 1.234, and 7.003 kg is shown as 7.005.
        await { tb(R.id.textCurWeight) == "1.234" }
        kg(7.003)
        await { tb(R.id.textCurWeight) == "7.005" }
        mode(2, "Счётное взвешивание")
        // Counting mode shows the same 7.003 kg unrounded, to four decimals, as 7.0030.
        await { tb(R.id.textCurWeight) == "7.0030" }
    }

    @Test
    fun j8ZeroKeyFromSmallWeightOnly() {
        start(0.3)
        // At 0.3 kg the zero key is at full alpha, marking it as available.
        await { tb(R.id.textCurWeight) == "0.300" && keyView(">0<").alpha == 1f }
        key(">0<")
        await { tb(R.id.textCurWeight) == "0.000" }
        kg(0.8)
        // After zeroing at 0.3 kg, 0.8 kg shows 0.500, and the key dims because 0.8 kg is over the
        // limit.
        await { tb(R.id.textCurWeight) == "0.500" && keyView(">0<").alpha == 0.5f }
        key(">0<") // 0.8 kg on the platter is over 0.6 kg: refused
        AppHost.run(600)
        // The display still reads 0.500, so the refused press changed nothing.
        assertEquals("0.500", tb(R.id.textCurWeight))
    }

    @Test
    fun j9TareKeySetsAndClears() {
        start(0.5)
        await { tbShown(R.id.indicationStable) && keyView("Тара").alpha == 1f }
        key("Тара")
        // Tare at 0.5 kg shows 0.000, lights the tare mark and activates the key.
        await { tb(R.id.textCurWeight) == "0.000" && tbShown(R.id.indicationTare) && keyView("Тара").isActivated }
        kg(1.5)
        // 1.5 kg minus the 0.5 kg tare gives 1.000.
        await { tb(R.id.textCurWeight) == "1.000" }
        key("Тара")
        // A second press clears the tare, so the gross 1.500 shows again.
        await { tb(R.id.textCurWeight) == "1.500" && !tbShown(R.id.indicationTare) && !keyView("Тара").isActivated }
    }

    @Test
    fun tareRefusedBelow40gAndAbove6kg() {
        start(7.0)
        // Both 7.0 kg and 0.03 kg fall outside the tare range: the key is dimmed and a press sets
        // no tare.
        for (w in listOf(7.0, 0.03)) {
            kg(w)
            // "%.3f" with Locale.US gives 7.000 and 0.030, using the dot the toolbar shows.
            await { tb(R.id.textCurWeight) == "%.3f".format(java.util.Locale.US, w) && tbShown(R.id.indicationStable) && keyView("Тара").alpha == 0.5f }
            key("Тара")
            AppHost.run(600)
            assertTrue(!tbShown(R.id.indicationTare))
        }
    }

    @Test
    fun j10ModeSpinnerSetsFrameTitlesKeysAndInput_customerKeepsSimple() {
        start()
        mode(2, "Счётное взвешивание")
        // Counting mode retitles the frame and the field hint: mass of one piece, count and sample
        // size.
        assertEquals(listOf("Масса 1 шт, кг", "Количество, шт", "Количество штук в образце"),
            listOf(tb(R.id.priceTitle), tb(R.id.textTitleCurCost), kbView<EditText>(R.id.editCodeProduct).hint.toString()))
        assertTrue(keyView("Сохранить").isShown && keyView("Загрузить").isShown && frameShown())
        mode(4, "Процент")
        assertEquals("Масса 100%, кг", tb(R.id.priceTitle))
        // Percent mode keeps three decimals of the typed mass, so 1,2345 becomes 1,234.
        keys("1,2345")
        assertEquals("1,234", code())
        mode(1, "Взвешивание с ручной ценой")
        assertEquals("Цена, руб/кг", tb(R.id.priceTitle))
        // Manual-price mode keeps two decimals, so 1,234 becomes 1,23.
        keys("1,234")
        assertEquals("1,23", code())
        mode(3, "Взвешивание с порогами")
        assertEquals(listOf("Нижний порог, кг", "Масса, кг", "Верхний порог, кг"), listOf(tb(R.id.weigthTitle), tb(R.id.priceTitle), tb(R.id.textTitleCurCost)))
        // Threshold mode swaps the code field for the two threshold fields.
        assertTrue(kbView<View>(R.id.compareLayer).isShown && !kbView<View>(R.id.editCodeLayer).isShown)
        mode(5, "Накопительное взвешивание")
        assertTrue(keyView("Далее").isShown && keyView("Заново").isShown && act.findViewById<View>(R.id.productList).isShown)
        mode(0, "Взвешивание товара")
        assertTrue(keyView("Печать").isShown && !frameShown())
        mode(2, "Счётное взвешивание")
        // Switching to the customer role forces the simple mode and hides the spinner and the
        // frame.
        act.obtainViewModel(SettingsViewModel::class.java).setUserRole("customer")
        await { text(DigitalKeyboardFragment::class.java, R.id.spinnerModeText) == "Взвешивание товара" }
        assertTrue(!kbView<View>(R.id.spinnerLayer).isShown && !frameShown())
    }

    @Test
    fun j11PricingTypedPriceGivesCost() {
        start()
        mode(1, "Взвешивание с ручной ценой")
        keys("80,5"); key("Enter")
        await { tb(R.id.textCurPrice) == "80.50" && tb(R.id.textCurCost) == "100.63" } // 1.25 x 80.5 = 100.625
    }

    @Test
    fun j12CountingPiecesAndPresets() {
        start(0.5)
        mode(2, "Счётное взвешивание")
        keys("10"); key("Enter") // 10 pieces weigh 0.5 kg
        // 0.5 kg over 10 pieces gives 0.0500 kg each, with the count shown as 0010.
        await { tb(R.id.textCurPrice) == "0.0500" && tb(R.id.textCurCost) == "0010" }
        kg(0.776)
        await { tb(R.id.textCurCost) == "0016" } // 15.52 pieces
        key("Сохранить")
        val save = popup(R.id.buttonSave)
        // Touches the б and о keys of the save popup's keyboard.
        touch(all(save).first { it is TextView && it.text.toString() == "б" }, all(save).first { it is TextView && it.text.toString() == "о" })
        assertEquals("бо", save.findViewById<EditText>(R.id.name).text.toString())
        save.findViewById<View>(R.id.buttonSave).performClick()
        // The preset is stored under the name бо with the 0.05 kg unit weight.
        await { presets().map { it.name to it.weight } == listOf("бо" to 0.05) }
        kbView<View>(R.id.editCodeProductCancel).performClick()
        await { tb(R.id.textCurCost) == "0000" && tb(R.id.textCurPrice) == "0.0000" }
        key("Загрузить")
        // Each Загрузить opens a new popup window, so the list is looked up again on the second
        // load.
        var list = popup(R.id.list).findViewById<RecyclerView>(R.id.list)
        await { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // Loading the preset restores 0.0500 kg, and at 0.776 kg the count is 0016 again.
        await { tb(R.id.textCurPrice) == "0.0500" && tb(R.id.textCurCost) == "0016" }
        key("Загрузить")
        list = popup(R.id.list).findViewById(R.id.list)
        await { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.close_btn).performClick()
        // The close button removes the preset from both the list and the database.
        await { list.childCount == 0 && presets().isEmpty() }
    }

    @Test
    fun j13PercentOfReference_over15kgRefused() {
        start()
        mode(4, "Процент")
        await { tb(R.id.textCurCost) == "0.00" } // no reference yet
        keys("16"); key("Enter")
        // 16 kg is over the 15 kg limit and is refused with an error text.
        await { act.findViewById<TextView>(R.id.error_text).text.toString() == "Максимальный вес 15.000 кг" }
        kbView<View>(R.id.editCodeProductCancel).performClick()
        keys("0,5"); key("Enter")
        // A 0.5 kg reference is shown as 0,500, and 1.25 kg against it gives 250.00 %.
        await { code() == "0,500" && tb(R.id.textCurPrice) == "0.500" && tb(R.id.textCurCost) == "250.00" }
    }

    @Test
    fun j14CompareThresholdsIndicatorToneAndErrors() {
        start()
        mode(3, "Взвешивание с порогами")
        keys("16"); key("Enter")
        await { act.findViewById<TextView>(R.id.error_text).text.toString() == "Максимальный вес 15.000 кг" }
        kbView<View>(R.id.compareTopCancel).performClick()
        // Top threshold 1 and bottom threshold 2 are refused, because the top is below the bottom.
        keys("1"); touch(kbView(R.id.compareBottom)); keys("2"); key("Enter")
        await { act.findViewById<TextView>(R.id.error_text).text.toString() == "Верхний порог не может быть меньше нижнего" }
        kbView<View>(R.id.compareTopCancel).performClick(); kbView<View>(R.id.compareBottomCancel).performClick()
        touch(kbView(R.id.compareTop)); keys("2"); touch(kbView(R.id.compareBottom)); keys("1"); key("Enter")
        // Bottom 1 and top 2 show in the toolbar as 1.000, 1.250 and 2.000. The 1.25 kg reading
        // lies between them, so only the centre lamp is lit.
        await { listOf(tb(R.id.textCurWeight), tb(R.id.textCurPrice), tb(R.id.textCurCost)) == listOf("1.000", "1.250", "2.000") && indicator() == listOf(0, 1, 0) }
        // Turns the sound on, so crossing the top threshold plays a tone.
        act.findViewById<View>(R.id.sound).performClick()
        kg(2.5)
        await { indicator() == listOf(1, 0, 0) && ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        kg(0.5)
        // 0.5 kg is below the bottom threshold and lights only the bottom lamp.
        await { indicator() == listOf(0, 0, 1) }
    }

    @Test
    fun j15AccumulativeLinesAndTotal() {
        start()
        mode(5, "Накопительное взвешивание")
        keys("13")
        // 1.25 kg × 189.00 = 236.25.
        await { tb(R.id.textCurCost) == "236.25" }
        key("Далее")
        // Далее adds a line with name, weight and cost, and clears the code for the next goods.
        await { rows() == listOf("Помидоры  -  1.250 кг  -  236.25 руб.") && code().isEmpty() }
        keys("1"); kg(0.5)
        // Code 1 at 0.5 kg costs 44.95.
        await { tb(R.id.textCurCost) == "44.95" }
        key("Далее")
        // 236.25 + 44.95 = 281.20.
        await { rows().size == 2 && total() == "Итого: 281.20 руб." }
        act.findViewById<RecyclerView>(R.id.productList).getChildAt(0).findViewById<View>(R.id.close_btn).performClick()
        // Removing the first line leaves only Яблоки, and the total drops to its 44.95.
        await { rows() == listOf("Яблоки  -  0.500 кг  -  44.95 руб.") && total() == "Итого: 44.95 руб." }
        key("Заново")
        // Заново empties the list and resets the total to 0.00.
        await { rows().isEmpty() && total() == "Итого: 0.00 руб." }
    }

    @Test
    fun recreatedWithLoginPopupOpen_mainScreenStillNavigates() {
        start()
        // Five taps open the login popup, and the activity is then recreated while the popup is
        // still open.
        repeat(5) { Ui.tap(R.id.buttonSettings) }
        await { Ui.shown(R.id.btnEnter) }
        AppHost.controller.recreate() // e.g. the process restored
        // After recreation the categories reload, and tapping one still opens the goods grid.
        await { page<CategoriesFragment>() && cats().count == 3 }
        tapCategory("Орехи")
    }

    @Test
    fun enterIgnoresLoneSeparatorOverlongCountAndEntryOfAnotherMode() {
        start()
        mode(2, "Счётное взвешивание")
        keys("10")
        mode(0, "Взвешивание товара")
        mode(4, "Процент")
        key("Enter") // the count typed in counting is not taken as the 100% mass
        AppHost.run(300)
        // The count typed in counting mode is not taken as the 100% mass, so the field stays
        // empty.
        assertEquals("", code())
        for ((n, label) in listOf(1 to "Взвешивание с ручной ценой", 4 to "Процент")) {
            mode(n, label)
            kbView<EditText>(R.id.editCodeProduct).setText(",") // the field's filter accepts it
            // Enter on a lone separator in manual-price and percent modes. Nothing is asserted
            // until the threshold fields below.
            key("Enter")
        }
        mode(3, "Взвешивание с порогами")
        kbView<EditText>(R.id.compareTop).setText(",")
        kbView<EditText>(R.id.compareBottom).setText(",")
        key("Enter") // as both empty
        await { kbView<EditText>(R.id.compareTop).text.toString() == "15,000" && kbView<EditText>(R.id.compareBottom).text.toString() == "0,000" }
        mode(2, "Счётное взвешивание")
        // A ten-digit count is refused, so the unit weight stays 0.0000.
        keys("9999999999"); key("Enter")
        AppHost.run(300)
        assertEquals("0.0000", tb(R.id.textCurPrice))
    }

    @Test
    fun removeByIdRemovesThatGoodsOnly() {
        start()
        val ids = goods().map { it.id }
        act.obtainViewModel(GoodsViewModel::class.java).removeById(ids[0])
        // Only the first id disappears, and the others keep their order.
        await { goods().map { it.id } == ids.drop(1) }
    }

    @Test
    fun bluetoothEventsOfOtherDevicesOrUnhandledKinds() {
        start()
        for (action in listOf("ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED", "ACTION_GATT_PRINTER_SERVICE_HANDLED"))
            // These bluetooth broadcasts carry no device extra. The ACL broadcast that follows
            // names the scales device.
            AppHost.app.sendBroadcast(Intent("com.example.blexample.bluetooth.le.$action"))
        AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, Devices.scales!!.device))
        AppHost.run(500)
        // None of these events should raise the generic error message.
        assertFalse(Ui.shownText("Some went wrong. Try again"))
        assertFalse(act.getPrinterService()!!.isBtPrinterConnected) // no printer is set up
    }

    @Test
    fun widgetsLaidOutAgain_compareIndicatorKeepsShape_emptyBoxLayout() {
        start()
        mode(3, "Взвешивание с порогами")
        val ind = kbView<CompareIndicator>(R.id.compareIndicator)
        await { ind.width > 0 }
        // Reads the private pathBottom field by reflection and returns its bounds.
        val bottom = { RectF().also { r -> (CompareIndicator::class.java.getDeclaredField("pathBottom").apply { isAccessible = true }.get(ind) as Path).computeBounds(r, true) } }
        val (w, h) = ind.width to ind.height
        val before = bottom()
        // Lays the view out at double size and then back, so the path is rebuilt twice.
        ind.layout(0, 0, w * 2, h * 2); ind.layout(0, 0, w, h)
        assertEquals(before, bottom())
        BoxLayout(act).layout(0, 0, 100, 100) // no child to place
    }

    // ---- helpers ----
    private val act get() = AppHost.activity

    private fun start(kg: Double = 1.25) {
        AppHost.start(setUp = true, weightKg = kg)
        seed()
        // The seed catalogue has three categories, so this waits until the seeding has finished.
        await { cats().count == 3 }
    }

    private fun await(done: () -> Boolean) = Ui.await(10000, done)
    /**
     * Takes the first added fragment of the class, and throws if there is none.
     */
    private fun <T : Fragment> frag(cls: Class<T>): T = act.supportFragmentManager.fragments.filterIsInstance(cls).first()
    private fun catView(id: Int): View = frag(CategoriesFragment::class.java).requireView().findViewById(id)
    private fun text(cls: Class<out Fragment>, id: Int) = frag(cls).requireView().findViewById<TextView>(id).text.toString()
    private fun grid() = frag(GoodsFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerGrid)
    private fun code() = text(DigitalKeyboardFragment::class.java, R.id.editCodeProduct)

    private fun cats() = catView(R.id.gvCategories) as GridView
    /**
     * Looks the category up among the grid's items by name, and throws if none matches.
     */
    private fun category(name: String) = (0 until cats().count).map { cats().getItemAtPosition(it) as Category }.first { it.categoryName == name }
    private fun tapCategory(name: String) {
        val g = cats()
        // Finds the position by identity with the object that category returned.
        val n = (0 until g.count).first { g.getItemAtPosition(it) === category(name) }
        // GridView children are only the visible cells, so the position is offset by
        // firstVisiblePosition. For example, n = 5 with the first visible at 3 gives child 2.
        g.performItemClick(g.getChildAt(n - g.firstVisiblePosition), n, g.getItemIdAtPosition(n))
        await { page<GoodsFragment>() }
    }

    /** Types at a person's pace: each code typed starts its own lookup, and a late answer for "1" would win over "13". */
    private fun keys(chars: String) = chars.forEach { key(it.toString()); AppHost.run(150) }
    private fun <T : View> kbView(id: Int): T = frag(DigitalKeyboardFragment::class.java).requireView().findViewById(id)
    private fun info() = text(CategoriesFragment::class.java, R.id.goodInfoName)
    private fun price() = tb(R.id.textCurPrice)
    private inline fun <reified T : Fragment> shownIn(id: Int) = frag(T::class.java).requireView().findViewById<View>(id).isShown

    /** Selects spinner position [n]; [label] is the mode's label above the field. */
    private fun mode(n: Int, label: String) {
        // Each mode is then awaited by its label, since the selection is applied asynchronously.
        kbView<Spinner>(R.id.spinnerMode).setSelection(n)
        await { text(DigitalKeyboardFragment::class.java, R.id.spinnerModeText) == label }
    }

    /** Presses keys of the search screen's letter keyboard (they act on touch): letters, or "back" / "cancel". */
    private fun letters(keys: String) {
        val kb = frag(SearchFragment::class.java).requireView().findViewById<LiteralKeyboard>(R.id.keyboard)
        // back and cancel are found by tag, and letters by their exact text.
        val views = if (keys == "back" || keys == "cancel") listOf(kb.findViewWithTag<View>(keys))
            else keys.map { c -> all(kb).first { it is TextView && it.text.toString() == c.toString() } }
        touch(*views.toTypedArray())
    }
    /**
     * Weight and stability are set as separate fields, so a reading may briefly pair the new
     * weight with the old stability.
     */
    private fun kg(w: Double, stable: Boolean = true) { Devices.scales!!.weightKg = w; Devices.scales!!.stable = stable }
    private fun <T : View> tbView(id: Int): T = frag(WorkspaceToolbarFragment::class.java).requireView().findViewById(id)
    private fun tb(id: Int) = tbView<TextView>(id).text.toString()
    private fun tbShown(id: Int) = tbView<View>(id).isShown
    /**
     * Null-safe, because the content view is absent in some layouts.
     */
    private fun frameShown() = act.findViewById<View>(R.id.content)?.isShown == true
    /** The root of the shown popup window that holds [id]. */
    private fun popup(id: Int): View {
        await { AppHost.windowRoots().any { it.findViewById<View>(id) != null } }
        // With several windows holding the id, the last one is the newest popup.
        return AppHost.windowRoots().last { it.findViewById<View>(id) != null }
    }
    private fun goods() = db.goodsDao().getAllGoods().subscribeOn(Schedulers.io()).blockingFirst()
    private fun presets() = db.countingPresetsDao().all().subscribeOn(Schedulers.io()).blockingFirst()
    /**
     * Reads the three private lamp fields in top, centre and bottom order. A 1 marks the lit lamp.
     */
    private fun indicator() = listOf("indicatorTop", "indicatorCenter", "indicatorBottom").map { f ->
        CompareIndicator::class.java.getDeclaredField(f).apply { isAccessible = true }.getInt(kbView(R.id.compareIndicator)) }
    /**
     * Reads only attached children, so only rows that are laid out are counted.
     */
    private fun rows() = act.findViewById<RecyclerView>(R.id.productList).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.text).text.toString() } }
    private fun total() = act.findViewById<TextView>(R.id.result).text.toString()
    private fun results() = frag(SearchFragment::class.java).requireView().findViewById<RecyclerView>(R.id.productRecycler)
    /**
     * Names of the result rows currently shown, in list order.
     */
    private fun found() = (0 until results().childCount).map { results().getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
}
