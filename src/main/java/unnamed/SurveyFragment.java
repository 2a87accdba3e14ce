package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.renratix.mobilecounter.android.app.v3.BillNilmQuestionnaireStep1V3Activity;

/**
 * 問卷 (AMI tab 7, opened from the NILM banner): the household questionnaire for the current
 * customNo. It runs in the questionnaire screens the NILM and LLS tabs also open
 * (BillNilmQuestionnaireStep1V3Activity -> Step2 -> Step3, member/nilm/answer); this tab opens
 * them when it is created and again when another electricity number is picked.
 */
public class SurveyFragment extends Fragment {
    public static final String TAG = SurveyFragment.class.getSimpleName();
    public String customNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments customNo stays null, and the questionnaire is opened with a null
        // "customNo" extra.
        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }
        // 重建(例如旋轉)時不再重開問卷
        if (savedInstanceState == null) {
            openQuestionnaire();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty container: this tab shows nothing itself, since the questionnaire runs in its
        // own activity.
        return new FrameLayout(getActivity());
    }

    /**
     * Called by the AMI host when another electricity number is picked: opens the questionnaire
     * for that number.
     */
    public void updateCustomNo(String customNo) {
        // A null number keeps the previous one, but the questionnaire is still opened again.
        if (customNo != null) {
            this.customNo = customNo;
        }
        openQuestionnaire();
    }

    public void openQuestionnaire() {
        // Needs the fragment attached to an activity, which supplies the context here and receives
        // startActivity.
        Intent intent = new Intent(getActivity(), BillNilmQuestionnaireStep1V3Activity.class);
        intent.putExtra("customNo", customNo);
        startActivity(intent);
    }
}
