// Stand-in for the app's wrapper over the Google Home APIs (the SDK is not served): access counts
// as granted and the account has no homes, so the smart-home screen shows an empty list.
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.home.HomeClient;
import com.google.home.HomeDevice;
import com.google.home.Structure;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class HomeApiHelper {

    public static final HomeApiHelper INSTANCE = new HomeApiHelper();

    private HomeApiHelper() {
    }

    public interface ResultCallback<T> {
        void onResult(T result);

        void onError(Throwable t);
    }

    public interface StateCallback {
        void onStateChanged(DeviceState state);

        void onError(Throwable t);
    }

    /**
     * A device state text such as "On", "Off" or "Offline".
     */
    public static class DeviceState {
        private final String state;

        public DeviceState(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    public HomeClient createClient(Activity activity) {
        return new HomeClient();
    }

    public void checkAuthorization(HomeClient client, ResultCallback<Boolean> callback) {
        callback.onResult(Boolean.TRUE);
    }

    public void requestAuthorization(HomeClient client, ResultCallback<Unit> callback) {
        callback.onResult(Unit.INSTANCE);
    }

    public static void getHomes(HomeClient client, ResultCallback<List<Structure>> callback) {
        callback.onResult(new ArrayList<Structure>());
    }

    public static void getDevices(Structure home, ResultCallback<List<HomeDevice>> callback) {
        callback.onResult(new ArrayList<HomeDevice>());
    }

    public static void loadDevices(Context context, Structure home, ResultCallback<List<HomeDevice>> callback) {
        callback.onResult(new ArrayList<HomeDevice>());
    }

    /**
     * The subscription handle; cancelling it stops the updates. No update ever arrives here.
     */
    public static Job subscribeDeviceState(Structure home, String deviceId, StateCallback callback) {
        return JobKt.Job(null);
    }
}
