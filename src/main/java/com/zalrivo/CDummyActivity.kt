package com.zalrivo

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

/** The dummy screen a shake opens: black, full screen, closed by a touch. */
class CDummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View(this)
        view.setBackgroundColor(Color.BLACK)
        setContentView(view)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        finish()
        return true
    }
}
