/*
 * A plain image view that also holds a text string, which is empty by default.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class MessageView(context: Context, attrs: AttributeSet?): AppCompatImageView(context, attrs) {
    var text: String = ""
}
