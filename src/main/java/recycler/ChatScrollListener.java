package recycler;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.mobilecounter.android.app.v2.TextRobotActivity;

/**
 * Scroll listener of the chat list (mode 1): when a scroll to a row that was below the screen has
 * come to rest, the row is scrolled once more, now from inside the screen, so it ends at the top.
 */
public class ChatScrollListener extends RecyclerView.OnScrollListener {

    private final int mode;
    private final TextRobotActivity activity;

    public ChatScrollListener(int mode, TextRobotActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The flag is cleared before scrolling again. Otherwise the idle state that ends the
        // second scroll would start yet another scroll.
        if (activity.scrollPending && newState == RecyclerView.SCROLL_STATE_IDLE) {
            activity.scrollPending = false;
            activity.scrollToMessage(activity.currentPosition);
        }
    }
}
