package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renratix.mobilecounter.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Gifts to register for with points (homeAnnouncement/proRegist/list): the rows of
 * LotteryListAdapter, with the number of gifts and the registration period.
 */
public class RewardPointAdapter extends LotteryListAdapter {

    public RewardPointAdapter(Context c, ArrayList items) {
        super(c, items, null);
    }

    @Override
    protected void showCountAndPeriod(View view, Map map) {
        ((TextView) view.findViewById(R.id.title2_textView)).setText("份數:" + map.get("count"));
        ((TextView) view.findViewById(R.id.title3_textView)).setText("登記期間 " + map.get("startDate") + "~" + map.get("endDate"));
    }
}
