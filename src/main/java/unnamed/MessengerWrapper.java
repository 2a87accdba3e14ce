/*
 * Wraps a Messenger built from an IBinder so it can cross a Parcel and be compared by its
 * underlying binder. Messages go out through sendMessage, and writeToParcel writes only the
 * binder, as a strong binder. equals and hashCode both go through getBinder, so wrappers around
 * the same binder are equal and hash alike.
 */
package unnamed;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public final class MessengerWrapper implements Parcelable {

    public static final Parcelable.Creator<MessengerWrapper> CREATOR = new MessengerCreator();

    public Messenger messenger2;

    public MessengerWrapper(IBinder binder) {

        this.messenger2 = new Messenger(binder);
    }

    public final IBinder getBinder() {
        Messenger _messenger = this.messenger2;
        // getClass() serves as a null check: a null messenger2 throws NullPointerException before
        // the binder is read.
        _messenger.getClass();
        return _messenger.getBinder();
    }

    public final void sendMessage(Message message) throws RemoteException {
        Messenger _messenger = this.messenger2;
        _messenger.getClass();
        _messenger.send(message);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // An argument that is not a MessengerWrapper fails the cast and yields false through
            // the catch.
            return this.getBinder().equals(((MessengerWrapper) obj).getBinder());
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.getBinder().hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        Messenger _messenger = this.messenger2;
        _messenger.getClass();
        parcel.writeStrongBinder(_messenger.getBinder());
    }
}
