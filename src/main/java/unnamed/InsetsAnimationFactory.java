package unnamed;

import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/** Factory for creating {@link WindowInsetsAnimation} instances. */
public abstract class InsetsAnimationFactory {

    /**
     * Creates a new {@link WindowInsetsAnimation}.
     *
     * @param typeMask The mask of {@link WindowInsets.Type} indicating which insets are animating.
     * @param interpolator The initial animation interpolator
     * @param durationMillis The animation duration in milliseconds
     * @return The new {@link WindowInsetsAnimation} instance.
     */
    public static WindowInsetsAnimation create(int typeMask,
                                               Interpolator interpolator, long durationMillis) {
        // WindowInsetsAnimation exists only from API level 30, so callers must check the platform
        // version before calling this.
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }
}
