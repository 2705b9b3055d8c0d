// The start command: launches App and MainActivity under Robolectric (landscape tablet, native graphics) with the stand-in devices, keeps it running, writes PNGs.
package com.prinetec.mercuryscales.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.widget.MultiKeyboard
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=60
 *   [-Dstart.setup=true] [-Dscales.kg=1.250] [-Dscales.stable=true] [-Dstart.steps="tap:b_zero;wait:500;shot:zero"]
 * Steps, run in order after the start: tap:<id>, touch:<id> (a press and release, for touch-listener keys), text:<shown text>, item:<id>:<n>, type:<id>:<text>,
 * kg:<weight>, stable:<true|false>, wait:<ms>, shot:<name>, key:<keyboard key label>, seed (the seed catalogue),
 * child:<id>:<index path> (a child of that view, e.g. child:place:3.0.0), pick:<png file> (that picture chosen in the
 * gallery picker the app opened), file:<file> (that file chosen where the app asked for one).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "30").toLong()
        AppHost.start(setUp = System.getProperty("start.setup") == "true",
            weightKg = System.getProperty("scales.kg", "0").toDouble(),
            stable = System.getProperty("scales.stable", "true").toBoolean(),
            printer = System.getProperty("start.setup") == "true")
        println("AppStart: running; socket server on 127.0.0.1:6969")
        var shots = 0
        var seen = ""
        fun shotOnChange() {
            val now = AppHost.activity.supportFragmentManager.fragments.filter { it.isVisible }
                .joinToString { it.javaClass.simpleName } + AppHost.windowRoots().size
            if (now != seen) { seen = now; println("AppStart: " + AppHost.screenshot("screen-%02d".format(++shots))) }
        }
        shotOnChange()
        for (step in System.getProperty("start.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("AppStart: step $step")
            step(step)
            AppHost.run(300)
            shotOnChange()
        }
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            AppHost.run(500)
            shotOnChange()
        }
        println("AppStart: " + AppHost.screenshot("screen-end"))
        AppHost.stop()
    }

    private fun step(step: String) {
        val parts = step.split(':', limit = 3)
        when (parts[0]) {
            "tap" -> find(parts[1]).performClick()
            // a child of a shown view by its index path, e.g. child:place:3.0.0 (a label block), child:rg_align:2
            "child" -> parts[2].split('.').fold(find(parts[1])) { v, i -> (v as ViewGroup).getChildAt(i.toInt()) }.performClick()
            "touch" -> find(parts[1]).let { v -> for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val t = SystemClock.uptimeMillis(); v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0)) } }
            "text" -> tapText(parts[1])
            "item" -> {
                val list = find(parts[1])
                val n = parts[2].toInt()
                if (list is AdapterView<*>) list.performItemClick(list.getChildAt(n - list.firstVisiblePosition), n, list.getItemIdAtPosition(n))
                else (list as RecyclerView).findViewHolderForAdapterPosition(n)!!.itemView.performClick()
            }
            "type" -> (find(parts[1]) as EditText).setText(parts[2])
            "kg" -> Devices.scales!!.weightKg = parts[1].toDouble()
            "stable" -> Devices.scales!!.stable = parts[1].toBoolean()
            "wait" -> AppHost.run(parts[1].toLong())
            "shot" -> println("AppStart: " + AppHost.screenshot(parts[1]))
            // a key of the app's MultiKeyboard by its label (icon keys too: Enter, BACK)
            "key" -> AppHost.windowRoots().reversed().asSequence().flatMap { all(it) }.filterIsInstance<MultiKeyboard>()
                .first { it.isShown }.currentButtons.first { it.text == parts[1] }.view!!.performClick()
            // the gallery picker the app started: the PNG [file] put in the device's Pictures and tapped there, the result handed back
            "pick" -> {
                File(parts[1]).copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File(parts[1]).name), true)
                val started = shadowOf(AppHost.activity).nextStartedActivityForResult
                val controller = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
                val picker = controller.get()
                AppHost.runUntil { all(picker.window.decorView).any { it is RecyclerView && it.childCount > 0 } }
                all(picker.window.decorView).first { it is RecyclerView && it.childCount > 0 }.let { (it as RecyclerView).getChildAt(0).performClick() }
                controller.pause().stop().destroy()
                shadowOf(AppHost.activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            }
            // the file picked where the app asked for one (ACTION_GET_CONTENT); screens it opened later are closed first
            "file" -> generateSequence { shadowOf(AppHost.activity).nextStartedActivityForResult }.toList().reversed().forEach {
                if (it.intent.action == Intent.ACTION_CHOOSER) shadowOf(AppHost.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(parts[1]))))
                else shadowOf(AppHost.activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            }
            // the seed catalogue, loaded as the welcome wizard loads it (a set-up app has it)
            "seed" -> AppHost.activity.obtainViewModel(SettingsViewModel::class.java)
                .loadInitialDatabase(AppHost.app, AppHost.app.resources.openRawResource(R.raw.init_database))
        }
    }

    /** The shown view with this id name, in the topmost window that has one. */
    private fun find(name: String): View {
        val id = AppHost.app.resources.getIdentifier(name, "id", AppHost.app.packageName)
        return AppHost.windowRoots().reversed().asSequence().flatMap { all(it) }.first { it.id == id && it.isShown }
    }

    private fun tapText(text: String) {
        val view = AppHost.windowRoots().reversed().asSequence().flatMap { all(it) }
            .first { it is TextView && it.isShown && it.text.toString() == text }
        var v: View = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) { val n = parent.getPositionForView(v); parent.performItemClick(v, n, parent.getItemIdAtPosition(n)); return }
            if (v.isClickable || parent is RecyclerView || parent !is View) { v.performClick(); return }
            v = parent
        }
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }
}
