// Stand-in for the Kotlin Android Extensions accessors of layout digital_keyboard (no compiler plugin here): each view looked up under the receiver view by its id.
package kotlinx.android.synthetic.main.digital_keyboard.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.prinetec.mercuryscales.R

val View.btn0: TextView get() = findViewById(R.id.btn0)
val View.btn1: TextView get() = findViewById(R.id.btn1)
val View.btn2: TextView get() = findViewById(R.id.btn2)
val View.btn3: TextView get() = findViewById(R.id.btn3)
val View.btn4: TextView get() = findViewById(R.id.btn4)
val View.btn5: TextView get() = findViewById(R.id.btn5)
val View.btn6: TextView get() = findViewById(R.id.btn6)
val View.btn7: TextView get() = findViewById(R.id.btn7)
val View.btn8: TextView get() = findViewById(R.id.btn8)
val View.btn9: TextView get() = findViewById(R.id.btn9)
val View.btnABC: TextView get() = findViewById(R.id.btnABC)
val View.btnBackspace: FrameLayout get() = findViewById(R.id.btnBackspace)
val View.btnEnter: FrameLayout get() = findViewById(R.id.btnEnter)
