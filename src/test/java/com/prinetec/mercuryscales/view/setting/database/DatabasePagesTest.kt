/*
 * Robolectric tests of the database settings pages and of the welcome wizard's database page,
 * driven through the UI. openDatabaseSettings seeds two categories and three goods with codes 1, 2
 * and 4, then opens the page. wizardDatabasePage instead reaches the wizard page with its own seed
 * catalogue. cats() and goods() read the DAOs with blockingFirst, so the assertions see what is
 * stored and not only what is shown. The private tap, tapText and tapRow hide the Ui ones and add
 * settle time after each action.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Ui
import com.prinetec.mercuryscales.stubs.Ui.all
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.chooseFile
import com.prinetec.mercuryscales.stubs.Ui.connectScales
import com.prinetec.mercuryscales.stubs.Ui.db
import com.prinetec.mercuryscales.stubs.Ui.find
import com.prinetec.mercuryscales.stubs.Ui.openSettings
import com.prinetec.mercuryscales.stubs.Ui.pick
import com.prinetec.mercuryscales.stubs.Ui.rows
import com.prinetec.mercuryscales.stubs.Ui.shown
import com.prinetec.mercuryscales.stubs.Ui.shownText
import com.prinetec.mercuryscales.stubs.Ui.text
import com.prinetec.mercuryscales.stubs.Ui.touch
import com.prinetec.mercuryscales.stubs.Ui.type
import com.prinetec.mercuryscales.stubs.Ui.views
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.setting.database.normal.adapter.AdapterGoodsTable
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J25 (DatabaseSettingFragment from the settings menu) and J26 (DataBaseFragment on the welcome wizard), run as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class DatabasePagesTest {
    @After fun tearDown() = AppHost.stop()

    /**
     * A category is added with a padded name, renamed, and then Овощи is deleted together with its
     * single goods. The main screen's category grid must follow.
     */
    @Test fun j25CategoryAddEditDeleteShownOnMainScreen() {
        openDatabaseSettings()
        tap(R.id.buttonEditInDB)
        tap(R.id.fabAddSaveRemove)
        type(R.id.editTextEditCategoryName, "  Ягоды ")
        saveWindow()
        // The padded name is stored trimmed.
        await { cats().contains("Ягоды") }
        await { rows(R.id.recyclerViewInTabCategories) == 3 }
        // The list rows follow insertion order, so row 2 is the new category.
        tapRow(R.id.recyclerViewInTabCategories, 2)
        await { text(R.id.editTextEditCategoryName) == "Ягоды" }
        type(R.id.editTextEditCategoryName, "Ягоды лесные")
        saveWindow()
        await { cats() == listOf("Овощи", "Фрукты", "Ягоды лесные") }
        tap(R.id.buttonDeleteInDB)
        // Row 1 in insertion order is Овощи.
        tapRow(R.id.recyclerViewInTabCategories, 1, R.id.checkboxForCategories)
        tap(R.id.fabAddSaveRemove)
        await { shownText("Товары в количестве: 1\n", part = true) } // the goods count warned of
        tapText("Да, удалить")
        // Морковь goes with Овощи because it belongs to category 2.
        await { cats() == listOf("Фрукты", "Ягоды лесные") && goods().map { it.name } == listOf("Яблоко", "Груша") }
        tap(R.id.buttonExitSettingsAndBackWork)
        await { mainCategories() == listOf("Фрукты", "Ягоды лесные") }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is shown with setImageURI
    @Test fun j25GoodsAddWithGalleryPhotoShowAndDelete() {
        // A small filled PNG is written to the public Pictures folder so the gallery picker has
        // one image to offer.
        val png = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "db-red.png")
        png.parentFile!!.mkdirs()
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(-0x10000) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openDatabaseSettings()
        goodsTab()
        tap(R.id.buttonEditInDB)
        tap(R.id.fabAddSaveRemove)
        assertEquals("0003", text(R.id.editTextEditGoodCode)) // codes 1, 2, 4 taken
        type(R.id.editTextEditGoodName, "Малина")
        type(R.id.editTextEditGoodPrice, "350.5")
        (find(R.id.spinnerEditGoodChooseCategory) as AdapterView<*>).setSelection(1)
        type(R.id.editTextEditGoodMadeDate, "01.03.2024")
        // After this tap the saved goods have validDate -1.
        tap(R.id.checkBoxEditGoodValidDateAuto)
        pickPhoto()
        saveWindow()
        await { goods().any { it.name == "Малина" } }
        val g = goods().first { it.name == "Малина" }
        // Category, code, price and validDate as stored.
        assertEquals(listOf(2L, 3, 350.5, -1L), listOf(g.idCategory, g.code, g.price, g.validDate))
        // The picture is stored as "<id>.png" in the images folder and is not empty.
        await { goods().first { it.name == "Малина" }.pic == "${g.id}.png" && File(Utils.imagesPath(AppHost.app), "${g.id}.png").length() > 0 }
        await { rows(R.id.recyclerViewInTabGoods) == 4 }
        tap(R.id.buttonEditInDB) // view mode: a row shows the goods read-only
        // Goods rows are ordered by code, so row 2 is code 3, the new goods.
        tapRow(R.id.recyclerViewInTabGoods, 2)
        // The price is shown with two decimals.
        await { text(R.id.editTextEditGoodName) == "Малина" && text(R.id.editTextEditGoodPrice) == "350.50" }
        assertFalse(find(R.id.editTextEditGoodName).isFocusableInTouchMode)
        // Two taps on edit return the page to its editing mode before delete mode is entered.
        tap(R.id.buttonEditInDB)
        tap(R.id.buttonEditInDB)
        tap(R.id.buttonDeleteInDB)
        tapRow(R.id.recyclerViewInTabGoods, 0, R.id.checkboxForGoods)
        // Rows 0 and 2 are codes 1 and 3, which leaves codes 2 and 4.
        tapRow(R.id.recyclerViewInTabGoods, 2, R.id.checkboxForGoods)
        tap(R.id.fabAddSaveRemove)
        tapText("Да, удалить")
        await { goods().map { it.code } == listOf(2, 4) && rows(R.id.recyclerViewInTabGoods) == 2 }
        tap(R.id.buttonDeleteInDB)
        // The checkbox in the header ticks every row.
        tap(R.id.checkboxForGoods) // all
        tap(R.id.fabAddSaveRemove)
        await { shownText("Все Товары будут удалены. Продолжить?") }
        tapText("Да, удалить")
        // Deleting all goods leaves the categories in place.
        await { goods().isEmpty() && cats().size == 2 }
    }

    /**
     * The table editors open from the toolbar's category and product buttons. Each save returns to
     * the tabs and must show up in the stored data and in the editor's own list.
     */
    @Test fun j25TableEditorsSaveThroughSettingsToolbar() {
        openDatabaseSettings()
        tap(R.id.categoryEdit)
        tap(R.id.categoryAdd)
        type(R.id.catNameVal, "Напитки")
        tap(R.id.btnTableSave)
        await { cats().contains("Напитки") && shown(R.id.tabsLayout) }
        await { rows(R.id.listCategoriesDB) == 3 }
        tapRow(R.id.listCategoriesDB, 2)
        // The new category's number is 3.
        await { text(R.id.catNameVal) == "Напитки" && text(R.id.catNumVal) == "3" }
        type(R.id.catNameVal, "Соки")
        tap(R.id.btnTableSave)
        await { cats() == listOf("Овощи", "Соки", "Фрукты") && shown(R.id.tabsLayout) }
        tap(R.id.productEdit)
        tap(R.id.productAdd)
        type(R.id.prodNameVal, "Сок")
        type(R.id.prodCodeVal, "7")
        type(R.id.priceProdVal, "99.9")
        // The date is typed as bare digits.
        type(R.id.dateMadeVal, "01032024")
        tap(R.id.btnTableSave)
        await { goods().any { it.name == "Сок" && it.code == 7 && it.validDate == -1L } && shown(R.id.tabsLayout) }
        await { rows(R.id.listProductsDB) == 4 }
        tapRow(R.id.listProductsDB, 3)
        await { text(R.id.prodNameVal) == "Сок" }
        type(R.id.priceProdVal, "120.0")
        tap(R.id.btnTableSave)
        await { goods().first { it.name == "Сок" }.price == 120.0 && shown(R.id.tabsLayout) }
    }

    /**
     * A blank name is refused without a dialog. A name starting with a digit breaks the format,
     * and an existing name is not unique; each refusal leaves the categories as they were.
     */
    @Test fun categoryNameMustBeFilledWellFormedAndUnique() {
        openDatabaseSettings()
        tap(R.id.buttonEditInDB)
        tap(R.id.fabAddSaveRemove)
        type(R.id.editTextEditCategoryName, "   ")
        saveWindow()
        assertTrue(shown(R.id.containerCategoryEditing)) // refused, the window stays
        type(R.id.editTextEditCategoryName, "1 сорт")
        saveWindow()
        okDialog("\"Наименование\" не по формату")
        type(R.id.editTextEditCategoryName, "Фрукты")
        saveWindow()
        okDialog("Не уникальное имя")
        assertEquals(listOf("Овощи", "Фрукты"), cats())
    }

    @Test fun goodsPriceDateAndCodeRules() {
        openDatabaseSettings()
        goodsTab()
        tap(R.id.buttonEditInDB)
        tap(R.id.fabAddSaveRemove)
        type(R.id.editTextEditGoodPrice, "123456")
        // Six typed digits are read as a price with two decimals.
        assertEquals("1234.56", text(R.id.editTextEditGoodPrice))
        type(R.id.editTextEditGoodPrice, ".")
        // A lone point becomes "0.".
        assertEquals("0.", text(R.id.editTextEditGoodPrice))
        type(R.id.editTextEditGoodName, "Слива")
        type(R.id.editTextEditGoodPrice, "80")
        tap(R.id.checkBoxEditGoodCodeAuto)
        // Code 4 already belongs to Груша.
        type(R.id.editTextEditGoodCode, "4")
        type(R.id.editTextEditGoodMadeDate, "31.02.2023")
        tap(R.id.checkBoxEditGoodValidDateAuto)
        saveWindow()
        okDialog("Не уникальный код")
        type(R.id.editTextEditGoodCode, "5")
        saveWindow()
        okDialog("\"Дата изготовления\" не по формату")
        // An out-of-range day is clamped in the field, but the save is still refused.
        assertEquals("28.02.2023", text(R.id.editTextEditGoodMadeDate))
        // A day and month without a leading zero break the format as well.
        type(R.id.editTextEditGoodMadeDate, "5.3.2023")
        saveWindow()
        okDialog("\"Дата изготовления\" не по формату")
        type(R.id.editTextEditGoodMadeDate, "05.03.2023")
        saveWindow()
        // Saving without a photo needs its own confirmation, and the stored pic is then empty.
        tapText("Да, сохранить без фото")
        await { goods().any { it.name == "Слива" && it.code == 5 && it.price == 80.0 && it.pic == "" } }
    }

    /**
     * Rows inserted while delete mode is on can still be ticked and deleted. A table row that
     * showed a photo, bound again to goods whose file is missing, must drop that photo.
     */
    @Test fun rowsAddedWhileTickingCanBeTickedAndAMissingPhotoShowsNone() {
        openDatabaseSettings()
        tap(R.id.buttonEditInDB)
        tap(R.id.buttonDeleteInDB)
        db.categoryDao().insertMany(listOf(Category(0, "Ягоды"))).subscribeOn(Schedulers.io()).blockingAwait() // e.g. from the PC
        await { rows(R.id.recyclerViewInTabCategories) == 3 }
        tapRow(R.id.recyclerViewInTabCategories, 2, R.id.checkboxForCategories)
        tap(R.id.fabAddSaveRemove)
        tapText("Да, удалить")
        await { cats() == listOf("Овощи", "Фрукты") }
        tap(R.id.buttonEditInDB)
        goodsTab()
        tap(R.id.buttonEditInDB)
        tap(R.id.buttonDeleteInDB)
        // A goods row with code 9 comes last in code order, as row 3.
        db.goodsDao().insertMany(listOf(Goods(0, "Слива", 1, "", -1, 9, 80.0, 0, -1))).subscribeOn(Schedulers.io()).blockingAwait()
        await { rows(R.id.recyclerViewInTabGoods) == 4 }
        tapRow(R.id.recyclerViewInTabGoods, 3, R.id.checkboxForGoods)
        tap(R.id.fabAddSaveRemove)
        tapText("Да, удалить")
        await { goods().map { it.name } == listOf("Яблоко", "Морковь", "Груша") }

        // the wizard page's goods table: a row that showed a photo, bound again to goods whose picture file is gone
        File(Utils.imagesPath(AppHost.app)).mkdirs()
        // Only 1.png exists; 2.png, named by the second goods, does not.
        File(Utils.imagesPath(AppHost.app), "1.png").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val table = AdapterGoodsTable(AppHost.activity)
        table.items = arrayListOf(Goods(1, "Яблоко", 1, "1.png", -1, 1, 89.9, 0, -1), Goods(2, "Груша", 1, "2.png", -1, 4, 150.0, 0, -1))
        // A FrameLayout serves as the parent of the new view holder.
        val row = table.onCreateViewHolder(FrameLayout(AppHost.activity), 0)
        table.onBindViewHolder(row, 0)
        val photo = row.image.drawable
        table.onBindViewHolder(row, 1)
        // The second bind must not keep the first goods' drawable.
        assertNotSame(photo, row.image.drawable)
    }

    /**
     * A product saved without a code shows a warning and is not stored. A category whose number
     * was cleared by pause and resume is not saved either, and its form stays open.
     */
    @Test fun tableEditorsSavedWithoutCodeOrNumberDoNotCrash() {
        openDatabaseSettings()
        tap(R.id.productEdit)
        tap(R.id.productAdd)
        type(R.id.prodNameVal, "Сок")
        type(R.id.priceProdVal, "99.9")
        type(R.id.dateMadeVal, "01032024")
        tap(R.id.btnTableSave) // the code left empty
        await { shownText("КОД товара не может быть пустым", part = true) }
        // The warning is closed with the system's yes text.
        tapText(AppHost.app.getString(android.R.string.yes))
        assertTrue(goods().none { it.name == "Сок" })
        tap(R.id.btnFragmentClose)
        await { rows(R.id.listCategoriesDB) == 2 }
        tapRow(R.id.listCategoriesDB, 0)
        await { text(R.id.catNumVal).isNotEmpty() }
        AppHost.controller.pause().resume() // the form is cleared on resume, its number too
        type(R.id.catNameVal, "Соки")
        tap(R.id.btnTableSave)
        AppHost.run(500)
        assertTrue(shown(R.id.catNameVal))
        assertEquals(listOf("Овощи", "Фрукты"), cats())
    }

    // ---- J26: the welcome wizard's database page ----

    @Test fun j26CategoryCreateEditDeleteOnKeyboard() {
        wizardDatabasePage()
        tapText("+ Категория")
        keys("сыр")
        tap(R.id.saveButton)
        // The new category has no goods, so its count row shows 0.
        await { cats().last() == "сыр" && countRow("сыр") == "0" }
        tapText("сыр")
        await { text(R.id.editName) == "сыр" }
        // The touch focuses the field, and the key appends to "сыр", giving "сыры".
        touch(find(R.id.editName)); keys("ы")
        tap(R.id.saveButton)
        await { cats().last() == "сыры" }
        tapText("Овощи")
        await { text(R.id.editName) == "Овощи" }
        tap(R.id.removeButton)
        tapText("Удалить")
        // Морковь is in Овощи, so it goes with it.
        await { !cats().contains("Овощи") && goods().none { it.name == "Морковь" } && shown(R.id.recyclerGoods) }
        assertFalse(shownText("Морковь"))
    }

    @Test fun j26GoodsCreateAndEdit() {
        wizardDatabasePage()
        tapText("+ Товар")
        await { text(R.id.prodCodeVal) == "4" } // the seed holds 1-3, 11-14, 21-23
        keys("сок")
        touch(find(R.id.priceProdVal)); keys("55.5")
        touch(find(R.id.dateMadeVal)); keys("01032024")
        // Eight typed digits are shown with points inserted.
        assertEquals("01.03.2024", text(R.id.dateMadeVal))
        tap(R.id.saveButton)
        // Nine seed goods plus the new one make 10 rows, and the new one is row 9.
        await { goods().any { it.name == "сок" && it.code == 4 && it.price == 55.5 && it.validDate == -1L } && rows(R.id.recyclerGoods) == 10 }
        tapRow(R.id.recyclerGoods, 9)
        await { text(R.id.prodNameVal) == "сок" }
        // Appending 0 to code 4 makes 40.
        touch(find(R.id.prodCodeVal)); keys("0")
        tap(R.id.saveButton)
        await { goods().any { it.name == "сок" && it.code == 40 } }
        tapText("Бананы")
        await { text(R.id.prodNameVal) == "Бананы" }
        type(R.id.prodCodeVal, "40")
        tap(R.id.saveButton)
        // Code 40 now belongs to "сок", so the window stays open and Бананы keeps code 2.
        assertTrue(shown(R.id.saveButton)) // refused: the code is taken
        assertEquals(2, goods().first { it.name == "Бананы" }.code)
    }

    /**
     * A cut-off XML file is refused and leaves the seed catalogue. Once the file is completed,
     * importing it replaces the whole catalogue with one category and its two goods.
     */
    @Test fun j26XmlFileImportReplacesCatalogueAndReportsABrokenFile() {
        wizardDatabasePage()
        val xml = File(AppHost.app.cacheDir, "catalogue.xml")
        xml.writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<catalog data=\"products\">\n<el name=\"Кефир\" category=\"Молоко\" code=\"5\"")
        importFile(xml)
        await { shownText("Данные не были загружены.\nОшибка") }
        // The nine seed goods are untouched.
        assertEquals(9, goods().size)
        tapText(AppHost.app.getString(android.R.string.ok))
        xml.appendText(" articull=\"\" made_date=\"\" shelf_life=\"\" price=\"75.00\" type_price=\"\" picture=\"\">Кефир</el>\n" +
            "<el name=\"Сметана\" category=\"Молоко\" code=\"6\" articull=\"\" made_date=\"\" shelf_life=\"\" price=\"120.00\" type_price=\"\" picture=\"\">Сметана</el>\n</catalog>\n")
        importFile(xml)
        await { shownText("Загрузка базы товаров с компьютера…") }
        await { cats() == listOf("Молоко") && goods().map { it.name } == listOf("Кефир", "Сметана") }
        await { shownText("Кефир") && shownText("Сметана") && !shownText("Яблоки") && !shownText("Загрузка базы товаров с компьютера…") }
    }

    // ---- helpers ----

    /** Category names as the app's list of categories orders them (by name). */
    private fun cats() = db.categoryDao().getCategories().blockingFirst().map { it.categoryName }
    /**
     * Each call reads the current goods once, blocking until the list arrives.
     */
    private fun goods() = db.goodsDao().getAllGoodsCode().blockingFirst()

    /** "Import" picks [xml]; the results come back newest first as the activities close (the Wi-Fi page may have opened the system's panel meanwhile). */
    private fun importFile(xml: File) {
        tapText("Загрузить из файла")
        val started = chooseFile(xml)
        // Exactly one started intent is a chooser, and it must wrap ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, started.single { it.intent.action == Intent.ACTION_CHOOSER }.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    /** A set-up start with a small catalogue, then settings (5 taps + admin password) and the menu's database entry. */
    private fun openDatabaseSettings() {
        AppHost.start(setUp = true)
        // Inserted before the page opens, so its lists start with this catalogue.
        db.categoryDao().insertMany(listOf(Category(0, "Фрукты"), Category(0, "Овощи"))).subscribeOn(Schedulers.io()).blockingAwait()
        db.goodsDao().insertMany(listOf(Goods(0, "Яблоко", 1, "", -1, 1, 89.9, 0, -1),
            Goods(0, "Морковь", 2, "", -1, 2, 45.0, 0, -1), Goods(0, "Груша", 1, "", -1, 4, 150.0, 0, -1))).subscribeOn(Schedulers.io()).blockingAwait()
        openSettings(R.id.containerSettingDatabase)
        await { shown(R.id.tabsLayout) && rows(R.id.recyclerViewInTabCategories) == 2 }
        await { AppHost.activity.obtainViewModel(GoodsViewModel::class.java).allGoodsLiveData.value?.size == 3 } // the free code known
    }

    /** A first start: language, the stand-in scales connected, then the wizard's next twice to its database page with the seed catalogue. */
    private fun wizardDatabasePage() {
        AppHost.start()
        tapText("Русский")
        connectScales()
        // Each tap on next comes after 600 ms for the previous page to settle.
        repeat(2) { AppHost.run(600); tap(R.id.buttonNextWelcome) }
        await { shown(R.id.recyclerCategory) && rows(R.id.recyclerCategory) == 3 && rows(R.id.recyclerGoods) == 9 }
    }

    private fun goodsTab() {
        (find(R.id.tabsLayout) as TabLayout).getTabAt(1)!!.select()
        await { rows(R.id.recyclerViewInTabGoods) == 3 }
    }

    /** The picker opened by the photo, its first image (the PNG put in Pictures) tapped, its result handed back. */
    private fun pickPhoto() {
        tap(R.id.imageViewEditGoodAddPhoto)
        // Exactly one image must have been offered.
        assertTrue(pick { it.childCount == 1 })
        await { !shown(R.id.textViewEditGoodAddPhoto) }
    }

    /** The FAB's save, then "Да" in its confirmation. */
    private fun saveWindow() {
        tap(R.id.fabAddSaveRemove)
        // "Да" is the confirmation's button text.
        tapText("Да")
        AppHost.run(300)
    }

    private fun okDialog(title: String) {
        await { shownText(title) }
        tapText(AppHost.app.getString(android.R.string.ok))
    }

    private fun mainCategories(): List<String> {
        // Only a grid that is shown counts. With none shown, the result is an empty list.
        val grid = views().firstOrNull { it.id == R.id.gvCategories && it.isShown } as GridView? ?: return emptyList()
        return (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Category).categoryName }
    }

    /** Types on the page's own letter keyboard, whose keys act on touch. */
    private fun keys(s: String) {
        // Each character needs a key whose text is exactly that character; first throws if the
        // keyboard has none.
        for (c in s) touch(all(find(R.id.keyboard)).first { it is TextView && it.text.toString() == c.toString() })
    }

    private fun countRow(name: String): String? {
        // The count sits beside the shown name in the same parent. The result is null when no such
        // row or view is shown.
        val row = views().firstOrNull { it is TextView && it.isShown && it.text.toString() == name }?.parent as ViewGroup?
        return row?.findViewById<TextView>(R.id.countEntries)?.text?.toString()
    }

    /** The taps here let the page settle after them. */
    private fun tap(id: Int) { Ui.tap(id); AppHost.run(200) }
    private fun tapText(s: String) { Ui.tapText(s); AppHost.run(300) }
    private fun tapRow(list: Int, n: Int, id: Int = 0) { Ui.tapRow(list, n, id); AppHost.run(300) }
}

