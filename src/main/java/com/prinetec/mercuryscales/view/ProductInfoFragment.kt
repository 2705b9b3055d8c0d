package com.prinetec.mercuryscales.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.setImagePreview
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import java.util.Locale

/**
 * Info about the chosen goods: name, price and picture. It shows the goods chosen in
 * CategoriesViewModel when its view is created and each time it is activated.
 */
class ProductInfoFragment : BaseFragment() {

    companion object {
        const val TAG = "ProductInfoFragment"
        fun newInstance() = ProductInfoFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentActivate()
    }

    override fun onFragmentActivate() {
        val vmCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        showProduct(vmCategories.selectedProduct)
    }

    private fun showProduct(product: Goods?) {
        val v = view ?: return
        v.findViewById<TextView>(R.id.productInfoName).text = product?.name ?: ""
        // Locale.US keeps the dot separator, so 12.5 shows as "12.50".
        v.findViewById<TextView>(R.id.productInfoPrice).text = product?.let {
            getString(R.string.price) + ": " + String.format(Locale.US, "%.2f", it.price) + " " + getString(R.string.rub_kg)
        } ?: ""
        // no_photo stays when there is no picture file; setImagePreview replaces it otherwise.
        val picture = v.findViewById<ImageView>(R.id.productInfoPicture)
        picture.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.no_photo))
        if (product != null && product.pic.isNotEmpty()) setImagePreview(requireContext(), picture, product.pic)
    }
}
