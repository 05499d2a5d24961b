/*
 * Runs an action after a view has been held down for a set time. The action is cancelled if the
 * finger lifts, the gesture is cancelled, or the pointer leaves the view. A down event posts onTap
 * after the system tap timeout. onTap then posts onLongPress for the rest of the delay. Both
 * runnables share one main-looper handler.
 */
package se.zenlevik.vardnadshavare.util

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import timber.log.Timber

/**
 * A basic implementation of a long press listener. User defines what action(s) to perform in
 * [onLongPress] and after how long (in [delay]).
 */
class LongPressTouchListener(private var onLongPress: Runnable, private val delay: Long = 3000L) :
    View.OnTouchListener {

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Stays null until the first ACTION_DOWN, so a move before then counts as outside the view.
     */
    private var boundaries: Rect? = null

    private val onTap: Runnable = Runnable {
        Timber.v("onTap Runnable: " + (delay - ViewConfiguration.getTapTimeout()))
        // The total wait equals delay. With delay 3000 and a 100 ms tap timeout, onLongPress fires
        // 2900 ms after onTap, which is 3000 ms after the press.
        handler.postDelayed(onLongPress, delay - ViewConfiguration.getTapTimeout())
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Timber.v("event.action: ACTION_DOWN, x: " + event.x + ", y: " + event.y + ", TapTimeout: " + ViewConfiguration.getTapTimeout().toLong())
                // Holds the bounds in parent coordinates, which is why the move check adds
                // view.left and view.top to the view-relative event position.
                boundaries = Rect(view.left, view.top, view.right, view.bottom)
                handler.postDelayed(onTap, ViewConfiguration.getTapTimeout().toLong())
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                Timber.v("event.action: ACTION_UP, ACTION_CANCEL, x: " + event.x + ", y: " + event.y)
                // Removes both runnables, because the release can come before or after onTap has
                // run.
                handler.removeCallbacks(onLongPress)
                handler.removeCallbacks(onTap)
            }

            MotionEvent.ACTION_MOVE -> {
                Timber.v("event.action: ACTION_MOVE, x: " + event.x + ", y: " + event.y)
                // Cancel the pending long press once the pointer leaves the view
                if (boundaries?.contains(
                        view.left + event.x.toInt(),
                        view.top + event.y.toInt()
                    ) != true
                ) {
                    handler.removeCallbacks(onLongPress)
                    handler.removeCallbacks(onTap)
                }
            }
        }
        // Consumes every event, so the view's own onTouchEvent is not called for them.
        return true
    }
}
