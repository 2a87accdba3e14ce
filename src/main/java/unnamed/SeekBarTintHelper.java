/*
 * Adds tick-mark drawing and tinting to a SeekBar on top of the base progress-bar helper.
 * loadFromAttributes reads the thumb, tick mark, tint mode and tint list, records which tints were
 * given, and calls applyTickTint. drawTickMarks stamps max + 1 ticks evenly across the padded
 * width at mid-height. refreshTickState, jumpTickToCurrentState and setTickMark keep the tick
 * drawable's state, callback and layout direction in step with the SeekBar.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarTintHelper extends ProgressBarHelper
{
    /**
     * Set through setTickMark so the old drawable's callback is cleared and the new one's is
     * registered.
     */
    public Drawable tickMark;
    public ColorStateList tickTintList;
    public boolean hasTickTintList;
    public PorterDuff.Mode tickTintMode;
    public boolean hasTickTintMode;
    public final SeekBar seekBar;
    
    public SeekBarTintHelper(final SeekBar seekBar) {
        super(seekBar);
        this.tickTintList = null;
        this.tickTintMode = null;
        this.hasTickTintList = false;
        this.hasTickTintMode = false;
        this.seekBar = seekBar;
    }
    
    @Override
    public void loadFromAttributes(final AttributeSet set, final int defStyleAttr) {
        super.loadFromAttributes(set, defStyleAttr);
        final Context context = this.seekBar.getContext();
        final int[] attrs = StyleableIds2.seekBar;
        final StyledAttributes styledAttributes = StyledAttributes.obtainWithStyle(context, set, attrs, defStyleAttr, 0);
        final SeekBar seekBar = this.seekBar;
        ViewCompatHelper.saveAttributeData((View)seekBar, seekBar.getContext(), attrs, set, styledAttributes.getTypedArray(), defStyleAttr, 0);
        final Drawable drawableResource = styledAttributes.getDrawableResource(StyleableIds2.seekBarThumb);
        if (drawableResource != null) {
            this.seekBar.setThumb(drawableResource);
        }
        // setTickMark runs before the tint attributes are parsed, so the applyTickTint call at the
        // end is the one that applies them.
        this.setTickMark(styledAttributes.getDrawable(StyleableIds2.seekBarTickMark));
        final int tintModeIndex = StyleableIds2.seekBarTickMarkTintMode;
        if (styledAttributes.hasValue(tintModeIndex)) {
            this.tickTintMode = TintModeUtils.parseTintMode(styledAttributes.getInt(tintModeIndex, -1), this.tickTintMode);
            this.hasTickTintMode = true;
        }
        final int tintIndex = StyleableIds2.seekBarTickMarkTint;
        if (styledAttributes.hasValue(tintIndex)) {
            this.tickTintList = styledAttributes.getColorStateList(tintIndex);
            this.hasTickTintList = true;
        }
        // The tint values are already copied into fields, so recycling before applyTickTint is
        // fine.
        styledAttributes.recycle();
        this.applyTickTint();
    }
    
    public final void applyTickTint() {
        // The drawable is wrapped and tinted only when a tint list or tint mode was actually
        // supplied.
        if (this.tickMark != null && (this.hasTickTintList || this.hasTickTintMode)) {
            // mutate keeps the tint from affecting other drawables that share this one's constant
            // state.
            this.tickMark = DrawableCompatHelper.wrap(this.tickMark.mutate());
            if (this.hasTickTintList) {
                DrawableCompatHelper.setTintList(this.tickMark, this.tickTintList);
            }
            if (this.hasTickTintMode) {
                DrawableCompatHelper.setTintMode(this.tickMark, this.tickTintMode);
            }
            // The new wrapper is given the SeekBar's current state so that it starts out matching
            // it.
            if (this.tickMark.isStateful()) {
                this.tickMark.setState(this.seekBar.getDrawableState());
            }
        }
    }
    
    public void drawTickMarks(final Canvas canvas) {
        if (this.tickMark == null) {
            return;
        }
        final int max = this.seekBar.getMax();
        // A max of 0 or 1 draws no ticks at all.
        if (max > 1) {
            final int intrinsicWidth = this.tickMark.getIntrinsicWidth();
            final int intrinsicHeight = this.tickMark.getIntrinsicHeight();
            // A negative intrinsic size, meaning the drawable has none, falls back to a half-size
            // of 1, giving 2-pixel bounds centred on the origin.
            final int halfWidth = (intrinsicWidth >= 0) ? (intrinsicWidth / 2) : 1;
            final int halfHeight = (intrinsicHeight >= 0) ? (intrinsicHeight / 2) : 1;
            this.tickMark.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            // Example: width 500, padding 25 on each side and max 10 give a spacing of 45, so 11
            // ticks land at x = 25, 70, ... 475.
            final float spacing = (this.seekBar.getWidth() - this.seekBar.getPaddingLeft() - this.seekBar.getPaddingRight()) / (float)max;
            // The translations are undone by restoreToCount so later drawing on the canvas is
            // unaffected.
            final int save = canvas.save();
            canvas.translate((float)this.seekBar.getPaddingLeft(), (float)(this.seekBar.getHeight() / 2));
            for (int i = 0; i <= max; ++i) {
                this.tickMark.draw(canvas);
                canvas.translate(spacing, 0.0f);
            }
            canvas.restoreToCount(save);
        }
    }
    
    public void refreshTickState() {
        final Drawable tickMark = this.tickMark;
        // setState returns true only when the state actually changed, so the SeekBar is redrawn
        // only then.
        if (tickMark != null && tickMark.isStateful() && tickMark.setState(this.seekBar.getDrawableState())) {
            this.seekBar.invalidateDrawable(tickMark);
        }
    }
    
    public void jumpTickToCurrentState() {
        final Drawable tickMark = this.tickMark;
        if (tickMark != null) {
            tickMark.jumpToCurrentState();
        }
    }
    
    public void setTickMark(final Drawable tickMark) {
        // Detaching the old drawable stops it from invalidating the SeekBar after it is replaced.
        if (this.tickMark != null) {
            this.tickMark.setCallback((Drawable.Callback)null);
        }
        if ((this.tickMark = tickMark) != null) {
            tickMark.setCallback((Drawable.Callback)this.seekBar);
            DrawableCompatHelper.setLayoutDirection(tickMark, this.seekBar.getLayoutDirection());
            if (tickMark.isStateful()) {
                tickMark.setState(this.seekBar.getDrawableState());
            }
            this.applyTickTint();
        }
        // The SeekBar is invalidated even when the new tick mark is null, so a removed tick mark
        // disappears.
        this.seekBar.invalidate();
    }
}
