/*
 * Hosts an EditorView that shows an editable check made of lines, each holding blocks, and a side
 * panel of controls that edit the selected line and block. EditorViewModel loads the check, feeds
 * it in through liveUiCheckObjectEvent and its upload callback, and saves, undoes or resets it
 * after a confirmation dialog. The EditorView reports the selected line, block and character limit
 * through updateSettingsMenu, which syncs the controls. Each control handler reads the check from
 * the EditorView, changes it at currentSelectLine and currentSelectBlock, and pushes it back
 * through updateUI. onActivityCreated must set editorViewModel before initAdapters and initData
 * run, because both call into it.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.check.CheckItem
import com.prinetec.mercuryscales.data.check.CheckLine
import com.prinetec.mercuryscales.data.check.CheckObject
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment

class EditorFragment : BaseFragment(), EditorView.Callbacks, View.OnClickListener {

    lateinit var ctx: Context
    /**
     * Spinner labels built in initData in the same order as PrinterMerkuri119F.PR_VARS, so a
     * spinner position is also an index into PR_VARS.
     */
    lateinit var adapterVariable: Array<CharSequence>

    /**
     * One-shot flag. updateUI sets it, and the next updateSettingsMenu call clears it and returns
     * before touching the controls.
     */
    private var isSkipUpdateSettingsMenu = false
    /**
     * Set only by the spinner's touch listener. It lets onItemSelected tell a user pick apart from
     * a setSelection call made in updateSettingsMenu.
     */
    var isSelectionFromTouch = false

    /**
     * Indices into check.lines and into that line's items. Every control handler in initAdapters
     * writes through them. updateSettingsMenu sets them, and onDetach resets them to 0.
     */
    var currentSelectLine = 0
    var currentSelectBlock = 0
    var lastIdBlock = 0
    /**
     * Character limit for the block_text field, taken from the EditorView in updateSettingsMenu.
     */
    var maxCharLengthBlock = 0
    /**
     * True while onClick has narrowed the editor to the printed check width.
     */
    var original = false

    private var currentBarcodeType = 0
    private var canSave = true

    private lateinit var editorViewModel: EditorViewModel
    /**
     * Copy of block_text taken in beforeTextChanged, used to roll back input that goes over the
     * limit.
     */
    var beforeTextChange = ""
    var nextWidth = 340

    val  inch = 2.54f
    /**
     * In onClick, check_sm and cr are multiplied by the screen density to get the narrowed editor
     * width in pixels.
     */
    val  check_sm : Float = 57f
    var cr = 5.97

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_check_editor, container, false)
    }

    /**
     * Only the three confirmation buttons are wired here. The rest of the wiring waits for
     * onActivityCreated, which first obtains the view model.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (this.view == null) Log.e("testview", "getView() IS NULL ======================== !") else Log.e("testview", "getView() NOT NULL !")

        initViews()
    }

    /**
     * Save and undo open their dialog only while canSave is true; reset to default always asks.
     */
    private fun initViews() {
        requireView().findViewById<ImageButton>(R.id.buttonSaveCheck).setOnClickListener{
            if(canSave)
                showConfirmMessage(CONFIRM_SAVE)
        }
        requireView().findViewById<ImageButton>(R.id.buttonUndoCheckChanges).setOnClickListener{
            if(canSave)
                showConfirmMessage(CONFIRM_UNDO)
        }
        requireView().findViewById<Button>(R.id.buttonCheckDefaultMakeTest).setOnClickListener{
            showConfirmMessage(CONFIRM_DEFAULT)
        }
    }

    /**
     * The message is a shared prefix plus a suffix chosen by type. Any type other than the three
     * CONFIRM_* keys returns before a dialog is built.
     */
    private fun showConfirmMessage(type: String) {
        var message = "${getString(R.string.vi_sob)}"
        when(type){
            CONFIRM_SAVE -> message+= "${getString(R.string.е_vi_1)}"
            CONFIRM_UNDO -> message+= "${getString(R.string.t_v_2)}"
            CONFIRM_DEFAULT -> message+= "${getString(R.string.t_v_3)}"
            else -> return
        }
        message+= ".\nNext?"

        val builder =
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.accept))
        builder.setMessage(message)
        builder.setPositiveButton(getString(R.string.yes)) { dialog, _ ->
            when(type) {
                CONFIRM_SAVE -> {
                    // Saves the element the EditorView currently holds, so edits not yet sent to
                    // the model are included. Inside apply, getCurrentCheckElement resolves on the
                    // EditorView.
                    requireView().findViewById<EditorView>(R.id.editorView)?.apply {
                        editorViewModel.storeCheck(getCurrentCheckElement())
                    }
                }
                CONFIRM_UNDO ->
                    editorViewModel.undoUiCheckChanges()
                CONFIRM_DEFAULT ->
                    editorViewModel.resetUiCheckToDefault()
            }
            dialog.dismiss()
        }

        builder.setNeutralButton(getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        dialog.show()

        // AlertDialog creates its buttons only when the dialog is shown, so the styling has to
        // come after show().
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL)?.applyStyle(requireContext())
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.applyStyle(requireContext())
    }

    /**
     * If the activity or view model is unavailable, the method returns before any adapters, data
     * or observers are set up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.e(TAG, "onActivityCreated ||| onActivityCreated ||| onActivityCreated")
        editorViewModel = appCompatActivity?.obtainViewModel(EditorViewModel::class.java)
            ?: return

        initAdapters()
        initData()

        editorViewModel.run{

            // A null check or one with no lines is dropped. Every handler indexes
            // lines[currentSelectLine], so an empty check must never reach the editor.
            liveUiCheckObjectEvent.observe(viewLifecycleOwner, { checkObject ->
                Log.e("liveUiCheck", "update /*-/*-/*-/*-/")
                if (checkObject != null && checkObject.lines.isNotEmpty()) {
                    Log.e("liveUiCheck", "update /*- R I G H T")
                    updateUI(checkObject)
                }
            })

            // Lets the model push a check straight into the EditorView. Unlike the observer above,
            // this path skips the empty-lines test.
            callback = object : EditorViewModel.Callback {
                override fun upload(check: CheckObject) {
                    Log.e("QFFFQFFFQFFF", "U P L O A D  check  *-/*-/*-/*-/*-/*-/*-/*-/*-/*")
                    requireView().findViewById<EditorView>(R.id.editorView)?.apply {
                        setNewCheckElement(check)
                    }
                }
            }

        }
    }

    /**
     * Resetting the selection means a reattached fragment does not index a line or block that may
     * no longer exist.
     */
    override fun onDetach() {
        super.onDetach()
        Log.e("checkTest", "-- onDetach() -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- --")
        currentSelectBlock = 0
        currentSelectLine = 0
    }

    /**
     * Builds the spinner from PR_VARS, asks the model to load the check, and defers EditorView
     * callback registration through post.
     */
    private fun initData(){
        val currentLocale = resources.configuration.locale
        val lang = currentLocale.language

        // name_en is used only when the locale language is exactly "en". Every other language gets
        // the name field.
        adapterVariable = PrinterMerkuri119F.PR_VARS.map{
            if(lang == "en") it.name_en
            else it.name
        }.toTypedArray<CharSequence>()
        requireContext().let {
            val spinnerAdapter = ArrayAdapter(it, android.R.layout.simple_spinner_item, adapterVariable)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.sp_variable).adapter = spinnerAdapter
        }
        // The loaded check comes back through liveUiCheckObjectEvent, which onActivityCreated
        // observes after this call returns.
        editorViewModel.loadCheck()

        requireView().findViewById<EditorView>(R.id.editorView)?.let {
            // Posting queues the callback registration until the EditorView's pending work has
            // run. The same runnable makes status_bleat toggle the width through onClick.
            it.post{
                requireView().findViewById<EditorView>(R.id.editorView)?.setCallbacks(this)
                requireView().findViewById<TextView>(R.id.status_bleat)?.setOnClickListener(this)
            }
        }
    }

    /**
     * Every control here follows the same pattern: read the check from the EditorView, change the
     * selected line or block, then redraw with updateUI.
     */
    fun initAdapters(){

        requireView().findViewById<TextView>(R.id.btn_add_line).setOnClickListener {
            requireView().findViewById<EditorView>(R.id.editorView)?.let {
                val check = it.getCurrentCheckElement()
                check.lines.add(currentSelectLine + 1, CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(CheckItem("Apple", "Название продукта", 0, 1))))
                updateUI(check)
            }
        }
        requireView().findViewById<TextView>(R.id.btn_remove_line).setOnClickListener {
            requireView().findViewById<EditorView>(R.id.editorView)?.let {
                val check = it.getCurrentCheckElement()
                if (check.lines.size > 1){
                    check.lines.removeAt(currentSelectLine)
                    if(currentSelectLine != 0)
                        currentSelectLine--
                    requireView().findViewById<EditorView>(R.id.editorView)?.currentSelectLine = currentSelectLine
                    requireView().findViewById<EditorView>(R.id.editorView)?.currentSelectBlock = 0
                }
                updateUI(check)
            }
        }
        // Returning false lets the spinner still handle the touch and open its dropdown.
        requireView().findViewById<Spinner>(R.id.sp_variable).setOnTouchListener { _, _ ->
            isSelectionFromTouch = true
            false
        }
        requireView().findViewById<Spinner>(R.id.sp_variable).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // updateSettingsMenu also fires this listener through setSelection. Without this
                // guard, simply selecting a block would overwrite its variable.
                if(!isSelectionFromTouch)
                    return
                isSelectionFromTouch = false

                requireView().findViewById<EditorView>(R.id.editorView)?.let {
                    val check = it.getCurrentCheckElement()
                    // Stores the PR_VARS replace key, not the label. findVariable maps the key
                    // back to a spinner position.
                    check.lines[currentSelectLine].items[currentSelectBlock].variable = PrinterMerkuri119F.PR_VARS[position].replace
                    updateUI(check)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                isSelectionFromTouch = false
            }
        })

        requireView().findViewById<RadioGroup>(R.id.rg_line_height).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {
                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        // Index 0 sets font_height 0 and any other index sets 1. Passing true
                        // makes the next updateSettingsMenu call return early, leaving the
                        // controls as the user set them.
                        if(index == 0)
                            check.lines[currentSelectLine].font_height = 0
                        else check.lines[currentSelectLine].font_height = 1
                        updateUI(check, true)
                    }
                }
            })
        }
        requireView().findViewById<RadioGroup>(R.id.rg_line_width).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {
                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        if(index == 0)
                            // Index 0 sets font_width 0, and every other index sets 1.
                            check.lines[currentSelectLine].font_width = 0
                        else check.lines[currentSelectLine].font_width = 1
                        updateUI(check)
                    }
                }
            })
        }
        requireView().findViewById<RadioGroup>(R.id.rg_line_font).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {
                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        if(index == 0)
                            // Index 0 sets font 0, and every other index sets 1.
                            check.lines[currentSelectLine].font = 0
                        else check.lines[currentSelectLine].font = 1
                        updateUI(check)
                    }
                }
            })
        }
        requireView().findViewById<RadioGroup>(R.id.rg_block_type).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {
                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        // Type 0 makes the block a text block with the block_text field. Any other
                        // value makes it a variable block driven by the spinner; see
                        // updateSettingsMenu.
                        if(index == 0)
                            check.lines[currentSelectLine].items[currentSelectBlock].type = 0
                        else check.lines[currentSelectLine].items[currentSelectBlock].type = 1
                        updateUI(check)
                    }
                }
            })
        }
        requireView().findViewById<RadioGroup>(R.id.rg_line_type).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {
                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        if(index == 0)
                            // Type 0 is a text line. Any other type makes updateSettingsMenu hide
                            // every per-line and per-block row.
                            check.lines[currentSelectLine].type = 0
                        else check.lines[currentSelectLine].type = 1
                        updateUI(check)
                    }
                }
            })
        }
        requireView().findViewById<RadioGroup>(R.id.rg_align).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {

                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        // Only indices 0 to 2 change align; any other index keeps the old value.
                        // The block's CheckTextView is then realigned and redrawn directly, before
                        // the check is pushed back with the settings sync skipped.
                        when(index){
                            0 -> check.lines[currentSelectLine].items[currentSelectBlock].align = 0
                            1 -> check.lines[currentSelectLine].items[currentSelectBlock].align = 1
                            2 -> check.lines[currentSelectLine].items[currentSelectBlock].align = 2
                        }
                        val block = check.lines[currentSelectLine].items[currentSelectBlock].view as CheckTextView
                        block.setAlign(check.lines[currentSelectLine].items[currentSelectBlock].align)
                        block.redraw()
                        block.invalidate()
                        check.lines[currentSelectLine].items[currentSelectBlock].view = block
                        updateUI(check, true)
                    }
                }
            })
        }

        requireView().findViewById<RadioGroup>(R.id.rg_line_block_count).apply {
            setOnSelectEvent(object : RadioGroup.Callbacks{
                override fun onItemSelected(index: Int) {
                    requireView().findViewById<EditorView>(R.id.editorView)?.let {
                        val check = it.getCurrentCheckElement()
                        // Adds or removes items at the end until the line has index + 1 blocks.
                        // Index 2 on a 1-item line adds 2 items; index 1 on a 4-item line removes
                        // the last 2.
                        val targetSize = index + 1
                        val currentSize = check.lines[currentSelectLine].items.size
                        if(targetSize > currentSize)
                            for(i in 0 until (targetSize - currentSize))
                                check.lines[currentSelectLine].items.add(CheckItem("Apple", "Название продукта", 0, 0))
                        else
                            for(i in 0 until (currentSize - targetSize))
                                check.lines[currentSelectLine].items.removeAt(check.lines[currentSelectLine].items.size - 1)
                        // Block 0 always exists afterwards, while the old selected block may have
                        // been removed.
                        it.currentSelectBlock = 0
                        updateUI(check)
                    }
                }
            })
        }

        requireView().findViewById<EditText>(R.id.block_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(code: CharSequence?, start: Int, count: Int, after: Int) {
                beforeTextChange = code.toString()
                println("beforeTextChanged::: >${code}<")
            }

            // Inside apply, currentSelectLine and currentSelectBlock resolve to the EditorView's
            // own properties, not the fragment's fields.
            override fun onTextChanged(code: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditorView>(R.id.editorView)?.apply {
                    val check = getCurrentCheckElement()
                    if(check.lines.isEmpty())
                        return

                    val text = code.toString()
                    if(text.isNotEmpty()) {
                        // Over the limit, the field is restored to the snapshot, trimmed to the
                        // limit if needed, and the counter flashes red. With limit 10, typing an
                        // 11th character restores the 10-character text. setText then re-enters
                        // this method with 10 characters, which passes the check and is stored.
                        if(text.length > maxCharLengthBlock) {
                            if(beforeTextChange.length > maxCharLengthBlock)
                                beforeTextChange = beforeTextChange.substring(0, maxCharLengthBlock)
                            requireView().findViewById<EditText>(R.id.block_text)?.setText(beforeTextChange, TextView.BufferType.EDITABLE)
                            requireView().findViewById<EditText>(R.id.block_text)?.setSelection(requireView().findViewById<EditText>(R.id.block_text).text.length)
                            requireView().findViewById<TextView>(R.id.char_length_block).setTextColor(Color.RED)
                            animator(requireView().findViewById<TextView>(R.id.char_length_block), Color.RED, Color.BLACK, 500)
                            return
                        }
                        check.lines[currentSelectLine].items[currentSelectBlock].text = text
                        // The text is always stored in the item. The view and the counter update
                        // only for a type 0 block that has a view.
                        if (check.lines[currentSelectLine].items[currentSelectBlock].type == 0) {
                            check.lines[currentSelectLine].items[currentSelectBlock].view?.let {
                                (it as CheckTextView).setNewText(text)
                                val length = check.lines[currentSelectLine].items[currentSelectBlock].text.length
                                requireView().findViewById<TextView>(R.id.char_length_block).text = length.toString() + "/$maxCharLengthBlock"
                            }
                        }
                    }else{
                        // An empty field clears the item only when the block has a view.
                        if(check.lines[currentSelectLine].items[currentSelectBlock].view != null ) {
                            check.lines[currentSelectLine].items[currentSelectBlock].text = ""
                            (check.lines[currentSelectLine].items[currentSelectBlock].view as CheckTextView).setNewText("")
                            requireView().findViewById<TextView>(R.id.char_length_block).text = "0/$maxCharLengthBlock"
                        }
                    }
                }
            }

            override fun afterTextChanged(code: Editable?) {
            }
        })

    }

    /**
     * The flag is set before setNewCheckElement, so whichever updateSettingsMenu call comes next
     * sees it.
     */
    private fun updateUI(newCheck: CheckObject, skipForSettings: Boolean = false){
        requireView().findViewById<EditorView>(R.id.editorView)?.let {

            isSkipUpdateSettingsMenu = skipForSettings
            it.setNewCheckElement(newCheck)
        }
    }

    fun toast(e: String) = Toast.makeText(context, e, Toast.LENGTH_LONG).show()

    /**
     * The limit and selection are stored before the skip check, so even a skipped call updates the
     * indices that the handlers use.
     */
    override fun updateSettingsMenu(selectLine: Int, selectBlock: Int, maxCharLength: Int) {
        Log.e("selectLineBlock", "---- ---- ---- ---- updateSettingsMenu() ---- ---- ---- ----")
        maxCharLengthBlock = maxCharLength
        currentSelectLine = selectLine
        currentSelectBlock = selectBlock
        var isLineTypeNotText = false
        var isBlockNotVariable = false
        val check = requireView().findViewById<EditorView>(R.id.editorView)?.getCurrentCheckElement() ?: return
        Log.e(TAG, "-----c----h------e--c--------k--  --- check.lines[$selectLine].items[$selectBlock].text >${check.lines[selectLine].items[selectBlock].text}<")

        if(isSkipUpdateSettingsMenu) {
            isSkipUpdateSettingsMenu = false
            Log.e(TAG, ":::S K I P::: (to Update Settings Menu)")
            return
        }
        try {
            // The controls are synced in a posted runnable, after any layout work the EditorView
            // has already queued.
            view?.post {
                if (check.lines[selectLine].type == 0) {
                    requireView().findViewById<RadioGroup>(R.id.rg_line_type)?.setSelectIndex(0)
                    if (check.lines[selectLine].items[selectBlock].type == 0) {
                        // setText fires the block_text TextWatcher, which writes the same text
                        // back into the item.
                        requireView().findViewById<EditText>(R.id.block_text)?.setText(check.lines[selectLine].items[selectBlock].text, TextView.BufferType.EDITABLE)
                        val length =
                            check.lines[selectLine].items[selectBlock].text.length
                        requireView().findViewById<TextView>(R.id.char_length_block)?.text =
                            length.toString() + "/$maxCharLengthBlock"
                    }
                    isLineTypeNotText = false
                } else {
                    requireView().findViewById<RadioGroup>(R.id.rg_line_type)?.setSelectIndex(1)
                    isLineTypeNotText = true
                }
                if (check.lines[selectLine].items[selectBlock].type == 0) {
                    isBlockNotVariable = true
                    requireView().findViewById<RadioGroup>(R.id.rg_block_type)?.setSelectIndex(0)
                } else {
                    isBlockNotVariable = false
                    requireView().findViewById<RadioGroup>(R.id.rg_block_type)?.setSelectIndex(1)
                    // This call arrives with isSelectionFromTouch false, so the spinner listener
                    // ignores it.
                    requireView().findViewById<Spinner>(R.id.sp_variable)?.setSelection(findVariable(check.lines[selectLine].items[selectBlock].variable))
                }

                // The index is the item count minus one, so a line with 3 blocks selects index 2.
                requireView().findViewById<RadioGroup>(R.id.rg_line_block_count)
                    ?.setSelectIndex(check.lines[selectLine].items.size - 1)

                // A non-text line hides every per-line and per-block row. A text line shows them
                // all, then keeps either the text field or the spinner depending on the block
                // type.
                if (isLineTypeNotText) {
                    requireView().findViewById<LinearLayout>(R.id.rg_line_font_block)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.rg_line_width_block)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.rg_line_height_block)?.visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.rg_block_type_block)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.block_text_block)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.rg_align_block)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.sp_variable_block)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.rg_line_block_count_block)?.visibility = View.GONE

                } else {
                    requireView().findViewById<LinearLayout>(R.id.rg_line_font_block)?.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.rg_line_width_block)?.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.rg_line_height_block)?.visibility = View.VISIBLE

                    requireView().findViewById<LinearLayout>(R.id.rg_block_type_block)?.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.rg_align_block)?.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.sp_variable_block)?.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.rg_line_block_count_block)?.visibility = View.VISIBLE

                    if (isBlockNotVariable) {
                        requireView().findViewById<LinearLayout>(R.id.block_text_block)?.visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.sp_variable_block)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.block_text_block)?.visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.sp_variable_block)?.visibility = View.VISIBLE
                    }
                }

                // For font, font_width and font_height, 0 selects index 0 and any other value
                // selects index 1.
                if (check.lines[selectLine].font == 0)
                    requireView().findViewById<RadioGroup>(R.id.rg_line_font)?.setSelectIndex(0)
                else requireView().findViewById<RadioGroup>(R.id.rg_line_font)?.setSelectIndex(1)

                if (check.lines[selectLine].font_width == 0)
                    requireView().findViewById<RadioGroup>(R.id.rg_line_width)?.setSelectIndex(0)
                else requireView().findViewById<RadioGroup>(R.id.rg_line_width)?.setSelectIndex(1)

                if (check.lines[selectLine].font_height == 0)
                    requireView().findViewById<RadioGroup>(R.id.rg_line_height)?.setSelectIndex(0)
                else requireView().findViewById<RadioGroup>(R.id.rg_line_height)?.setSelectIndex(1)

                if (check.lines[selectLine].font_height == 0)
                    requireView().findViewById<RadioGroup>(R.id.rg_line_height)?.setSelectIndex(0)
                else requireView().findViewById<RadioGroup>(R.id.rg_line_height)?.setSelectIndex(1)

                // An align value outside 0 to 2 leaves rg_align unchanged.
                when (check.lines[selectLine].items[selectBlock].align) {
                    0 -> requireView().findViewById<RadioGroup>(R.id.rg_align)?.setSelectIndex(0)
                    1 -> requireView().findViewById<RadioGroup>(R.id.rg_align)?.setSelectIndex(1)
                    2 -> requireView().findViewById<RadioGroup>(R.id.rg_align)?.setSelectIndex(2)
                }

            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun controlMemberButtonsState(isCheckWasInitialized: Boolean = false){
        Log.e("controlState", "::: C O N T R O L state  |='='='=|  isCheckWasInitialized >$isCheckWasInitialized<")
    }

    /**
     * Animates between the two ARGB colours over durationMs, writing each frame's colour to the
     * view's text colour.
     */
    fun animator(view: TextView, from: Int, to: Int, durationMs: Long){
        ValueAnimator.ofArgb(from, to).apply {
            duration = durationMs
            reverse()
            addUpdateListener {
                view.setTextColor(it.animatedValue as Int)
            }
            start()
        }

    }

    // Toggles the editor between full width and the printed check width
    override fun onClick(view: View?) {
        if(!original) {
            original = true
            val density = context?.resources?.displayMetrics?.density
            // The width in pixels is cr × density × check_sm. At density 2.0 this is 5.97 × 2 × 57
            // = 680.58, truncated to 680 px.
            val checkWidth: Double = cr * density!! * check_sm
            val widthInPix = checkWidth.toInt()
            val heightInPix = LinearLayout.LayoutParams.MATCH_PARENT

            val layout = FrameLayout.LayoutParams(widthInPix, heightInPix)
            // Centres the narrowed editor in editor_parent. With a parent 1080 px wide, the margin
            // is 540 − 340.29 = 199.71, truncated to 199.
            layout.marginStart = (requireView().findViewById<FrameLayout>(R.id.editor_parent).width / 2 - checkWidth / 2).toInt()

            requireView().findViewById<EditorView>(R.id.editorView)?.setLayoutParams(layout)
        }
        else{
            original = false
            // Back in full mode, the editor fills its parent in both directions.
            requireView().findViewById<EditorView>(R.id.editorView)?.setLayoutParams(FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density. For example, 10 at density 2.75
     * gives 27.5.
     */
    fun dipToPix(dip: Float): Float {
        val displayMetrics: DisplayMetrics? = context?.resources?.displayMetrics
        return dip * displayMetrics!!.density
    }

    /**
     * Linear search over PR_VARS by replace key. A key that is not found gives 0, so the spinner
     * falls back to the first entry.
     */
    fun findVariable(replace: String): Int{
        for( i in PrinterMerkuri119F.PR_VARS.indices){
            if(PrinterMerkuri119F.PR_VARS[i].replace == replace)
                return i
        }
        return 0
    }

    companion object {
        /**
         * These keys pick the message suffix and the positive-button action in showConfirmMessage.
         */
        const val CONFIRM_SAVE = "CONFIRM_SAVE"
        const val CONFIRM_DEFAULT = "CONFIRM_DEFAULT"
        const val CONFIRM_UNDO = "CONFIRM_UNDO"
        const val TAG = "EditorFragment"

        fun newInstance(): EditorFragment {
            return EditorFragment()
        }
    }

}
