/*
 * Runs a set of AnimationItem objects as one group, pushing a shared duration, interpolator and
 * callback onto each item when start() is called. The setters and add() only take effect while the
 * group is not running, so configure it before start(). One anonymous ViewCallbackAdapter, built
 * in the constructor, is shared by every item. It reports the group start once, and reports the
 * group end after as many end callbacks as there are items, then clears the running flag so the
 * group can be started again.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class AnimationGroup {

    /**
     * Raw list; start() and cancel() cast each element back to AnimationItem.
     */
    public final ArrayList animators;

    public Interpolator interpolator;

    public SequenceCallback listener;

    public final ViewCallbackAdapter listenerAdapter;

    /**
     * A negative value means each item keeps its own duration; the constructor sets -1 and start()
     * only applies values of zero or more.
     */
    public long duration;

    /**
     * Guards the setters, add(), start() and cancel(). start() sets it; cancel(), reset() or the
     * adapter after the last item ends clear it.
     */
    public boolean running;

    public void cancel() {
        if (!this.running) {
            return;
        }
        ArrayList items = this.animators;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ((AnimationItem) items.get(i)).cancel();
        }
        this.running = false;
    }

    public void reset() {
        this.running = false;
    }

    public AnimationGroup add(AnimationItem animationItem) {
        if (!this.running) {
            this.animators.add(animationItem);
        }
        return this;
    }

    /**
     * Unlike add(), this appends without checking running. The second item is delayed by the
     * first's duration as read now: a 200 ms first item makes the second start 200 ms later. A
     * group setDuration() later changes durations at start(), but not this delay.
     */
    public AnimationGroup playInOrder(AnimationItem animationItem, AnimationItem animationItem2) {
        this.animators.add(animationItem);
        animationItem2.setStartDelay(animationItem.getDuration());
        this.animators.add(animationItem2);
        return this;

    }

    public AnimationGroup setDuration(long duration) {
        if (!this.running) {
            this.duration = duration;
        }
        return this;
    }

    public AnimationGroup setInterpolator(Interpolator interpolator) {
        if (!this.running) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public AnimationGroup setListener(SequenceCallback sequenceCallback) {
        if (!this.running) {
            this.listener = sequenceCallback;
        }
        return this;
    }

    public void start() {
        if (this.running) {
            return;
        }
        ArrayList items = this.animators;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            AnimationItem animationItem = (AnimationItem) items.get(i);
            if (this.duration >= 0) {
                animationItem.setDuration(this.duration);
            }
            if (this.interpolator != null) {
                animationItem.setInterpolator(this.interpolator);
            }
            // The adapter is attached only when a listener exists, so a group without one stays
            // running until cancel() or reset().
            if (this.listener != null) {
                animationItem.setListener(this.listenerAdapter);
            }
            animationItem.start();
        }
        this.running = true;
    }

    public AnimationGroup() {
        this.animators = new ArrayList();
        this.duration = -1;
        this.listenerAdapter = new ViewCallbackAdapter() {
            boolean started = false;
            // Counts item end callbacks since the last reset; with three items, onSequenceEnd
            // fires on the third end.
            int endCount = 0;

            public final void resetState() {
                this.endCount = 0;
                this.started = false;
                AnimationGroup.this.reset();
            }

            @Override
            public void onAnimationStart(View view) {
                if (!this.started) {
                    this.started = true;
                    if (AnimationGroup.this.listener != null) {
                        AnimationGroup.this.listener.onSequenceStart(null);
                    }
                }
            }
            @Override
            public void onAnimationEnd(View view) {
                int i = this.endCount + 1;
                this.endCount = i;
                if (i == AnimationGroup.this.animators.size()) {
                    if (AnimationGroup.this.listener != null) {
                        AnimationGroup.this.listener.onSequenceEnd(null);
                    }
                    resetState();
                }
            }
        };
        this.running = false;
    }
}
