/*
 * Rebuilds GoogleMapOptions from a parcel written as a sequence of headed fields. The loop copies
 * each field, by its id, into a local variable. When the loop ends, all locals are passed to the
 * GoogleMapOptions constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class MapOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new GoogleMapOptions[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned int is used as the end position of this object's data and bounds the loop
        // below.
        int beginHeader = ParcelUtil.beginHeader(parcel);
        // Byte fields start at -1 and objects at null, so a field absent from the parcel reaches
        // the constructor with that value; the int starts at 0.
        byte z = -1;
        byte z2 = -1;
        int i = 0;
        byte b = -1;
        byte b2 = -1;
        byte b3 = -1;
        byte b4 = -1;
        byte b5 = -1;
        byte b6 = -1;
        byte b7 = -1;
        CameraPosition cameraPosition = null;
        byte b8 = -1;
        byte b9 = -1;
        Float f = null;
        Float f2 = null;
        LatLngBounds latLngBounds = null;
        byte b10 = -1;
        while (parcel.dataPosition() < beginHeader) {
            int readHeader = ParcelUtil.readHeader(parcel);
            // The header carries the field id. Ids 2 to 19 map to locals, except 13.
            switch (ParcelUtil.getFieldId(readHeader)) {
                case 2:
                    z = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 3:
                    z2 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 4:
                    i = ParcelUtil.readInt(parcel, readHeader);
                    break;
                case 5:
                    cameraPosition = (CameraPosition) ParcelUtil.readParcelable(parcel, readHeader, CameraPosition.CREATOR);
                    break;
                case 6:
                    b = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 7:
                    b2 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 8:
                    b3 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 9:
                    b4 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 10:
                    b5 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 11:
                    b6 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 12:
                    b7 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 14:
                    b8 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 15:
                    b9 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                case 16:
                    f = ParcelUtil.readFloat(parcel, readHeader);
                    break;
                case 17:
                    f2 = ParcelUtil.readFloat(parcel, readHeader);
                    break;
                case 18:
                    latLngBounds = (LatLngBounds) ParcelUtil.readParcelable(parcel, readHeader, LatLngBounds.CREATOR);
                    break;
                case 19:
                    b10 = ParcelUtil.readByte(parcel, readHeader);
                    break;
                default:
                    // Unknown ids, including 13, are skipped using their header, so extra fields
                    // do not stop the rest from being read.
                    ParcelUtil.skipField(parcel, readHeader);
                    break;
            }
        }
        ParcelUtil.finishHeader(parcel, beginHeader);
        // Arguments follow field-id order from 2 to 19, leaving out 13; reordering them would hand
        // values to the wrong options.
        return new GoogleMapOptions(z, z2, i, cameraPosition, b, b2, b3, b4, b5, b6, b7, b8, b9, f, f2, latLngBounds, b10);
    }
}
