// The tests' and the start command's driver of the app's views: finds, reads, taps and types on them in every window, as a user would.
package com.prinetec.mercuryscales.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.ScalesDatabase
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.widget.MultiKeyboard
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

object Ui {
    val settings: Settings get() = Settings.getInstance(AppHost.app)
    val db: ScalesDatabase get() = ScalesDatabase.getInstance(AppHost.app)
    fun str(id: Int): String = AppHost.app.getString(id)

    /** Runs until [done] holds; fails after [ms], naming the shown pages and texts. */
    fun await(ms: Long = 15000, done: () -> Boolean) { if (!AppHost.runUntil(ms, done)) fail(dump()) }
    private fun dump() = fragments().filter { it.isVisible }.map { it.javaClass.simpleName }.toString() +
        views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()

    fun fragments(): List<Fragment> = AppHost.activity.supportFragmentManager.fragments
    inline fun <reified T : Fragment> page() = fragments().any { it is T && it.isVisible && it.requireView().isShown }

    /** Every view of every window, the topmost window first. */
    fun views(): Sequence<View> = AppHost.windowRoots().reversed().asSequence().flatMap { all(it) }
    fun all(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i))) }
    fun shown(id: Int) = views().any { it.id == id && it.isShown }
    /** The shown view with [id], in the topmost window that has one. */
    fun find(id: Int): View = views().first { it.id == id && it.isShown }
    /** A shown text reads [s] ([part]: holds it). */
    fun shownText(s: String, part: Boolean = false) = views().any { it is TextView && it.isShown && if (part) it.text.contains(s) else it.text.toString() == s }
    /** The shown view's text, "" while none is shown. */
    fun text(id: Int) = if (shown(id)) (find(id) as TextView).text.toString() else ""
    fun tap(id: Int) { await { shown(id) }; find(id).performClick() }
    fun type(id: Int, s: String) { await { shown(id) }; (find(id) as EditText).setText(s) }

    /** Taps the shown text [s]: the clickable view holding it, or its row of a list. */
    fun tapText(s: String) {
        await { shownText(s) }
        var v = views().first { it is TextView && it.isShown && it.text.toString() == s }
        while (!v.isClickable && v.parent is View && v.parent !is RecyclerView && v.parent !is AdapterView<*>) v = v.parent as View
        val p = v.parent
        if (p is AdapterView<*>) p.getPositionForView(v).let { p.performItemClick(v, it, p.getItemIdAtPosition(it)) } else v.performClick()
    }

    /** A press and release of each view, for keys that act on touch. */
    fun touch(vararg views: View) = views.forEach { v ->
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0))
        }
    }

    /** The item count of the shown list [id], -1 while none is shown. */
    fun rows(id: Int) = if (shown(id)) (find(id) as RecyclerView).adapter?.itemCount ?: -1 else -1
    /** Row [n] of the shown list [list], scrolled to and with a size within the window, as a user sees it. */
    fun row(list: Int, n: Int): View {
        await { shown(list) }
        (find(list) as RecyclerView).scrollToPosition(n)
        await { (find(list) as RecyclerView).findViewHolderForAdapterPosition(n)?.itemView?.let { it.width > 0 && it.height > 0 && it.getGlobalVisibleRect(Rect()) } == true }
        return (find(list) as RecyclerView).findViewHolderForAdapterPosition(n)!!.itemView
    }
    /** Taps row [n] of [list], or its view [id] when it has one. */
    fun tapRow(list: Int, n: Int, id: Int = 0) = row(list, n).let { it.findViewById<View>(id) ?: it }.performClick()

    /** The key of the app's number keyboard labelled [label]. */
    fun keyView(label: String) = views().filterIsInstance<MultiKeyboard>().first { it.isShown }.currentButtons.first { it.text == label }.view!!
    fun key(label: String) = keyView(label).performClick()

    /** Five taps on the toolbar's wrench, [pass] put on the popup ([enter]; by default set as its text), then its Enter (a key acting on touch). */
    fun login(pass: String, enter: () -> Unit = { type(R.id.editEnterDigits, pass) }) {
        repeat(5) { tap(R.id.buttonSettings) }
        await { shown(R.id.btnEnter) }
        AppHost.run(500)
        enter()
        touch(find(R.id.btnEnter))
    }

    /** Opens the left menu and picks [entry]; the menu closes. */
    fun menu(entry: Int) {
        tap(R.id.showMenu)
        await { shown(R.id.leftMenu) }
        tap(entry)
        await { !shown(R.id.leftMenu) }
    }

    /** Settings entered with the admin password, then their page [entry] from the left menu. */
    fun openSettings(entry: Int) {
        login("123456")
        await { shown(R.id.showMenu) && shown(R.id.buttonExitSettingsAndBackWork) }
        menu(entry)
    }

    /** On the welcome wizard's devices page: the printer unticked, the stand-in scales searched, chosen and saved. */
    fun connectScales() {
        tap(R.id.printerExits)
        tap(R.id.buttonSearchScales)
        tapRow(R.id.listViewSearchScales, 0, R.id.container)
        await { settings.scalesBleData != null }
    }

    /** The seed catalogue, loaded as the welcome wizard loads it. */
    fun seed() = AppHost.activity.obtainViewModel(SettingsViewModel::class.java)
        .loadInitialDatabase(AppHost.app, AppHost.app.resources.openRawResource(R.raw.init_database))

    /** The category "Фрукты" with the goods "Яблоки", code 7, 89.90 a kg. */
    fun addApples() {
        db.categoryDao().insertCategory(Category(1, "Фрукты")).subscribeOn(Schedulers.io()).blockingAwait()
        db.goodsDao().insertGoods(Goods(0, "Яблоки", 1, "", 0, 7, 89.9, 0, -1)).subscribeOn(Schedulers.io()).blockingAwait()
    }

    /** The gallery picker the app opened: the first picture of its list that [ready] accepts tapped, its result handed back; true if the picker finished. */
    @Suppress("UNCHECKED_CAST")
    fun pick(ready: (RecyclerView) -> Boolean = { it.childCount > 0 }): Boolean {
        val started = shadowOf(AppHost.activity).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
        val picker = controller.get()
        val list = { all(picker.window.decorView).firstOrNull { it is RecyclerView && ready(it) } as RecyclerView? }
        await { list() != null }
        list()!!.getChildAt(0).performClick()
        val finished = picker.isFinishing
        controller.pause().stop().destroy()
        shadowOf(AppHost.activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return finished
    }

    /** [file] chosen where the app asked for one (its chooser); screens it opened later are closed first. Returns what was started. */
    fun chooseFile(file: File) = generateSequence { shadowOf(AppHost.activity).nextStartedActivityForResult }.toList().reversed().onEach {
        if (it.intent.action == Intent.ACTION_CHOOSER) shadowOf(AppHost.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        else shadowOf(AppHost.activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
    }
}
