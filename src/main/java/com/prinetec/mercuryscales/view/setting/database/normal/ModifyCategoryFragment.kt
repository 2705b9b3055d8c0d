/*
 * Shows a form for creating, renaming or deleting one category, with text typed through the
 * on-screen LiteralKeyboardDatabase instead of the system keyboard. The host calls initCreate or
 * initModify, and each stores its setup in afterInit. That setup runs at once if the view is
 * already built, or otherwise at the end of onViewCreated. current picks between insert and update
 * when saving. Save, confirmed delete and cancel all end with events?.cancel(), so the host closes
 * the form through ICallBack.
 */
package com.prinetec.mercuryscales.view.setting.database.normal

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.widget.keyboard.LiteralKeyboardDatabase

class ModifyCategoryFragment : BaseFragment() {

    /**
     * Obtained from the activity in onCreate; every insert, update and delete made by this form
     * goes through it.
     */
    private lateinit var vmCategories: CategoriesViewModel
    var events: ICallBack? = null
    private var vmGoods: GoodsViewModel? = null
    /**
     * Null means create mode. Otherwise save updates the category with this id, and delete removes
     * it.
     */
    var current: Category? = null
    /**
     * Set true only once onViewCreated has wired the view. It is reset in onDestroyView, so an
     * init call made while there is no view is stored for later instead of touching requireView.
     */
    var isInitComplete = false
    /**
     * Setup waiting for the view. It is cleared before it runs, so each stored setup runs at most
     * once.
     */
    var afterInit: Runnable? = null

    // Keeps the system keyboard hidden and routes input to the built-in keyboard
    private val editsTouchListener = View.OnTouchListener { view, _ ->
        val t = view as EditText
        val inType = t.inputType
        t.inputType = InputType.TYPE_NULL
        view.performClick()
        t.inputType = inType
        // Moves the cursor to the end so that keys from the on-screen keyboard append to the
        // existing text.
        t.setSelection(t.length())
        setInputHere(t)
        // Returning true consumes the touch, so the EditText's default touch handling does not run
        // after this.
        true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_modify_category, container, false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no activity, both view models stay unset and onCreate stops here.
        vmGoods = appCompatActivity?.obtainViewModel(GoodsViewModel::class.java) ?: return
        vmCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java)
            ?: return
    }


    override fun onDestroyView() {
        super.onDestroyView()
        isInitComplete = false
    }

    fun setCallbackFragment(event: ICallBack) {
        events = event
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(R.id.editName).setOnTouchListener(editsTouchListener)
        val editName = requireView().findViewById<EditText>(R.id.editName)
        // Gives the name field the keyboard's input connection and focus as soon as the form
        // appears.
        setInputHere(editName)
        val btSave = requireView().findViewById<TextView>(R.id.saveButton)
        val btCancel = requireView().findViewById<TextView>(R.id.cancelButton)
        val btRemove = requireView().findViewById<TextView>(R.id.removeButton)
        btSave.setOnClickListener {
            save()
        }
        btCancel.setOnClickListener {
            events?.cancel()
        }
        btRemove.setOnClickListener {
            // Asks for confirmation before deleting. In create mode current is null, so confirming
            // only closes the form.
            AlertDialog.Builder(requireActivity()).apply {
                this.setTitle("Вы точно хотите удалить категорию?")
                this.setPositiveButton("Удалить") { _, _ ->
                    current?.let {
                        vmCategories.deleteCategory(it.id)
                    }
                    events?.cancel()
                }
                this.setNegativeButton("Отмена") { d, _ ->
                    d.cancel()
                }
            }.create().show()
        }
        // This is set only after all listeners are attached, so a deferred setup always runs
        // against a fully wired view.
        isInitComplete = true
        // Run the init action that was requested before the view existed
        afterInit?.let {
            afterInit = null
            it.run()
        }
    }


    private fun save() {
        val name = requireView().findViewById<EditText>(R.id.editName)
        // Only a zero-length name is rejected; the form stays open with a toast.
        if (name.text.isEmpty()) {
            Toast.makeText(
                requireContext(),
                "Поле наименование не может быть пустым",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (current == null) {
            // A new category is built with id 0 and the typed name.
            vmCategories.insertCategory(
                Category(
                    0,
                    requireView().findViewById<EditText>(R.id.editName).text.toString()
                )
            )
        } else {
            current?.let {
                vmCategories.updateCategory(
                    Category(
                        it.id,
                        requireView().findViewById<EditText>(R.id.editName).text.toString()
                    )
                )
            }
        }

        // The form closes right after the view-model call, without waiting for any result.
        events?.cancel()

    }

    /**
     * For example, if this is called right after the fragment is added but before its view exists,
     * isInitComplete is false. The Runnable then waits, and onViewCreated runs it, showing the
     * remove button and filling in the name.
     */
    fun initModify(category: Category){
        afterInit = Runnable {
            requireView().findViewById<TextView>(R.id.removeButton).visible()
            current = category
            requireView().findViewById<EditText>(R.id.editName).setText(category.categoryName)
        }
        synchronized(this) {
            if (isInitComplete) {
                val r = afterInit
                afterInit = null
                r?.run()
            }
        }
    }
    /**
     * Prepares an empty form: the remove button is hidden, current is cleared and the name is
     * blanked. It is deferred the same way as initModify.
     */
    fun initCreate() {

        afterInit = Runnable {
            requireView().findViewById<TextView>(R.id.removeButton).gone()
            current = null
            requireView().findViewById<EditText>(R.id.editName).setText("")
        }
        if (isInitComplete) {
            val r = afterInit
            afterInit = null
            r?.run()
        }
    }

    /**
     * Builds an InputConnection from the EditText and hands it to the on-screen keyboard, so that
     * keyboard's presses edit this field. Focus is requested so the cursor shows there.
     */
    private fun setInputHere(editText: EditText) {
        val ic = editText.onCreateInputConnection(EditorInfo())
        requireView().findViewById<LiteralKeyboardDatabase>(R.id.keyboard).inputConnection = ic
        editText.requestFocus()
    }


    /**
     * A single callback serves every way of leaving the form, whether save, delete or cancel.
     */
    interface ICallBack {
        fun cancel()
    }

    companion object {
        const val TAG = "ModifyCategoryFragment"
        /**
         * Takes no arguments; the mode is set afterwards with initCreate or initModify.
         */
        fun newInstance() = ModifyCategoryFragment()
    }
}
