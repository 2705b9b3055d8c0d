// The start command: launches App and MainActivity under Robolectric (landscape tablet, native graphics) with the stand-in devices, keeps it running, writes PNGs.
package com.prinetec.mercuryscales.stubs

import android.os.Environment
import android.view.ViewGroup
import android.widget.AdapterView
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner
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
        // -Dstart.qualifiers=w360dp-h640dp-port-mdpi: another screen, e.g. a phone's
        System.getProperty("start.qualifiers")?.let { org.robolectric.RuntimeEnvironment.setQualifiers(it) }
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
            "tap" -> Ui.tap(id(parts[1]))
            // a child of a shown view by its index path, e.g. child:place:3.0.0 (a label block), child:rg_align:2
            "child" -> parts[2].split('.').fold(Ui.find(id(parts[1]))) { v, i -> (v as ViewGroup).getChildAt(i.toInt()) }.performClick()
            "touch" -> Ui.touch(Ui.find(id(parts[1])))
            "text" -> Ui.tapText(parts[1])
            "item" -> {
                val list = Ui.find(id(parts[1]))
                val n = parts[2].toInt()
                if (list is AdapterView<*>) list.performItemClick(list.getChildAt(n - list.firstVisiblePosition), n, list.getItemIdAtPosition(n))
                else Ui.tapRow(list.id, n)
            }
            "type" -> Ui.type(id(parts[1]), parts[2])
            "kg" -> Devices.scales!!.weightKg = parts[1].toDouble()
            "stable" -> Devices.scales!!.stable = parts[1].toBoolean()
            "wait" -> AppHost.run(parts[1].toLong())
            "shot" -> println("AppStart: " + AppHost.screenshot(parts[1]))
            // a key of the app's MultiKeyboard by its label (icon keys too: Enter, BACK)
            "key" -> Ui.key(parts[1])
            // the gallery picker the app started: the PNG [file] put in the device's Pictures and tapped there, the result handed back
            "pick" -> {
                File(parts[1]).copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File(parts[1]).name), true)
                Ui.pick()
            }
            // the file picked where the app asked for one (ACTION_GET_CONTENT); screens it opened later are closed first
            "file" -> Ui.chooseFile(File(parts[1]))
            // the seed catalogue, loaded as the welcome wizard loads it (a set-up app has it)
            "seed" -> Ui.seed()
        }
    }

    private fun id(name: String) = AppHost.app.resources.getIdentifier(name, "id", AppHost.app.packageName)
}
