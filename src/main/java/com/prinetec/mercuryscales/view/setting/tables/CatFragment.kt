/*
 * Form for creating or editing one category, driven by a CatViewModel that it gets through the
 * host activity. A save request arrives as routeEvent, which carries true for create and false for
 * update, and the fragment turns it into a view model save or update built from the text fields.
 * Detail data posted by the view model fills the fields. A success event for either operation asks
 * the host, which must implement Callbacks, to close the form. The observers act only while the
 * view model's isInit flag is set: onActivityCreated clears the flag and onResume sets it.
 */
package com.prinetec.mercuryscales.view.setting.tables

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment

class CatFragment : BaseFragment() {

    companion object{
        const val TAG = "CatFragment"
        fun newInstance(): CatFragment{
            return CatFragment()
        }
    }

    interface Callbacks {
        fun onCloseCategories()
    }

    private var callbacks: Callbacks? = null
    private lateinit var viewModel: CatViewModel


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.category_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = appCompatActivity?.obtainViewModel(CatViewModel::class.java) ?: return
        // LiveData hands its latest value to a newly started observer, so while the flag is false,
        // events left over from an earlier use of the form are ignored.
        viewModel.isInit = false
        initView()
        observeLiveData()
    }

    fun saveCategory(isCreate: Boolean){
        viewModel = appCompatActivity?.obtainViewModel(CatViewModel::class.java) ?: return
        if(isCreate){
            viewModel.saveCategory(requireView().findViewById<EditText>(R.id.catNameVal).text.toString())
        } else {
            // The number field is empty until the category's data arrives, and then there is no
            // category to update.
            viewModel.updateCategory(
                requireView().findViewById<EditText>(R.id.catNumVal).text.toString().toLongOrNull() ?: return,
                requireView().findViewById<EditText>(R.id.catNameVal).text.toString()
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Callbacks fails here, when the fragment is attached,
        // rather than later when the form tries to close.
        callbacks = (context as? Callbacks) ?: throw ClassCastException("$context must implements ${Callbacks::class.java.name}")
    }

    override fun onResume() {
        // The fields are emptied before the flag is set, so the form shows blank until a new
        // detail or input arrives.
        clearFields()
        viewModel.isInit = true
        super.onResume()
    }

    fun clearFields(){
        requireView().findViewById<EditText>(R.id.catNameVal).setText("")
        requireView().findViewById<EditText>(R.id.catNumVal).setText("")
        // The number field only shows the id of a loaded category and is never editable.
        requireView().findViewById<EditText>(R.id.catNumVal).isEnabled = false
    }

    private fun observeLiveData(){

        // The settings toolbar's save button reaches this form through routeSave.
        viewModel.routeEvent.observe(viewLifecycleOwner,{
            if(viewModel.isInit){
                saveCategory(it)
            }
        })

        viewModel.categoryAddSuccess.observe(viewLifecycleOwner,{
            if(viewModel.isInit){
                callbacks?.onCloseCategories()
            }
        })

        viewModel.detailDataEvent.observe(viewLifecycleOwner, {
            if(viewModel.isInit){
                requireView().findViewById<EditText>(R.id.catNameVal).setText(it.category_name)
                requireView().findViewById<EditText>(R.id.catNumVal).setText(it.cat_id.toString())
                requireView().findViewById<EditText>(R.id.catNumVal).isEnabled = false
            }
        })

        viewModel.categoryUpdateSuccess.observe(viewLifecycleOwner,{
            if(viewModel.isInit){
                callbacks?.onCloseCategories()
            }
        })

    }

    private fun initView(){


    }

}
