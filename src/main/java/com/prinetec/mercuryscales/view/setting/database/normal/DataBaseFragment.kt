/*
 * Shows the goods and category tables of the local database and lets the user create or edit
 * entries, or import an XML file. Two view models taken from the hosting activity feed the
 * RecyclerView adapters through LiveData, and onViewCreated requests the first loads. Tapping a
 * row or a create button switches the screen from the preview layer to the modify layer and places
 * a reused child editor fragment there. The editor's cancel callback switches the screen back. A
 * picked file's URI arrives in onActivityResult, which announces the import through local
 * broadcasts before and after XmlToDatabase runs.
 */
package com.prinetec.mercuryscales.view.setting.database.normal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.converter.XmlToDatabase
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard
import com.prinetec.mercuryscales.view.setting.database.normal.adapter.AdapterCategoryTable
import com.prinetec.mercuryscales.view.setting.database.normal.adapter.AdapterGoodsTable

class DataBaseFragment : BaseFragment() {

    /**
     * Names the two stacked layers of the screen: PREVIEW shows the tables and MODIFY shows the
     * editor container. switchMode keeps exactly one of them visible.
     */
    enum class LayerType {
        PREVIEW, MODIFY
    }
    private lateinit var vmGoods: GoodsViewModel
    private lateinit var vmCategories: CategoriesViewModel
    /**
     * Each editor fragment is created once in onCreate and reused for every open. Its mode is
     * reset each time before it is placed in the modify layer.
     */
    private lateinit var modifyGoodsFragment: ModifyGoodsFragment
    private lateinit var modifyCategoryFragment: ModifyCategoryFragment

    companion object {
        const val TAG = "DataBaseFragment"
        fun newInstance(): DataBaseFragment {
            return DataBaseFragment()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_database, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models come from the hosting activity rather than from this fragment. They
        // must be assigned here, because onViewCreated and both adapter setups read them.
        vmGoods = appCompatActivity?.obtainViewModel(GoodsViewModel::class.java) ?: return
        vmCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        modifyGoodsFragment = ModifyGoodsFragment.newInstance()
        modifyCategoryFragment = ModifyCategoryFragment.newInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts on the table layer, then binds the adapters and requests the data they observe.
        switchMode(LayerType.PREVIEW)
        initAdapterGoods()
        initAdapterCategory()
        vmCategories.loadCategoriesWithCount()
        vmGoods.loadAllGoods()

        requireView().findViewById<TextView>(R.id.createCategory).setOnClickListener {
            openModifyCategory(null)
        }

        requireView().findViewById<TextView>(R.id.createProduct).setOnClickListener {
            openModifyProduct(0)
        }

        requireView().findViewById<TextView>(R.id.importFile).setOnClickListener {
            val intent: Intent = Intent()
            intent.type = "text/xml"
            intent.action = Intent.ACTION_GET_CONTENT
            // onActivityResult checks for request code 7 to recognise the picked file. The MIME
            // type asks the picker for XML content.
            startActivityForResult(Intent.createChooser(intent, "Выберите файл базы данных"), 7)
        }
    }

    private fun initAdapterCategory() {
        val adapter = AdapterCategoryTable(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerCategory).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerCategory).adapter = adapter

        // Observing with viewLifecycleOwner ties updates to the current view, so a destroyed
        // view's adapter stops receiving lists.
        vmCategories.categoriesWithCount.observe(viewLifecycleOwner, Observer {
            adapter.setArrayItems(it as ArrayList<CategoryAdminCard>)
        })

        adapter.setOnClickListener(object : AdapterCategoryTable.IEvent{
            override fun onClickItem(pos: Int, view: View) {
                // The position indexes the adapter's current list. Only the id and the name are
                // copied into the Category handed to the editor.
                val item: CategoryAdminCard = adapter.items[pos]
                openModifyCategory(Category(item.cat_id, item.category_name))
            }
        })
    }

    private fun initAdapterGoods() {
        val adapter = AdapterGoodsTable(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerGoods).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerGoods).adapter = adapter

        vmGoods.allGoodsLiveData.observe(viewLifecycleOwner, Observer {
            adapter.setArrayItems(it as ArrayList<Goods>)
        })

        adapter.setOnClickListener(object : AdapterGoodsTable.IEvent {
            override fun onClickItem(pos: Int, view: View) {
                val item: Goods = adapter.items[pos]
                // Passing the row's id opens the editor in edit mode, unless the id is 0, which
                // openModifyProduct treats as create.
                openModifyProduct(item.id)
            }
        })
    }

    /**
     * Both branches set both layers explicitly, so whatever the previous state was, exactly one
     * layer ends up visible.
     */
    private fun switchMode(type: LayerType) {
        if (type == LayerType.MODIFY) {
            requireView().findViewById<FrameLayout>(R.id.layerModify).visible()
            requireView().findViewById<LinearLayout>(R.id.layerPreview).gone()
        } else {
            requireView().findViewById<FrameLayout>(R.id.layerModify).gone()
            requireView().findViewById<LinearLayout>(R.id.layerPreview).visible()
        }
    }

    /**
     * An id of 0 selects create mode, which is what the create button passes. Any other id, for
     * example 42 from a tapped row, calls setModeEdit(42). The callback is replaced on every open
     * so that cancel returns this screen to the preview layer, and the editor is added to the back
     * stack inside the modify container.
     */
    fun openModifyProduct(id: Long) {
        switchMode(LayerType.MODIFY)
        if (id == 0L) {
            modifyGoodsFragment.setModeCreate()
        } else {
            modifyGoodsFragment.setModeEdit(id)
        }

        modifyGoodsFragment.setCallbackFragment(object : ModifyGoodsFragment.ICallBack {
            override fun cancel() {
                switchMode(LayerType.PREVIEW)
            }
        })

        replaceFragmentInFragment(modifyGoodsFragment, R.id.layerModify, addToBackStack = true, animate = false)
    }

    /**
     * A null category means create, which is what the create button passes. A category from a
     * tapped row puts the editor into modify mode. As with products, the cancel callback is reset
     * on every open and the editor goes to the back stack in the modify container.
     */
    fun openModifyCategory(cat: Category?) {
        switchMode(LayerType.MODIFY)
        if (cat == null) {
            modifyCategoryFragment.initCreate()
        } else {
            modifyCategoryFragment.initModify(cat)
        }

        modifyCategoryFragment.setCallbackFragment(object : ModifyCategoryFragment.ICallBack {
            override fun cancel() {
                switchMode(LayerType.PREVIEW)
            }
        })

        replaceFragmentInFragment(modifyCategoryFragment, R.id.layerModify, addToBackStack = true, animate = false)
    }

    fun finishUpdate() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {

        // Only a confirmed result from the picker launched with code 7 is handled. A cancelled
        // pick or a missing URI does nothing.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            resultData?.data?.also { uri ->
                val appContext = requireActivity().applicationContext
                val localBroadcastManager = LocalBroadcastManager.getInstance(appContext)

                // The start broadcast goes out before parsing begins, so receivers hear of the
                // import even when the conversion later fails.
                val localBroadcastIntent = Intent("com.prinetec.mercuryscales.service.updatedb")
                localBroadcastIntent.putExtra("action", "upload_complete")
                localBroadcastManager.sendBroadcast(localBroadcastIntent)

                val converter = XmlToDatabase()
                // Success and failure send different broadcast actions. On failure, the message
                // extra is a fixed text.
                converter.callbacks = object : XmlToDatabase.Callbacks{
                    override fun onSuccess() {
                        val localBroadcastIntent = Intent("com.prinetec.mercuryscales.service.updatedbfinish")
                        localBroadcastIntent.putExtra("action", "com.prinetec.mercuryscales.service.updatedbfinish")
                        localBroadcastManager.sendBroadcast(localBroadcastIntent)
                    }

                    override fun onFail(message: String) {
                        val localBroadcastIntent = Intent("com.prinetec.mercuryscales.service.updateerror")
                        localBroadcastIntent.putExtra("action", "upload_complete_error")
                        localBroadcastIntent.putExtra("message", "Ошибка")
                        localBroadcastManager.sendBroadcast(localBroadcastIntent)
                    }

                }
                // Parsing runs on the URI chosen in the picker, using the application context. Its
                // outcome reaches other components only through the broadcasts set up above.
                converter.startParserXmlToDatabaseURI(uri, requireActivity().applicationContext)
            }
        }
    }

}
