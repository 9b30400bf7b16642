// Stand-in for a map SDK's renderer view: it draws no tiles, only a plain background with the
// route, markers, map objects and tappable pins as simple shapes around the camera target, which
// a drag or moveCamera moves.
package stubs.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng
import kotlin.math.hypot
import kotlin.math.pow

class MapRendererView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface CameraListener {
        fun onCameraMoveStarted()

        fun onCameraIdle()
    }

    var listener: CameraListener? = null
    var target = LatLng(0.0, 0.0)
        private set
    private val zoom = 15f

    /** The px covered at the bottom; the target is drawn in the middle of the rest. */
    var offsetY = 0
        set(value) { field = value; invalidate() }
    var markers: List<LatLng> = emptyList()
        set(value) { field = value; invalidate() }
    var route: List<LatLng> = emptyList()
        set(value) { field = value; invalidate() }
    var objects: List<LatLng> = emptyList()
        set(value) { field = value; invalidate() }
    var location: LatLng? = null
        set(value) { field = value; invalidate() }

    /** Tappable pins by id; a tap (no drag) near one reports its id to onPinTap. */
    var pins: Map<String, LatLng> = emptyMap()
        set(value) { field = value; invalidate() }
    var onPinTap: ((String) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f }
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    /** Pixels per degree. */
    private val scale get() = 256 * 2.0.pow(zoom.toDouble()) / 360

    private fun x(point: LatLng) = (width / 2 + (point.longitude - target.longitude) * scale).toFloat()

    private fun y(point: LatLng) = ((height - offsetY) / 2 - (point.latitude - target.latitude) * scale).toFloat()

    /** Reports a move start, then idle at the new target. */
    fun moveCamera(target: LatLng) {
        listener?.onCameraMoveStarted()
        this.target = target
        invalidate()
        listener?.onCameraIdle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragging = false
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) listener?.onCameraMoveStarted()
                dragging = true
                target = LatLng(
                    target.latitude + (event.y - lastY) / scale,
                    target.longitude - (event.x - lastX) / scale
                )
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> when {
                dragging -> listener?.onCameraIdle()
                event.actionMasked == MotionEvent.ACTION_UP ->
                    pins.entries.firstOrNull { hypot(x(it.value) - event.x, y(it.value) - event.y) < 32 }
                        ?.let { onPinTap?.invoke(it.key) }
            }
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(236, 232, 224))
        paint.color = Color.rgb(30, 136, 229)
        route.zipWithNext { a, b -> canvas.drawLine(x(a), y(a), x(b), y(b), paint) }
        paint.color = Color.DKGRAY
        objects.forEach { canvas.drawRect(x(it) - 12, y(it) - 12, x(it) + 12, y(it) + 12, paint) }
        paint.color = Color.rgb(255, 143, 0)
        markers.forEach { canvas.drawCircle(x(it), y(it), 16f, paint) }
        paint.color = Color.rgb(0, 121, 107)
        pins.values.forEach { canvas.drawCircle(x(it), y(it), 20f, paint) }
        paint.color = Color.rgb(67, 160, 71)
        location?.let { canvas.drawCircle(x(it), y(it), 12f, paint) }
    }
}
