/*
 * Runs a product search screen: text typed on the on-screen LiteralKeyboard into the code field
 * goes to the goods view model on every change. The results that view model publishes fill a
 * horizontal list or show a not-found label. The view models are obtained from the host activity
 * in onActivityCreated. Setup runs only after the layout is inflated, because every widget lookup
 * goes through requireView(). Tapping a result or the keyboard's cancel key returns to the
 * categories screen, and a tapped product is also passed to the activity as
 * GoodsFragment.Callbacks.
 */
package com.prinetec.mercuryscales.view.search

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.Contract
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.MainActivity
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesAdapter
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsFragment
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.setting.ble.BleSettingViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel
import com.prinetec.mercuryscales.widget.keyboard.LiteralKeyboard

class SearchFragment : BaseFragment() {
    companion object {
        const val TAG = "SearchFragment"

        fun newInstance() = SearchFragment()
    }

    private lateinit var vmCategories: CategoriesViewModel
    private lateinit var vmBle: BleSettingViewModel
    private lateinit var vmWorkspace: WorkspaceViewModel
    private lateinit var vmGoods: GoodsViewModel

    private var categoryAdapter: CategoriesAdapter? = null
    /**
     * Left public so the click callback below can read the current item list back by index.
     */
    var adapter: SearchProductAdapter? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the fragment has no AppCompat activity, each lookup returns early here and initView
        // is skipped, so no listeners or observers are attached.
        vmCategories = appCompatActivity?.obtainViewModel(
            CategoriesViewModel::class.java
        ) ?: return

        vmBle = appCompatActivity?.obtainViewModel(
            BleSettingViewModel::class.java
        ) ?: return

        vmWorkspace = appCompatActivity?.obtainViewModel(
            WorkspaceViewModel::class.java
        ) ?: return


        vmGoods = appCompatActivity?.obtainViewModel(GoodsViewModel::class.java) ?: return

        initView()
    }


    private fun initView() {

        adapter = SearchProductAdapter(requireContext()).apply {
            events = object : SearchProductAdapter.IAdapter {
                // The index is the row's adapter position taken from its tag. The screen is
                // switched first, then the product at that index in the adapter's current list is
                // handed over. The activity must therefore be both a MainActivity and a
                // GoodsFragment.Callbacks.
                override fun onClick(index: Int) {
                    (requireActivity() as MainActivity).gotoScreen(Contract.SCREEN_CATEGORIES)
                    (requireActivity() as GoodsFragment.Callbacks).checkItem(adapter?.mList!![index])
                }

            }
        }

        requireView().findViewById<RecyclerView>(R.id.productRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        }
        requireView().findViewById<RecyclerView>(R.id.productRecycler).adapter = adapter


        // Each emission replaces the whole adapter list. An empty result shows the not-found label
        // and any non-empty result hides it again.
        vmGoods.searchResults.observe(viewLifecycleOwner, Observer {result->
            adapter?.setList(result as ArrayList<Goods>)
            if(result.isEmpty()){
                requireView().findViewById<TextView>(R.id.notFound).visible()
            }else{
                requireView().findViewById<TextView>(R.id.notFound).gone()
            }
        })

        // The touch listener, the search watcher and the keyboard binding all go on the same
        // field, and setInputHere makes it the keyboard's target with focus at startup.
        requireView().findViewById<EditText>(R.id.editCodeProduct).setOnTouchListener(editsTouchListener)
        requireView().findViewById<EditText>(R.id.editCodeProduct).addTextChangedListener(simpleInputWatcher)
        requireView().findViewById<EditText>(R.id.editCodeProduct).setInputHere()


        // Only CANCEL is handled, leaving search for the categories screen. Other special keys are
        // ignored here and fall through the empty else branch.
        requireView().findViewById<LiteralKeyboard>(R.id.keyboard).keyboardExternalButton = (object : LiteralKeyboard.KeyboardExternalButton{
            override fun onSpecKeySet(key: LiteralKeyboard.KeyCode) {
                when (key) {
                    LiteralKeyboard.KeyCode.CANCEL -> {
                        (requireActivity() as MainActivity).gotoScreen(Contract.SCREEN_CATEGORIES)
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onFragmentActivate() {
        // The text watcher is attached, so clearing the field also runs a search with an empty
        // string. On the first activation the view does not exist yet and starts empty.
        view?.findViewById<EditText>(R.id.editCodeProduct)?.setText("")
    }

    // Shows the cursor without popping up the system keyboard and routes input to the custom keyboard
    private val editsTouchListener = View.OnTouchListener { view, motionEvent ->
        val editText = view as EditText
        // The original input type is saved and restored right after performClick, so only the
        // click itself runs with TYPE_NULL and the field still accepts text afterwards.
        val inTyp = editText.inputType
        editText.inputType = InputType.TYPE_NULL
        view.performClick()
        editText.inputType = inTyp
        // Puts the cursor after the last character, so keyboard input appends rather than
        // inserting where the touch landed.
        editText.setSelection(editText.length())
        editText.setInputHere()
        // Returning true consumes the touch, so the EditText's default touch handling does not
        // run.
        return@OnTouchListener true
    }


    private val simpleInputWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(
            text: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Searches on every change, including a change back to an empty string. For example,
            // typing "ab" searches "a" and then "ab".
            vmGoods.searchGoodsByName(text.toString())

        }

        override fun afterTextChanged(code: Editable?) {
        }
    }


    /**
     * Builds a fresh InputConnection from this field with a blank EditorInfo and gives it to the
     * LiteralKeyboard, so its keys edit this field. Focus is then requested so the cursor shows.
     */
    private fun EditText.setInputHere() {
        requireView().findViewById<LiteralKeyboard>(R.id.keyboard).inputConnection = (
            this.onCreateInputConnection(
                EditorInfo()
            )
        )
        requestFocus()
    }


    private fun observeLiveData() {
        vmCategories.categoriesLiveData.observe(viewLifecycleOwner, Observer { })

        vmCategories.searchProductByCodeEvent.observe(viewLifecycleOwner, Observer { })

        vmCategories.controlTareUiEvent.observe(viewLifecycleOwner, Observer { })

        vmWorkspace.clearToolbarChosenProduct.observe(viewLifecycleOwner, Observer { })

        vmWorkspace.statusTareUi.observe(viewLifecycleOwner, Observer { })
    }


}
