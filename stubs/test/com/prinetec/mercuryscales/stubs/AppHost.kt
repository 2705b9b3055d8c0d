// Host stand-in: does under Robolectric what Android does for the app (creates and binds its services, runs the main looper in real time) and takes PNGs of every window.
package com.prinetec.mercuryscales.stubs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.prinetec.mercuryscales.data.ScalesDatabase
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.service.BleService
import com.prinetec.mercuryscales.service.PrinterService
import com.prinetec.mercuryscales.service.SocketServer
import com.prinetec.mercuryscales.view.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

object AppHost {
    lateinit var app: Application
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val services = ArrayList<ServiceController<*>>()

    /**
     * Starts the app as the launcher does. [setUp] false: a first start; true: the app was set up
     * before with the stand-in scales saved (and the stand-in printer when [printer]).
     */
    fun start(setUp: Boolean = false, weightKg: Double = 0.0, stable: Boolean = true, printer: Boolean = false): MainActivity {
        app = RuntimeEnvironment.getApplication()
        resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_PHONE_STATE)
        Devices.install(app, weightKg, stable)
        if (setUp) Settings.getInstance(app).apply {
            tryChangeFlag(Settings.Flag.INIT_APP, true)
            initDefaultAppConfigType(Settings.AppConfigType.CHECK_WEIGHER)
            scalesBleData = com.prinetec.mercuryscales.model.bluetooth.BluetoothData(
                com.prinetec.mercuryscales.Contract.POSSIBLE_SCALES_NAME, Devices.scales!!.address)
            if (printer) printDataDevice = com.prinetec.mercuryscales.model.bluetooth.BluetoothData(
                Devices.printer!!.device.name, Devices.printer!!.address)
        }
        // Android creates a bound service and hands its binder to the connection
        for (cls in listOf(SocketServer::class.java, PrinterService::class.java, BleService::class.java)) {
            val intent = Intent(app, cls)
            val sc = Robolectric.buildService(cls, intent).create()
            services.add(sc)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), sc.get().onBind(intent))
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(1500)
        return activity
    }

    /** Lets [ms] of real time pass, the main looper's clock following it. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Runs until [done] holds or [ms] pass; returns [done]'s last value. */
    fun runUntil(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) run(50)
        return done()
    }

    fun stop() {
        run(300) // a printer reply still in flight lands while the screen is there to take it
        Devices.stop()
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        services.forEach { it.destroy() }
        services.clear()
        run(100)
    }

    /** The roots of every window, the activity's and the popups', in stacking order. */
    @Suppress("UNCHECKED_CAST")
    fun windowRoots(): List<View> {
        val cls = Class.forName("android.view.WindowManagerGlobal")
        val global = cls.getMethod("getInstance").invoke(null)
        val field = cls.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(global) as List<View>).filter { it.isShown && it.width > 0 }
    }

    /** Draws every window into target/screens/[name].png. */
    fun screenshot(name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (root in windowRoots()) {
            val at = IntArray(2)
            root.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            // a view animation (fragment fades) is drawn at the window's drawing time, which only a real frame sets
            View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(root)?.let { info ->
                info.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }.setLong(info, android.os.SystemClock.uptimeMillis())
            }
            root.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The app keeps these in statics; each Robolectric test has a new Application. */
    private fun resetSingletons() {
        for ((cls, name) in listOf(Settings::class.java to "INSTANCE", ScalesDatabase::class.java to "INSTANCE",
                com.prinetec.mercuryscales.data.CategoriesPagingLocalRepository::class.java to "INSTANCE",
                com.prinetec.mercuryscales.data.GoodsPagingLocalRepository::class.java to "INSTANCE",
                com.prinetec.mercuryscales.utils.ViewModelFactory::class.java to "sharedInstance")) {
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
