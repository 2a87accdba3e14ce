/*
 * Parcelable result holding a list of entries and an optional error message. getStatus judges
 * success from the message alone, and writeToParcel writes both fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class BatchStatusResult extends ParcelableBase implements StatusResult {
    public final List entries;
    public final String errorMessage;

    @Override
    public final Status getStatus() {
        // A non-null errorMessage selects Status.r, and only a null one selects Status.v.
        return this.errorMessage != null ? Status.r : Status.v;
    }

    public BatchStatusResult(List entries, String errorMessage) {
        this.entries = entries;
        this.errorMessage = errorMessage;
    }

    public static final Parcelable.Creator<BatchStatusResult> CREATOR = new BatchStatusResultCreator();

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        List entries = this.entries;
        // Entries go in as field 1 and the message as field 2, between begin and the finish call
        // that takes the header begin returned.
        int header = ParcelWriter.begin(parcel);
        ParcelWriter.writeList(parcel, 1, entries, false);
        ParcelWriter.writeString(parcel, 2, this.errorMessage, false);
        ParcelWriter.finish(parcel,header);
    }
}
