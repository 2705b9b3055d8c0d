// The start command: launches App and MainActivity under Robolectric (landscape tablet, native graphics) with the stand-in devices, keeps it running, writes PNGs.
package com.prinetec.mercuryscales.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=60
 *   [-Dstart.setup=true] [-Dscales.kg=1.250] [-Dscales.stable=true] [-Dstart.steps="tap:b_zero;wait:500;shot:zero"]
 * Steps, run in order after the start: tap:<id>, text:<shown text>, item:<id>:<n>, type:<id>:<text>,
 * kg:<weight>, stable:<true|false>, wait:<ms>, shot:<name>.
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
