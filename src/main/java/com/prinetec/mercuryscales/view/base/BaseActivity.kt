/*
 * Base activity that applies the app theme and keeps the UI in sticky immersive fullscreen with
 * the screen kept on. Fullscreen is reapplied on every onResume. A system-UI listener hides the
 * bars again whenever the status bar comes back. It also builds non-cancelable message dialogs
 * that have a single dismissing button.
 */
package com.prinetec.mercuryscales.view.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.prinetec.mercuryscales.R

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val TAG = "BaseActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so it is in place when the window and views
        // are created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }

    private fun doFullscreen() {
        println("::. DO FULLSCREEN")
        systemUiHide()
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            println("::. FULLSCREEN // setOnSystemUiVisibilityChangeListener")
            // A cleared FULLSCREEN bit means the bars have reappeared, for example after a swipe,
            // so they are hidden again.
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                println("::. FULLSCREEN VISIBILITY $visibility DO HIDE")
                systemUiHide()
            } else {
                println("::. FULLSCREEN VISIBILITY $visibility")
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun systemUiHide() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onResume() {
        super.onResume()
        this.doFullscreen()
    }

    /**
     * Returns the builder without showing it, so callers can add to it before show(). Because it
     * is non-cancelable, back presses and outside taps leave it open and only the button closes
     * it.
     */
    fun createMessageDialog(ctx: Context, title: String, message: String): AlertDialog.Builder {
        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setNegativeButton(android.R.string.yes) { dialog, _ ->
            dialog.dismiss()
        }
        return builder

    }


}
