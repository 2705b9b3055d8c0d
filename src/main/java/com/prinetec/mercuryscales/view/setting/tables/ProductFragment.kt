/*
 * Edits one good in a form: it fills the fields from an existing Goods, clears them on resume,
 * checks the input through ProductViewModel, and saves it by insert or update on an IO scheduler.
 * The host activity, cast to CatFragment.Callbacks in onAttach, is told to close through
 * onCloseCategories only after a save succeeds. onActivityCreated must run before defaultDataSet
 * or saveProduct, because it assigns viewModel. onResume clears the form, so defaultDataSet has to
 * come after resume or its values are wiped. Each save subscription is kept in disposableManager.
 */
package com.prinetec.mercuryscales.view.setting.tables

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.lifecycle.Observer
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.DisposableManager
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat

class ProductFragment : BaseFragment() {

    /**
     * Assigned in onActivityCreated and again in saveProduct; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ProductViewModel
    private lateinit var vmSettings: SettingsViewModel
    /**
     * Collects the outer Rx subscriptions made by the insert and update paths.
     */
    val disposableManager = DisposableManager()

    companion object {
        fun newInstance() = ProductFragment()
        const val TAG = "TablesFragment"
    }

    interface Callbacks {
        fun onCloseCategories()
    }

    /**
     * Stays null until onAttach, so the save handlers call it with ?. and do nothing while it is
     * unset.
     */
    private var callbacks: CatFragment.Callbacks? = null

    /**
     *  In order to fill in the existing product fields, we need to pass the entity through the viewmodel
     */
    fun defaultDataSet(data: Goods?) {
        // The call happens before the null return, so a null is also handed to the view model;
        // saveProduct(false) later reads this value with getCurProduct()!!.
        viewModel.setCurProduct(data)
        data ?: return
        // The pattern is day.month.four-digit year, the same text form the masked date fields
        // show.
        val dfDate = SimpleDateFormat("dd.MM.yyyy")
        requireView().findViewById<EditText>(R.id.prodNameVal).setText(data.name)
        requireView().findViewById<EditText>(R.id.prodCodeVal).setText(data.code.toString())
        requireView().findViewById<EditText>(R.id.priceProdVal).setText(data.price.toString())
        // Stored dates are in seconds, and format takes a Number as milliseconds, so a stored 1
        // becomes 1000 ms.
        var f = data.madeDate.toLong() * 1000
        requireView().findViewById<MaskedEditText>(R.id.dateMadeVal).setText(dfDate.format(f))
        // A validDate of -1 means no expiry; the valid-date field is then left as clearFields set
        // it.
        val isWithoutDate = data.validDate == -1L
        // Changing isChecked fires the listener from initView, which enables or disables
        // dateValidVal to match.
        requireView().findViewById<CheckBox>(R.id.cbNotLimited).isChecked = isWithoutDate
        if (!isWithoutDate) {
            f = data.validDate.toLong() * 1000
            requireView().findViewById<MaskedEditText>(R.id.dateValidVal)
                .setText(dfDate.format(f))
        }
    }

    /**
     * When a good is saved (in the classifier), the ViewModel is obtained again from the activity.
     */
    fun saveProduct(isCreate: Boolean) {
        // Returns without saving if the fragment has no activity.
        viewModel = appCompatActivity?.obtainViewModel(ProductViewModel::class.java) ?: return

        // For the create path, values go to insertGoodWithAutoPic, which validates them and
        // inserts.
        if (isCreate) {
            // Category 1, an empty picture and barcode -1 are fixed for goods saved from this
            // form. An empty or unreadable code is passed as 0, which validation reports as empty.
            insertGoodWithAutoPic(
                requireView().findViewById<EditText>(R.id.prodNameVal).text.toString(),
                1L,
                "",
                -1L,
                requireView().findViewById<EditText>(R.id.prodCodeVal).text.toString().toIntOrNull() ?: 0,
                requireView().findViewById<EditText>(R.id.priceProdVal).text.toString(),
                requireView().findViewById<MaskedEditText>(R.id.dateMadeVal).text.toString(),
                requireView().findViewById<MaskedEditText>(R.id.dateValidVal).text.toString(),
                requireView().findViewById<CheckBox>(R.id.cbNotLimited).isChecked
            )
        }
        else {
            // Needs a non-null product from an earlier defaultDataSet, because its id picks the
            // row to update.
            with(viewModel.getCurProduct()!!) {
                updateGoodWithAutoPic(this.id,
                    requireView().findViewById<EditText>(R.id.prodNameVal).text.toString(),
                    1L,
                    "",
                    -1L,
                    requireView().findViewById<EditText>(R.id.prodCodeVal).text.toString().toIntOrNull() ?: 0,
                    requireView().findViewById<EditText>(R.id.priceProdVal).text.toString(),
                    requireView().findViewById<MaskedEditText>(R.id.dateMadeVal).text.toString(),
                    requireView().findViewById<MaskedEditText>(R.id.dateValidVal).text.toString(),
                    requireView().findViewById<CheckBox>(R.id.cbNotLimited).isChecked)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The host must implement CatFragment.Callbacks; any other context fails here with a
            // message naming that interface.
            callbacks = context as CatFragment.Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implements ${CatFragment.Callbacks::class.java.name}")
        }
    }

    override fun onResume() {
        // Clearing runs on every resume, so any filled data is reset to an empty form with no
        // limit.
        clearFields()
        // isInit is false after onActivityCreated and becomes true on each resume.
        viewModel.isInit = true
        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.product_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If there is no activity, both view models stay unset, and the listener in initView is
        // never attached.
        viewModel = appCompatActivity?.obtainViewModel(ProductViewModel::class.java) ?: return
        vmSettings = appCompatActivity?.obtainViewModel(SettingsViewModel::class.java) ?: return

        viewModel.isInit = false
        observeLiveData()
        initView()
    }

    fun initView() {
        // With the listener, the valid-date field is editable only while the no-limit box is
        // unchecked.
        requireView().findViewById<CheckBox>(R.id.cbNotLimited).setOnCheckedChangeListener { _, isChecked ->
            run {
                requireView().findViewById<MaskedEditText>(R.id.dateValidVal).isEnabled = !isChecked
            }
        }
    }

    fun clearFields() {
        requireView().findViewById<EditText>(R.id.prodNameVal).setText("")
        requireView().findViewById<EditText>(R.id.priceProdVal).setText("")
        requireView().findViewById<EditText>(R.id.prodCodeVal).setText("")
        requireView().findViewById<MaskedEditText>(R.id.dateMadeVal).setText("")
        requireView().findViewById<MaskedEditText>(R.id.dateValidVal).setText("")
        // Disabled directly because setting isChecked to true fires no listener when the box is
        // already checked.
        requireView().findViewById<MaskedEditText>(R.id.dateValidVal).isEnabled = false
        requireView().findViewById<CheckBox>(R.id.cbNotLimited).isChecked = true
    }

    /**
     * Inserts the good without a picture, then sets its picture name from the new id.
     */
    fun insertGoodWithAutoPic(name: String, idCategory: Long, pic: String = "", barCode: Long, code: Int,
        price: String, madeDate: String, validDate: String, isNoLimit: Boolean) {

        // An empty or blank string means all fields passed. Otherwise the text is shown in a
        // dialog and nothing is saved.
        val errors:String = viewModel.isValidGoodFields(name, idCategory, pic, barCode, code, price, madeDate, validDate, isNoLimit)
        if (errors.isNotBlank()) {
            showOkMessage(requireContext(),"Внимание!!!", errors)
            return
        }

        // The price is parsed only after validation has returned no errors.
        val priceVal: Double = price.toDouble()
        // Turns the masked date text into the stored Long value. The valid date also depends on
        // the no-limit flag.
        val curMadeDate: Long = viewModel.currentMadeDate(madeDate)
        val curValidDate: Long = viewModel.currentValidDate(isNoLimit, validDate)

        // id 0 and an empty pic mark a new row; the real id comes back from insertGood.
        val data = Goods(
            id = 0, name = name, idCategory = idCategory, pic = "", barCode = barCode, code = code,
            price = priceVal, madeDate = curMadeDate, validDate = curValidDate
        )

        // Two steps: insertGood emits the new id, and map uses it to name the picture, for example
        // id 42 gives "42.png". It then starts updateGoodWithPic, and onCloseCategories fires only
        // when that second step succeeds.
        val disposable = viewModel.getMGoods().insertGood(data)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Log.e(TAG, "good id of good without pic is $it")
                val pic = it.toString() + ".png"
                viewModel.getMGoods().updateGoodWithPic(it, pic)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.e(TAG, ":>-:>(2) GOOD WITH pic $pic INSERT COMPLETE SUCCESSFULLY ::: ---------")
                        callbacks?.onCloseCategories()
                    }, {
                        Log.e(TAG, ":>-:>(2) GOOD WITH pic $pic INSERT FAILED ::: --------- $it")
                    })
            }
            .subscribe({
                Log.e(TAG, ":>-:>(2) GOOD withOUT pic INSERT COMPLETE SUCCESSFULLY ::: ---------")
            }, {
                Log.e(TAG, ":>-:>(2) GOOD withOUT pic INSERT FAILED ::: --------- $it")
            })
        disposableManager.add(disposable)
    }


    /**
     * Update
     */
    fun updateGoodWithAutoPic(id: Long, name: String, idCategory: Long, pic: String = "", barCode: Long, code: Int,
                              price: String, madeDate: String, validDate: String, isNoLimit: Boolean) {

        val errors:String = viewModel.isValidGoodFields(name, idCategory, pic, barCode, code, price, madeDate, validDate, isNoLimit)
        if (errors.isNotBlank()) {
            showOkMessage(requireContext(),"Внимание!!!", errors)
            return
        }

        // Uses the same "<id>.png" rule as the insert path, so id 7 keeps "7.png" after editing.
        val curPic = "$id.png"
        println("** pic |> > $curPic (update)")
        val priceVal: Double = price.toDouble()
        val curMadeDate: Long = viewModel.currentMadeDate(madeDate)
        val curValidDate: Long = viewModel.currentValidDate(isNoLimit, validDate)

        // The first argument is positional and is the existing id, so updateGood targets the
        // current row.
        val data = Goods(
            id, name = name, idCategory = idCategory, pic = curPic, barCode = barCode, code = code,
            price = priceVal, madeDate = curMadeDate, validDate = curValidDate
        )

        // A single write. On success the host closes the form; on failure the error is only logged
        // and the form stays open.
        val disposable = viewModel.getMGoods().updateGood(data)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.e(TAG, ":>-:>(1) GOOD WITH pic $curPic UPDATE COMPLETE SUCCESSFULLY ::: ---------")
                callbacks?.onCloseCategories()
            }, {
                Log.e(TAG, ":>-:>(1) GOOD WITH pic $curPic UPDATE FAILED ::: --------- $it")
            })
        disposableManager.add(disposable)
    }

    private fun observeLiveData() {

        // Bound to viewLifecycleOwner, so observation ends when the view is destroyed; null events
        // return at once.
        viewModel.detailDataEvent.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
        })
    }
}
