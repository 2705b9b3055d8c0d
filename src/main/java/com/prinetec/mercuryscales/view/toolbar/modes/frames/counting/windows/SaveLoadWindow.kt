/*
 * Builds and immediately shows a full-screen popup over the activity's root view, entirely from
 * the init block. mode 0 shows the stored counting presets from the view model. Deleting a row
 * removes that preset, and picking a row passes its weight to IEvents.onSelected and closes the
 * window. Any other mode shows a name field driven by the on-screen LiteralKeyboard and saves the
 * constructor's weight under the entered name. ctx must be a MainActivity, because it is cast to
 * find the anchor view.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.counting.windows

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupWindow

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.other.CountingPreset
import com.prinetec.mercuryscales.view.MainActivity
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel
import com.prinetec.mercuryscales.widget.keyboard.LiteralKeyboard

import java.util.ArrayList

class SaveLoadWindow(val vm: WorkspaceViewModel, val ctx: Context, mode: Int,
                     owner: LifecycleOwner,
                     val weight: Double,
                     val events: IEvents) {

    var adapter: PresetAdapter? = null
    /**
     * Held as a field so that the exact instance registered on the LiveData can be removed when
     * the window is dismissed.
     */
    val observer = Observer<List<CountingPreset>> { onPresetsChanged(it) }
    var keyboard: LiteralKeyboard? = null

    /**
     * Setting the input type to TYPE_NULL during performClick stops the system keyboard from
     * opening, while the field still gets focus and redirects the LiteralKeyboard to itself.
     * Consuming the touch skips the EditText's own touch handling.
     */
    private val editsTouchListener = View.OnTouchListener { v, _ ->
        val edit = v as EditText
        val inType = edit.inputType // Backup the input type
        edit.inputType = android.text.InputType.TYPE_NULL // Disable standard keyboard
        edit.performClick()
        edit.inputType = inType // Restore input type
        edit.setSelection(edit.length()) // Move cursor to the end
        edit.setInputHere(keyboard!!)
        true // Consume touch event
    }

    init {
        val inflater = LayoutInflater.from(ctx)
        // mode 0 selects the load list; every other value selects the save form.
        if (mode == 0) {
            val view = inflater.inflate(R.layout.window_counting_load, null, false)

            val pw = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false)
            adapter = PresetAdapter(ctx, object : PresetAdapter.IAdapter {
                override fun onClickRemoveButton(index: Int) {
                    // The row is removed only through the view model; the adapter changes only
                    // when countingPresets emits a new list to the observer.
                    vm.removeCountingPreset(adapter!!.mList[index].id.toInt())
                }

                override fun onClick(index: Int) {
                    events.onSelected(adapter!!.mList[index].weight)
                    pw.dismiss()
                }
            })
            val list = view.findViewById<RecyclerView>(R.id.list)
            list.layoutManager = LinearLayoutManager(ctx)
            list.adapter = adapter

            // The observer is registered before loading starts so that the first result is
            // received, and it is unregistered on dismiss so a closed window stops updating.
            vm.countingPresets.observe(owner, observer)
            pw.setOnDismissListener { vm.countingPresets.removeObserver(observer) }
            vm.loadCountingPresets()

            fullScreen(pw.contentView)
            view.findViewById<View>(R.id.btnCancel).setOnClickListener { pw.dismiss() }
            pw.showAtLocation((ctx as MainActivity).findViewById<View>(R.id.root), Gravity.CENTER, 0, 0)
        } else {
            val view = inflater.inflate(R.layout.window_counting_save, null, false)
            keyboard = view.findViewById<LiteralKeyboard>(R.id.literal_small)
            val name : EditText = view.findViewById(R.id.name)
            name.setOnTouchListener(editsTouchListener)
            // Connects the keyboard to the name field at once, so typing works without first
            // touching the field.
            name.setInputHere(keyboard!!)

            val pw = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false)
            val btnSave = view.findViewById<View>(R.id.buttonSave)
            btnSave.setOnClickListener {
                val text = name.text.toString()
                // An empty name saves nothing and leaves the window open.
                if (text.isNotEmpty()) {
                    vm.saveCountingPreset(text, weight)
                    pw.dismiss()
                }
            }

            // Any special key reported by the keyboard closes the window without saving.
            keyboard?.keyboardExternalButton = (object : LiteralKeyboard.KeyboardExternalButton{
                override fun onSpecKeySet(key: LiteralKeyboard.KeyCode) {
                    pw.dismiss()
                }
            })

            view.findViewById<View>(R.id.btnCancel).setOnClickListener { pw.dismiss() }
            fullScreen(pw.contentView)
            pw.showAtLocation((ctx as MainActivity).findViewById<View>(R.id.root), Gravity.CENTER, 0, 0)
        }
    }

    private fun onPresetsChanged(list: List<CountingPreset>) {
        adapter?.setList(list as ArrayList<CountingPreset>)
    }

    private fun EditText.setInputHere(keyboard: LiteralKeyboard) {
        // The keyboard gets an InputConnection created from this EditText with a fresh EditorInfo,
        // so its key presses edit this field.
        keyboard.inputConnection = onCreateInputConnection(EditorInfo())
        this.requestFocus()
    }

    private fun fullScreen(view: View) {
        // Immersive sticky flags hide the status and navigation bars while the popup content is
        // shown.
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    interface IEvents {
        fun onSelected(weight: Double)
    }
}
