package com.prinetec.mercuryscales.view.setting.database

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import java.util.regex.Pattern

// Wires the text fields of the database settings screen (category name, good name, price,
// code and the two dates) to their focus and text change handling, and shows or hides
// their clear buttons.
// Members of this class declared elsewhere that initEditTexts uses:
//   private fun onValidDateFocusChange(owner: DatabaseSettingFragment, text: CustomTextInputEditText, view: View, z: Boolean)
//   fun showClearButton(imageView: ImageView)
//   fun hideClearButton(imageView: ImageView)
//   fun cursorToEndOfField(editText: EditText)
//   private fun maskedTextChangedListener(text: CustomTextInputEditText): MaskedTextChangedListener
//   private fun hideHintShouldBeTextCategory()
class DatabaseSettingFragment : BaseFragment(), GoodsGalleryAdapter.ClickListener,
                                                TabCategoriesFragment.Callbacks,
                                                TabGoodsFragment.Callbacks {

    interface Callbacks {

        fun onShowProgress()
        fun onHideProgress()
        fun ensureDialogsWillBeDismissed()
    }

    //region private fields
    private var isJustOnStopCalled = false

    /**
     * Holds the last price text the listener below accepted, after any rewriting. It is empty when
     * the field is empty.
     */
    private var textGoodPrice = ""
    private var textBeforeGoodPrice = ""
    //endregion

    //region private methods
    private fun initEditTexts() {

        // Means one to four digits, a dot, then up to two digits, e.g. "1234.56", "12." or "0.5".
        // Digits without a dot, such as "12", fail the match and fall through to the branches
        // below.
        val PATTERN_VALID_PRICE = "^\\d{1,4}\\.\\d{0,2}$"

        val patternValidPrice = Pattern.compile(PATTERN_VALID_PRICE, Pattern.CASE_INSENSITIVE)


        /*------------ | имя категории | ------------*/
        val editCategoryName: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditCategoryName)
        editCategoryName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            // Gaining focus shows the clear button only if the field has text. Losing focus always
            // hides it, whatever the text.
            if (hasFocus) {
                if(editCategoryName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                    showClearButton(imageViewClearName)
                }
            } else {
                val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                hideClearButton(imageViewClearName)
            }
        }

        editCategoryName.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                // Called on every change, so the category hint goes away as soon as the name is
                // edited.
                hideHintShouldBeTextCategory()

                if(editCategoryName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                    showClearButton(imageViewClearName)
                } else {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                    hideClearButton(imageViewClearName)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })


        /*------------ | имя товара | ------------*/
        val editGoodName: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodName)
        editGoodName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }
            if (hasFocus) {
                if(editGoodName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                    showClearButton(imageViewClearName)
                }
            } else {
                val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                hideClearButton(imageViewClearName)
            }
        }
        editGoodName.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                if(editGoodName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                    showClearButton(imageViewClearName)
                } else {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                    hideClearButton(imageViewClearName)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        /*------------ | цена товара | ------------*/
        val editGoodPrice: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodPrice)
        editGoodPrice.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            val price = editGoodPrice.text.toString()

            if (hasFocus) {
                if(price != "") {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                    showClearButton(imageViewClearPrice)
                }
            } else {
                val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                hideClearButton(imageViewClearPrice)

                // On focus loss the price is padded to two decimals: "12" becomes "12.00", "12."
                // becomes "12.00" and "12.5" becomes "12.50". A value that already has two
                // decimals is left unchanged. The setText calls run onTextChanged, which records
                // the padded text in textGoodPrice.
                if(price != ""){
                    if(!price.contains(".")) {
                        editGoodPrice.setText("$price.00")
                    } else if(price.contains("\\.$".toRegex())) {
                        editGoodPrice.setText("${price}00")
                    } else if(price.contains("\\.\\d$".toRegex())) {
                        editGoodPrice.setText("${price}0")
                    }
                }



            }

        }
        editGoodPrice.addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Log.e("TextChangedListener", "::beforeTextChanged::::: s >${s}< :: start >${start}< :: count >${count}< :: after >${after}<")
                // Kept so the leading-dot branch can rebuild the price from the text as it was
                // before this edit.
                textBeforeGoodPrice = s.toString()
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.e("TextChangedListener", "::onTextChanged::::::::: s >${s}< :: start >${start}< :: before >${before}< :: count >${count}<")
                // The hint is cleared on every text change, including one that empties the field.
                editGoodPrice.setHint("")
                val priceText = s.toString()

                if(priceText.length > 0) {
                    val originalPriceText = priceText
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                    showClearButton(imageViewClearPrice)


                val priceTextLength = priceText.length

                val matcher = patternValidPrice.matcher(originalPriceText)
                // The pattern is anchored at both ends, so find() succeeds only when the whole
                // text matches.
                if(matcher.find()){
                    textGoodPrice = originalPriceText

                } else {
                    // в поле только точка
                    if(originalPriceText.contains("^\\.$".toRegex())){
                        // setText here calls this listener again. The rewritten value matches
                        // patternValidPrice, so the nested call only stores it in textGoodPrice
                        // and goes no further.
                        editGoodPrice.setText("0.")
                        textGoodPrice = "0."
                        editGoodPrice.text?.let { editGoodPrice.setSelection(2) }// требуется, чтобы курсор переходил на нужную позицию

                    // текст начинается с точки: ставим "0." перед прежним текстом
                    } else if(originalPriceText.contains("^\\.".toRegex())){
                        // Reached when a dot is typed in front of existing digits.
                        // textBeforeGoodPrice still holds the text from before this edit, because
                        // beforeTextChanged runs first. Its first two characters become the
                        // fraction: "56" gives "0.56", "1234" gives "0.12".
                        val priceResult = if (textBeforeGoodPrice.length > 2) "0.${textBeforeGoodPrice.substring(0,2)}" else "0.${textBeforeGoodPrice}"
                        editGoodPrice.setText(priceResult)
                        textGoodPrice = priceResult
                        cursorToEndOfField(editGoodPrice)
                    // больше четырёх цифр без точки: вставляем точку после четвёртой
                    } else if(priceTextLength >=5 && !originalPriceText.contains(".")){
                        // With five or more digits and no dot, everything from the fifth character
                        // on becomes the fraction. So "12345" becomes "1234.5", and a pasted
                        // "1234567" becomes "1234.567", which is cut to "1234.56" below.
                        var priceResult = "${priceText.substring(0,4)}.${priceText.substring(4,priceText.length)}"
                        // не больше двух знаков после точки
                        if(priceResult.length > 7){
                            priceResult = priceResult.substring(0,7)
                        }

                        editGoodPrice.setText(priceResult)
                        textGoodPrice = priceResult
                        cursorToEndOfField(editGoodPrice)
                    } else if(originalPriceText.contains(".")){
                        // Text that has a dot but fails the pattern is cut to four characters
                        // before the dot and two after it. For example, "12345.6" gives "1234.6"
                        // and "1.234" gives "1.23". Anything after a second dot is dropped, so
                        // "1.2.3" gives "1.2".
                        val splittedPrice = priceText.split(".")
                        val splittedPriceSize = splittedPrice.size
                        // обрезаем до четырёх цифр до точки и двух после
                        if(splittedPriceSize > 1) {
                            var priceAfterPoint = splittedPrice[1]
                            if (priceAfterPoint.length > 2) {
                                priceAfterPoint = priceAfterPoint.substring(0, 2)
                            }
                            var priceBeforePoint = splittedPrice[0]
                            if (priceBeforePoint.length > 4) {
                                priceBeforePoint = priceBeforePoint.substring(0, 4)
                            }
                            var priceResult = "$priceBeforePoint."
                            priceResult += priceAfterPoint

                            editGoodPrice.setText(priceResult)
                            textGoodPrice = priceResult
                            cursorToEndOfField(editGoodPrice)
                        } else {
                            textGoodPrice = originalPriceText
                        }
                    // меньше пяти символов без точки
                    } else {
                        // Up to four digits without a dot are kept as typed. The dot and decimals
                        // are added only on focus loss.
                        textGoodPrice = originalPriceText

                    }
                }
                } else { // поле пустое
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                    hideClearButton(imageViewClearPrice)
                    textGoodPrice = priceText
                }
            }

            override fun afterTextChanged(s: Editable?) {
                Log.e("TextChangedListener", "::afterTextChanged:::::: s >${s}<")
            }
        })

        /*------------ | код товара | ------------*/
        val editGoodCode: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodCode)
        editGoodCode.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            if (hasFocus) {
                if(editGoodCode.text.toString() != "") {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    showClearButton(imageViewClearPrice)
                }
            } else {
                val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                hideClearButton(imageViewClearPrice)
            }
        }
        editGoodCode.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                if(s.toString() != "") {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    showClearButton(imageViewClearPrice)
                } else {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    hideClearButton(imageViewClearPrice)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        /*------------ | дата изготовления | ------------*/
        val editGoodMadeDate: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodMadeDate)

        val madeDateMLC = maskedTextChangedListener(editGoodMadeDate)
        // Both date fields use the mask's placeholder as their hint. Their afterTextChanged sets
        // the hint colour back to grey when the field is emptied.
        editGoodMadeDate.setHint(madeDateMLC.placeholder())

        editGoodMadeDate.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            if (hasFocus) {
                if(editGoodMadeDate.text.toString() != "") {
                    val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                    showClearButton(imageViewClearMadeDate)
                }
            } else {
                val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                hideClearButton(imageViewClearMadeDate)

            }
        }



        editGoodMadeDate.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

                if(s.toString() != "") {
                    val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                    showClearButton(imageViewClearMadeDate)
                } else {
                    val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                    hideClearButton(imageViewClearMadeDate)
                    editGoodMadeDate.setHintTextColor(editGoodMadeDate.resources.getColor(R.color.color_GREY))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })


        /*------------ | дата реализации | ------------*/
        val editGoodValidDate: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodValidDate)
        val validDateMLC = maskedTextChangedListener(editGoodValidDate)
        editGoodValidDate.setHint(validDateMLC.placeholder())
        // Unlike the other fields, this listener does not check isJustOnStopCalled itself. It
        // passes the fragment, the field and the event on instead.
        editGoodValidDate.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onValidDateFocusChange(this, editGoodValidDate, view, hasFocus)
        }

        editGoodValidDate.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

                    if (s.toString() != "") {
                        val imageViewClearValidDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearValidDate)
                        showClearButton(imageViewClearValidDate)
                    } else {
                        val imageViewClearValidDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearValidDate)
                        hideClearButton(imageViewClearValidDate)
                        editGoodValidDate.setHintTextColor(editGoodValidDate.resources.getColor(R.color.color_GREY))
                    }

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }
}
