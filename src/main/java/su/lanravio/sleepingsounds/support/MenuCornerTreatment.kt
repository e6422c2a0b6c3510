/*
 * Builds a menu background in Material shape form with three rounded 8dp corners and a custom
 * bottom-right corner. That corner is traced from a fixed 58 by 57 unit outline scaled by screen
 * density. buildMenuDrawable puts the treatment into a white filled MaterialShapeDrawable.
 */
package su.lanravio.sleepingsounds.support

import android.content.Context
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.shape.ShapePath
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.utils.dpToPx

class MenuCornerTreatment(context: Context) : CornerTreatment() {
    private val density = context.resources.displayMetrics.density

    /**
     * Mirrors outline coordinates inside the 58 by 57 box and scales them to pixels: toX(58) is 0
     * and toX(0) is 58·density, so at density 2, toX(10) gives (58−10)·2 = 96.
     */
    fun toX(x: Float) = (58 - x) * density

    fun toY(y: Float) = (57 - y) * density

    /**
     * angle and interpolation are ignored, so the same fixed-size curve is drawn whatever corner
     * size the model uses.
     */
    override fun getCornerPath(angle: Float, interpolation: Float, shapePath: ShapePath) {
        shapePath.reset(toX(58f), toY(0f))
        shapePath.lineTo(toX(0f), toY(0f))
        shapePath.lineTo(toX(0f), toY(57f))
        shapePath.lineTo(toX(0.746f), toY(57f))
        // From (10,46) to (46,10) the curves approximate a quarter circle of radius 36 centred at
        // (46,46), with short blends joining it to the box edges.
        shapePath.cubicToPoint(toX(6.168f), toY(57f), toX(10.032f), toY(52.633f), toX(10.001f), toY(46.212f))
        shapePath.cubicToPoint(toX(10f),  toY(46.141f), toX(10f),  toY(46.071f), toX(10f),  toY(46f))
        shapePath.cubicToPoint(toX(10f),  toY(27.118f), toX(26.118f), toY(10f),  toX(46f),  toY(10f))
        shapePath.cubicToPoint(toX(46.308f), toY(10f), toX(46.614f), toY(10.004f), toX(46.92f), toY(10.011f))
        shapePath.cubicToPoint(toX(52.439f), toY(10.15f), toX(58f), toY(6.257f), toX(58f), toY(0.736f))
        shapePath.lineTo(toX(58f), toY(0f))
        shapePath.lineTo(toX(0f), toY(0f))
        shapePath.lineTo(toX(0f), toY(57f))
    }

    companion object {
        fun buildMenuDrawable(context: Context): MaterialShapeDrawable {
            val r = context.dpToPx(8f)
            val builder = ShapeAppearanceModel.Builder()
            builder.setTopLeftCornerSize(r)
            builder.setTopRightCornerSize(r)
            builder.setBottomLeftCornerSize(r)
            builder.setBottomRightCorner(MenuCornerTreatment(context))
            val model = builder.build()
            val drawable = MaterialShapeDrawable(model)
            drawable.setTint(ContextCompat.getColor(context, R.color.white))
            drawable.paintStyle = Paint.Style.FILL
            return drawable
        }
    }
}
