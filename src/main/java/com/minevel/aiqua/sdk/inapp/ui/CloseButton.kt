/*
 * Image view for an in-app message's close button. setDrawable chooses the shadowed or unshadowed
 * close image and wraps its bitmap in a CloseButtonDrawable sized from the close_button_size
 * dimension. Neither constructor sets an image, so setDrawable must be called before anything
 * shows.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.renratix.mobilecounter.R
import s1.CloseButtonDrawable

class CloseButton: AppCompatImageView {
    /**
     * Both constructors pass 0 as defStyleAttr, so no default style attribute is applied.
     */
    constructor(context: Context): super(context, null, 0)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0)

    fun setDrawable(highlighted: Boolean) {
        val context = context
        val badgeSize = context.resources.getDimension(R.dimen.badge_size)
        val badgeMargin = context.resources.getDimension(R.dimen.badge_margin)
        val closeButtonSize = context.resources.getDimension(R.dimen.close_button_size)
        val shadowSize = context.resources.getDimension(R.dimen.shadow_size)
        val shadowShiftX = context.resources.getDimension(R.dimen.shadow_shift_X)
        val shadowShiftY = context.resources.getDimension(R.dimen.shadow_shift_Y)
        val deleteButtonSize = context.resources.getDimension(R.dimen.delete_button_size)
        val deleteButtonBottomMargin =
            context.resources.getDimension(R.dimen.delete_button_bottom_margin)
        val PADDING_MESSAGE_VIEW_START =
            context.resources.getDimension(R.dimen.message_start_margin)
        val PADDING_MESSAGE_VIEW_END = context.resources.getDimension(R.dimen.message_end_margin)

        val drawRes =
            if (highlighted) R.drawable.inapp_close_button else R.drawable.inapp_close_button_no_shadow
        // The result is cast to BitmapDrawable, so both resources must be bitmaps. The size passed
        // on is getDimension's pixel float truncated to an Int, so 36.8 becomes 36.
        val rawDrawable = ContextCompat.getDrawable(context, drawRes)
        setImageDrawable(
            CloseButtonDrawable(context,
                (rawDrawable as BitmapDrawable).bitmap,
                closeButtonSize.toInt(),
                highlighted)
        )
    }
}
