// Stand-in for the Kotlin Android Extensions accessors of layout fragment_categories (no compiler plugin here): each view looked up in the fragment's view by its id.
package kotlinx.android.synthetic.main.fragment_categories

import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.prinetec.mercuryscales.R

val Fragment.gvCategories: GridView get() = requireView().findViewById(R.id.gvCategories)
val Fragment.printButton: View get() = requireView().findViewById(R.id.printButton)
val Fragment.navigateToCodeSearch: View get() = requireView().findViewById(R.id.navigateToCodeSearch)
val Fragment.navigateToWordSearch: View get() = requireView().findViewById(R.id.navigateToWordSearch)
val Fragment.goodInfoLayout: View get() = requireView().findViewById(R.id.goodInfoLayout)
val Fragment.goodInfoName: TextView get() = requireView().findViewById(R.id.goodInfoName)
val Fragment.goodInfoPicture: ImageView get() = requireView().findViewById(R.id.goodInfoPicture)
