/*
 * A SeekBar that checks the AppCompat theme during construction and delegates tick-mark loading,
 * state refresh, state jumping and drawing to a SeekBarTintHelper, each right after the matching
 * SeekBar behaviour.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class TintSeekBar extends SeekBar {
  /**
  * Helper that loads, updates and draws the tick mark drawable.
  */
  public final SeekBarTintHelper helper;
  
  public TintSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, ThemeAttrs.seekBarStyle);
  }
  
  /**
   * The helper is created after the super constructor and loads its attributes with the same
   * defStyleAttr.
   */
  public TintSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TintUtils.checkAppCompatTheme(this, getContext());
    this.helper = new SeekBarTintHelper(this);
    this.helper.loadFromAttributes(attrs, defStyleAttr);
  }
  
  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();
    this.helper.refreshTickState();
  }
  
  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    this.helper.jumpTickToCurrentState();
  }
  
  @Override
  public synchronized void onDraw(Canvas canvas) {
    // Tick marks are drawn after super.onDraw, so they appear on top of the bar.
    super.onDraw(canvas);
    this.helper.drawTickMarks(canvas);
  }
}
