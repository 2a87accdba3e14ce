/*
 * Rebuilds a ServiceInfo from a Parcel laid out as a header-delimited object. Fields with ids 1 to
 * 4 are read as the name, an IBinder and two booleans, and any other field is skipped, until the
 * end offset from validateObjectHeader is reached.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ServiceInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        boolean firstFlag = false;
        String name = null;
        IBinder binder = null;
        boolean secondFlag = false;

        // Fields may arrive in any order, and a repeated id overwrites the earlier value. Fields
        // that are absent keep their defaults of null or false.
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    name = ParcelReader.createString(parcel, header);
                    break;
                case 2:
                    binder = ParcelReader.readIBinder(parcel, header);
                    break;
                case 3:
                    firstFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    secondFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that reading stopped exactly at the object's end offset before the ServiceInfo is
        // built.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ServiceInfo(name, binder, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ServiceInfo[size];
    }
}
