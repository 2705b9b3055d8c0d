package com.prinetec.mercuryscales.view.setting.checkeditor

import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.service.SocketServer
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Devices
import com.prinetec.mercuryscales.stubs.Ui.addApples
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.find
import com.prinetec.mercuryscales.stubs.Ui.openSettings
import com.prinetec.mercuryscales.stubs.Ui.settings
import com.prinetec.mercuryscales.stubs.Ui.shown
import com.prinetec.mercuryscales.stubs.Ui.str
import com.prinetec.mercuryscales.stubs.Ui.tap
import com.prinetec.mercuryscales.stubs.Ui.tapText
import com.prinetec.mercuryscales.stubs.Ui.text
import com.prinetec.mercuryscales.stubs.Ui.type
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J27 the label template page (settings -> label), reached as a user does: 5 taps + admin password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class EditorPageTest {
    @After fun tearDown() = AppHost.stop()

    /**
     * Four lines are edited and the last of eight is removed before saving. The saved template,
     * the printed label and the reopened editor must all agree with those edits.
     */
    @Test fun editedTemplateIsSavedKeptAndPrinted() {
        AppHost.start(setUp = true, printer = true, weightKg = 1.25)
        addApples()
        labelPage()
        select(0, 0) // the goods' name: made a text
        radio(R.id.rg_block_type, 0)
        type(R.id.block_text, "Свежие фрукты")
        select(3, 0) // the packing time: made the weight
        // A touch reaches the spinner before setSelection, as it would when a user picks an item.
        find(R.id.sp_variable).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        (find(R.id.sp_variable) as Spinner).setSelection(5)
        AppHost.run(400)
        select(4, 0) // "Вес, кг | Цена/кг | Сумма": one block, double width, right
        radio(R.id.rg_line_block_count, 0)
        radio(R.id.rg_line_width, 1)
        radio(R.id.rg_align, 2)
        select(7, 0)
        tap(R.id.btn_remove_line)
        confirm(R.id.buttonSaveCheck)
        val saved = settings.memberCheck
        // Eight lines less the removed one.
        assertEquals(7, saved.lines.size)
        assertEquals(listOf(0, 1), saved.lines[0].items.map { it.type } + saved.lines[3].items.map { it.type })
        assertEquals("Вес", saved.lines[3].items[0].variable)
        // The radio indexes 0, 1 and 2 become one block, font_width 1 and align 2.
        with(saved.lines[4]) { assertEquals(listOf(1, 1, 2), listOf(items.size, font_width, items[0].align)) }
        assertTrue(settings.checkString.contains("Свежие фрукты")) // the string the PC program gets

        tap(R.id.buttonExitSettingsAndBackWork)
        await { shown(R.id.textCurPrice) }
        tapText("7")
        // 1.25 kg at 89.90 is 112.375, shown rounded as 112.38.
        await { (find(R.id.textCurCost) as TextView).text == "112.38" }
        AppHost.run(1200)
        tapText("Печать")
        await { Devices.printer!!.labels.size == 1 }
        val lines = Devices.printer!!.labels[0].lines.map { it.trim() }
        assertEquals(listOf("Свежие фрукты", "1.250", "Вес, кг"), listOf(lines[0], lines[3], lines[4]))
        // "Вес, кг" has 7 characters, so 20 cells less 7 leaves 13 leading spaces.
        assertEquals(" ".repeat(13) + "Вес, кг", Devices.printer!!.labels[0].lines[4]) // right in 20 double-width cells
        // The text of the removed last line is no longer printed.
        assertFalse(lines.contains("Спасибо за покупку!"))

        labelPage()
        // The reopened editor shows the saved seven rows.
        assertEquals(7, place().childCount)
        assertEquals("Свежие фрукты", (block(0, 0) as CheckTextView).text)
    }

    @Test fun widthLimitUndoReplacementFromThePcAndDefault() {
        AppHost.start(setUp = true)
        // The default template string is kept here to compare with after undo and after the
        // default is restored.
        val default = settings.checkString
        labelPage()
        select(1, 0) // "Упаковано" in a line of three: 40 / 3 characters
        // "Упаковано" has 9 characters against a limit of 13, which is 40 / 3 rounded down.
        await { text(R.id.char_length_block) == "9/13" }
        val edit = find(R.id.block_text) as EditText
        edit.setText("")
        "ABCDEFGHIJKLMNOP".forEach { edit.append(it.toString()) }
        assertEquals("ABCDEFGHIJKLM", edit.text.toString())
        assertEquals("13/13", text(R.id.char_length_block))
        assertEquals("ABCDEFGHIJKLM", (block(1, 0) as CheckTextView).text)
        radio(R.id.rg_line_type, 1) // a barcode line
        // A barcode line replaces the text block with an ImageView.
        assertTrue(block(1, 0) is ImageView)
        // Undo drops every unsaved change, so both the block text and the stored string return to
        // the default.
        confirm(R.id.buttonUndoCheckChanges)
        assertEquals("Упаковано", (block(1, 0) as CheckTextView).text)
        assertEquals(default, settings.checkString)

        val fromPc = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().let { g ->
            g.toJson(settings.memberCheck.apply { lines[1].items[0].text = "С ПК"; lines.removeAt(7) }) }
        AppHost.activity.getSocketServer()!!.run { // what the server does on a finished CHECK_UPDATE
            updateCheckTemplate(fromPc)
            UpdateUIThread(SocketServer.ACTION_CLIENT_FINISHED_WITH_MESSAGE, SocketServer.MESSAGE_CHECK_UPLOAD_SUCCESS).run()
        }
        // The editor shows the pushed template: seven rows and the new text.
        await { place().childCount == 7 && (block(1, 0) as? CheckTextView)?.text == "С ПК" }

        // Restoring the default brings back eight rows and the default stored string.
        confirm(R.id.buttonCheckDefaultMakeTest)
        await { place().childCount == 8 && (block(1, 0) as? CheckTextView)?.text == "Упаковано" }
        assertEquals(default, settings.checkString)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a block's text is drawn into its bitmap
    @Test fun templateSetAfterLayoutIsDrawnOnceAndAColorChangeRedrawsTheText() {
        AppHost.start(setUp = true)
        val editor = EditorView(AppHost.activity)
        val block = CheckTextView(AppHost.activity)
        AppHost.activity.findViewById<ViewGroup>(android.R.id.content).addView(LinearLayout(AppHost.activity).apply {
            addView(editor, LinearLayout.LayoutParams(800, 600)); addView(block, LinearLayout.LayoutParams(200, 60)) })
        block.setTextAndSize(30f, "W")
        // The block is laid out while the editor's template is still empty.
        AppHost.run(300) // laid out while the editor's template is still empty
        editor.setNewCheckElement(editor.makeTestData())
        AppHost.run(300)
        val rows = editor.findViewById<ViewGroup>(R.id.place)
        // The test data fills eight rows.
        assertEquals(8, rows.childCount)
        repeat(2) { editor.makeLines(editor.width, editor.height) } // e.g. a size change, then a new template
        AppHost.run(300)
        // Laying out twice still leaves eight rows, not a second set added to the first.
        assertEquals(8, rows.childCount)
        block.textColor = Color.RED
        val b = block.btm!!
        // Every pixel is visited by one index, with x = it % width and y = it / width. Some pixel
        // must have a red channel above 128.
        assertTrue((0 until b.width * b.height).any { Color.red(b.getPixel(it % b.width, it / b.width)) > 128 })
    }

    /** 5 taps on the toolbar's settings icon, the admin password, then the label page from the left menu. */
    private fun labelPage() {
        openSettings(R.id.containerSettingCheck)
        // Waits until the editor shows rows, then gives it 500 ms more to settle.
        await { shown(R.id.editorView) && place().childCount > 0 }
        AppHost.run(500)
    }

    private fun place() = find(R.id.place) as ViewGroup
    /**
     * Each row's first child is a ViewGroup that holds that line's blocks in order.
     */
    private fun block(line: Int, n: Int) = ((place().getChildAt(line) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(n)
    private fun select(line: Int, n: Int) { block(line, n).performClick(); AppHost.run(400) }
    private fun radio(group: Int, i: Int) { (find(group) as ViewGroup).getChildAt(i).performClick(); AppHost.run(400) }
    /**
     * Taps the button, then the dialog's yes text, and waits 400 ms.
     */
    private fun confirm(button: Int) { tap(button); tapText(str(R.string.yes)); AppHost.run(400) }
}
