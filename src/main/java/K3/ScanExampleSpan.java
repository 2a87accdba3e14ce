/*
 * Clickable span that picks an example drawable from the scan-type index and opens it in the
 * scanner's image dialog, drawn as a green link.
 */
package K3;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.v4.ScanV4Activity;

/**
 * The "掃描範例" link of the v4 scanner: shows the example picture of the scan type
 * (0 invoice, 1 invoice query, 2 case receipt, 3 point binding, 4 payment).
 */
public class ScanExampleSpan extends ClickableSpan {
    private final ScanV4Activity activity;
    private final int which;

    public ScanExampleSpan(ScanV4Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View widget) {
        // Types 0 and 1 share the barcode picture; 4 and any unlisted value fall to the default QR
        // picture.
        switch (which) {
            case 0:
            case 1:
                activity.showImageDialog(R.drawable.barcode_pic);
                break;
            case 2:
                activity.showImageDialog(R.drawable.qrcode_pic_case);
                break;
            case 3:
                activity.showImageDialog(R.drawable.qrcode_pic_tppip);
                break;
            default:
                activity.showImageDialog(R.drawable.qrcode_pic);
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the link colour and underline; only the colour is then replaced, so the
        // underline stays.
        super.updateDrawState(ds);
        ds.setColor(activity.getResources().getColor(R.color.default_green));
    }
}
