/*
 * Shows the console layout and finishes the screen when the session text view is tapped. That view
 * is looked up through a per-activity cache keyed by view id, and a back press also pops the
 * fragment back stack.
 */
package com.minevel.aideal.console

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.renratix.mobilecounter.R
import java.util.LinkedHashMap

class ConsoleActivity : Activity() {
    /**
     * Keeps each view found by id for the life of this activity instance, so later lookups skip
     * findViewById.
     */
    private var viewCache: LinkedHashMap<Int, View> = LinkedHashMap()
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.console_activity)

        // Look the view up in the cache first and remember it once found
        var view: View? = viewCache[R.id.txtSession]
        if (view == null) {
            view = findViewById(R.id.txtSession)
            if (view != null) {
                viewCache[R.id.txtSession] = view
            }
        }
        (view as TextView).setOnClickListener {
            finish()
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        fragmentManager.popBackStack()
    }
    companion object {
        const val defaultIndex = 0
    }
}
