/*
 * Renders a CheckObject as rows of cells inside the inflated layout's place container and lets the
 * user select one cell. setNewCheckElement stores the element, clamps the selection indices and
 * rebuilds the rows through makeLines, but only once onSizeChanged has given the view a size;
 * onSizeChanged also rebuilds when the element already has lines. makeLines posts the rebuild,
 * which refills two pools of cell views and row layers, links each line and item to its view, and
 * then re-applies the stored selection. selectLineBlock clears the old highlight through those
 * pools, marks the new cell and row, and reports the choice to the registered Callbacks.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.check.CheckItem
import com.prinetec.mercuryscales.data.check.CheckLine
import com.prinetec.mercuryscales.data.check.CheckObject

class EditorView : ScrollView {


    /**
     * Indices of the selected line and of the item within it; they survive rebuilds and are
     * re-applied at the end of each one, but they are clamped only when a new element is set.
     */
    var currentSelectLine: Int = 0;
    var currentSelectBlock: Int = 0;


    private var callbacks: Callbacks? = null;
    private var fDensity: Float? = 2.0f;

    /**
     * Set in onSizeChanged and passed to makeLines when setNewCheckElement rebuilds.
     */
    var mHeight = 0
    var mWidth = 0
    var isReadyToReMake: Boolean = false

    var checkElement: CheckObject = CheckObject();
    /**
     * Variable items show the preview of the entry at the index that findVariable returns.
     */
    var variables: ArrayList<PrinterMerkuri119F.PRVariable> = PrinterMerkuri119F.PR_VARS;


    /**
     * Every CheckTextView and row layer from the latest build; selectLineBlock scans these to
     * clear the old highlight.
     */
    private val poolViews = ArrayList<View>()
    private val poolLines = ArrayList<LinearLayoutBorder>()


    fun setCallbacks(cl: Callbacks){
        callbacks = cl;
    }

    fun getCurrentCheckElement(): CheckObject {
        return checkElement;
    }

    fun setNewCheckElement(itm: CheckObject){
        Log.e("QWESSSSSSS", "/-/--/--/-/ setNewCheckElement /-//-//--/-/-/")

        checkElement = itm;

        try {
            // An element with no lines makes preventOutOfBounds throw at lines[0]; the element
            // stays stored, but the method returns without rebuilding.
            preventOutOfBounds()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Log.e("QWESSSSSSS", "---/-///-///-///-///-/--- isReadyToReMake >" + isReadyToReMake + "<")
        // Before the first size change the view has no size, so the element is only stored and
        // drawn from onSizeChanged.
        if (isReadyToReMake)
            makeLines(mWidth, mHeight);
    }


    constructor(context: Context) : super(context, null) {
        init(context, null);
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        init(context, null);
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs);
    }

    /**
     * Only the three-argument constructor passes its attributes on, so kbShowEnter is read only on
     * that path; the other constructors leave btnEnter as the layout defines it.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.check_editor, this, true);

        fDensity = context.resources.displayMetrics.density

        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.KeyboardButtons)

            val shouldVisible = a.getBoolean(R.styleable.KeyboardButtons_kbShowEnter, true)

            if (shouldVisible) {
                findViewById<FrameLayout>(R.id.btnEnter)?.visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.btnEnter)?.visibility = View.GONE
            }
            a.recycle()
        }

        setBackgroundColor(Color.WHITE);


        // In the layout editor preview the sample element is shown in place of real data.
        if(isInEditMode){
            setNewCheckElement(makeTestData());
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w;
        mHeight = h;
        println("EditorView:onSizeChanged")
        super.onSizeChanged(w, h, oldw, oldh)

        if(checkElement.lines.isNotEmpty()) {
            println("EditorView:isNotEmpty")
            makeLines(width, height)
        }

        // Once laid out, an element set later by setNewCheckElement is drawn at once; one set
        // earlier waits for this.
        isReadyToReMake = true;

        println("---/-///-///-///-///-/--- isReadyToReMake ---> TRUE")

        if(isInEditMode){
            setNewCheckElement(makeTestData());
        }
    }



    /**
     * Returns a text size in dp such that max_chars characters fill the usable width. Example: 600
     * px at density 2 gives 516 px, which is 258 dp; 258 / 32 * 1.67 ≈ 13.46 dp.
     */
    fun calcTextSizeNew(canvWidth: Int, max_chars: Int): Float {

        // share of the width left after the side paddings
        var cut = 0.86f

        val canvWidthDip = pixToDip(canvWidth*cut);

        return canvWidthDip / max_chars * 1.67f
    }

    fun  makeLines(width: Int, height: Int){

        Log.e("ASDFFF", "makeLines ccaaaaaalllllled")

        // Each side gets 7% of the width, so 14% in total, which matches the 0.86 share used by
        // calcTextSizeNew. Example: a width of 600 gives 42 px.
        var padding = (width * 0.14f / 2).toInt();

        val layout: LinearLayout = findViewById<LinearLayout>(R.id.place);
        layout.setPadding(padding, padding , padding, padding);

        // Building is deferred to the next message-loop pass, and the pools and the child views are
        // emptied there, so a second call before it runs does not add every row twice; callers
        // must not read the pools right after this call.
        layout.post {
            poolViews.clear()
            poolLines.clear()
            layout.removeAllViews()

            for (i in 0 until checkElement.lines.size) {

                // The row template is inflated unattached; its items_layer is pooled and stored as
                // the line's view, so selectLineBlock can highlight the row.
                val v: ViewGroup = LayoutInflater.from(context).inflate(R.layout.editor_line_template, this,false) as ViewGroup;
                val item_layer: LinearLayoutBorder = v.findViewById<LinearLayoutBorder>(R.id.items_layer)

                poolLines.add(item_layer)
                checkElement.lines[i].view = item_layer;

                item_layer?.removeAllViews();


                // A type 1 line shows a fixed drawable at half the width and 90 dp high; clicking
                // it selects block 0 of that line.
                if (checkElement.lines[i].type == 1) { //IS IMAGE

                    val im = ImageView(context);
                    item_layer?.gravity = Gravity.CENTER;
                    im.setImageResource(R.drawable.ean_13);
                    im.scaleType = ImageView.ScaleType.FIT_XY;

                    val h = dipToPix(90f).toInt()
                    val lp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                            (width * 0.5f).toInt(),
                            h)

                    im.layoutParams = lp;

                    im.setOnClickListener {
                        Log.e("select-----------------", "--------s--e--l--e--c--t------> 1")
                        selectLineBlock(i, 0);
                    }


                    item_layer?.addView(im);

                } else { // IS TEXT =_=_=_=_=

                    // A text line with no items gets a default item, which changes checkElement
                    // itself and not only the display.
                    if (checkElement.lines[i].items.size == 0)
                    {
                        checkElement.lines[i].items.add(CheckItem("Apple", "Название продукта", 0, 1))
                    }

                    // weight =========================
                    val counter: Int = checkElement.lines[i].items.size;
                    // Items share the row equally through their weights with a width of 0; three
                    // items get 33.33 each.
                    val weight: Float = 100f / counter;
                    // =================================

                    var maxSymbols = CheckLine.getMaxSymbols(checkElement.lines[i]);
                    var my_px: Float


                    // The dp size goes back to px and is scaled by 1.14, or by 1.113 when font is
                    // 1. Example: 13.46 dp at density 2 gives 26.93 px, then 30.7 px, or 29.97 px
                    // with font 1.
                    my_px = (dipToPix(calcTextSizeNew(width, maxSymbols)) * 1.14f);

                    if (checkElement.lines[i].font == 1)
                        my_px = (dipToPix(calcTextSizeNew(width, maxSymbols)* 1.113f));

                    for (ii in 0 until checkElement.lines[i].items.size) {

                        val tv: CheckTextView = CheckTextView(context)
                        checkElement.lines[i].items[ii].view = tv;
                        poolViews.add(tv)


                        tv.setOnClickListener {
                            Log.e("select-----------------", "--------s--e--l--e--c--t------> 2")
                            selectLineBlock(i, ii);
                        }

                        val textParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                weight
                        )

                        tv.layoutParams = textParams;

                        if(checkElement.lines[i].font_height == 1) {
                            tv.setDoubleHeight();
                        }

                        if(checkElement.lines[i].font_width == 1)
                            tv.setDoubleWidth();

                        tv.setPadding(0, 0, 0, 0);

                        tv.setAlign(checkElement.lines[i].items[ii].align)

                        // An item of type 1 shows a variable's preview and not its own text; an
                        // empty variable name is replaced in the item before the lookup.
                        if (checkElement.lines[i].items[ii].type == 1) { // variable

                            if (checkElement.lines[i].items[ii].variable == "") checkElement.lines[i].items[ii].variable = "Название продукта"


                            println("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAS");
                            var idx = findVariable(checkElement.lines[i].items[ii].variable)
                            tv.setTextAndSize(my_px, variables[idx].preview)
                        } else {
                            tv.setTextAndSize(my_px, checkElement.lines[i].items[ii].text)
                        }

                        item_layer?.addView(tv);
                    }

                }

                layout.addView(v);
            }

            Log.e("select-----------------", "--------s--e--l--e--c--t------> 3")

            // Re-applies the stored selection to the new views; if the indices no longer fit,
            // selectLineBlock catches the error.
            selectLineBlock(currentSelectLine, currentSelectBlock)
        }
    }

    private fun preventOutOfBounds(){

        Log.e("OutOfBounds", "preventttttttttttt");

        if(checkElement.lines.size - 1 >= currentSelectLine){

        }else {
            currentSelectLine = 0;
        }


        if(checkElement.lines[currentSelectLine].items.size - 1 >= currentSelectBlock){

        }else {
            currentSelectBlock = 0;
        }

    }



    /**
     * Moves the highlight to the given cell and reports the choice; it is called from the click
     * listeners and after each rebuild.
     */
    private fun selectLineBlock(line: Int, block: Int){

        Log.e("selectLineBlock","selectLineBlock|selectLineBlock --- lineIdx >" + line + "< , itemIdx >" + block + "<")


        // clear the previous selection
        for(item in poolViews){
            if(item is CheckTextView){
                if(item.isItemSelected){
                    item.isItemSelected = false;
                    break
                }
            }else if( item is ImageView){
            }
        }
        for(line in poolLines){
            if(line.isItemSelected){
                line.isItemSelected = false;
                break
            }
        }


        try {
            // An image line has no item view, so only its row is marked.
            if(checkElement.lines[line].type != 1)
                (checkElement.lines[line].items[block].view as CheckTextView).isItemSelected = true

            (checkElement.lines[line].view as LinearLayoutBorder).isItemSelected = true

            // The indices are saved only after both marks succeed; if an index or cast fails, the
            // old indices stay, but the old highlight has already been cleared.
            currentSelectLine = line;
            currentSelectBlock = block;

            // The third argument is the edit limit that CheckLine.getMaxSymbolsEdit derives from
            // the selected line.
            callbacks?.updateSettingsMenu(line, block, CheckLine.getMaxSymbolsEdit(checkElement.lines[line]));

        } catch (e: Exception){
            println("ERROR: may be IndexOutOfBoundsException")
            e.printStackTrace()
        }

    }

    /**
     * Builds an eight-line sample element, used only when isInEditMode is set.
     */
    fun makeTestData(): CheckObject {
        Log.e("makeTestData","makeTestData|makeTestData (2)")


        val l1_1 = CheckItem("Apple", "Название продукта", 1, 1)

        val l2_1 = CheckItem("УПАКОВАНО", "Название продукта", 0, 0)
        val l2_2 = CheckItem("ГОДЕН ДО", "Название продукта", 0, 1)
        val l2_3 = CheckItem("ИЗГОТОВЛЕНО", "Название продукта", 0, 2)

        val l3_1 = CheckItem("21.05.2019", "Дата упаковки", 1, 0)
        val l3_2 = CheckItem("29.07.2020", "Срок годности", 1, 1)
        val l3_3 = CheckItem("16.03.2019", "Дата изготовления", 1, 2)

        val l4_1 = CheckItem("07:27:19", "Время упаковки", 1, 0)

        val l5_1 = CheckItem("ВЕС", "Название продукта", 0, 0)
        val l5_2 = CheckItem("ЦЕНА/КГ", "Название продукта", 0, 1)
        val l5_3 = CheckItem("СУММА", "Название продукта", 0, 2)

        val l5_1_1 = CheckItem("0.198", "Вес", 1, 0)
        val l5_2_1 = CheckItem("79.0", "Цена/Кг", 1, 1)
        val l5_3_1 = CheckItem("15.64", "Сумма", 1, 2)


        val l6_1 = CheckItem("Спасибо за покупку", "Название продукта", 0, 1)


        var l7_1 = CheckItem("Спасибо за покупку", "Название продукта", 0, 1)

        var l8_1 = CheckItem("", "", 0, 1)

        val c_line_1 = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(l1_1))

        val c_line_2 = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(l2_1, l2_2, l2_3))

        val c_line_3 = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(l3_1, l3_2, l3_3))

        val c_line_4 = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(l4_1))

        val c_line_5 = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(l5_1, l5_2, l5_3))

        val c_line_5_1 = CheckLine("1", 0, 0, 0, 1, 0, arrayListOf(l5_1_1, l5_2_1, l5_3_1))

        val c_line_6 = CheckLine("1", 1, 0, 0, 0, 0, arrayListOf(l6_1))

        val c_line_7 = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(l7_1));

        return CheckObject("aaaaa", "asdad", arrayListOf(c_line_1, c_line_2, c_line_3, c_line_4, c_line_5, c_line_5_1, c_line_6, c_line_7));
    }

    /**
     * Searches PR_VARS in order for a matching replace field and returns the first hit; with no
     * match it returns 0, so the caller shows the first entry's preview.
     */
    fun findVariable(replace: String): Int {
        for(i in 0 until PrinterMerkuri119F.PR_VARS.size){
            if(PrinterMerkuri119F.PR_VARS[i].replace == replace){
                return i;
            }
        }
        return 0;
    }

    /**
     * Both conversions use the current display density. Example: at density 2, 100 px is 50 dp and
     * 50 dp is 100 px.
     */
    fun pixToDip(px: Float): Float {
        return px / context.resources.displayMetrics.density
    }
    fun dipToPix(dip: Float): Float {
        return dip * context.resources.displayMetrics.density
    }





    /**
     * Implemented by the owner to refresh its settings for the selected line and block.
     */
    interface Callbacks {
        fun updateSettingsMenu(selectLine: Int, selectBlock: Int, maxCharLength: Int)
    }

    fun checkCheck() {
        Log.e("ASDFFF", "checkElement|checkElement|checkElement >" + checkElement + "<")

    }

    /**
     * Replaces the element with an empty one but does not rebuild the rows or empty the pools, so
     * the old rows stay on screen until the next makeLines.
     */
    fun clearCheckElement() {
        checkElement = CheckObject();

        Log.e("ASDFFF", "checkElement|checkElement >" + checkElement + "<")
    }



}
