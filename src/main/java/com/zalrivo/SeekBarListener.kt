/*
 * Forwards user-made seek bar moves to zalrivo's controller and counts every progress change.
 */
package com.zalrivo

import android.widget.SeekBar

class SeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code arrives with fromUser false, so only user moves reach the
        // controller.
        if (fromUser)
            zalrivo.getController().setProgress(progress)
        // Counted on every progress change, including programmatic ones
        zalrivo.setProgressChangeCount(zalrivo.getProgressChangeCount() + 1)
    }

    /**
     * Touch start and stop are ignored; only progress values are used.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
