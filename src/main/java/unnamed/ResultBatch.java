/*
 * Parcelable batch holding a code and a list of items. The list can start null and is created on
 * the first addItem.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ResultBatch extends ParcelableBase {
	public final int code;
	/**
	 * Stays null when built with a null list and nothing has been added, and getItems returns it
	 * as is.
	 */
	public List items;
	public final List getItems(){return this.items;}
	
	public final void addItem(BatchItem item) {
		if (this.items == null) {
			this.items = new ArrayList();
		}
		this.items.add(item);
	
	}
	public final int getCode() {
		return this.code;
	}

	public ResultBatch(int code, List items) {
		this.code = code;
		this.items = items;
	}

	public static final Parcelable.Creator<ResultBatch> CREATOR = new ResultBatchCreator();

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		int header = ParcelWriter.begin(parcel);
		// The code is written as field 1 and the items as a typed list in field 2.
		ParcelWriter.writeInt(parcel, 1, this.code);
		ParcelWriter.writeTypedList(parcel, 2, this.items, false);
		ParcelWriter.finish(parcel, header);
	}
}
