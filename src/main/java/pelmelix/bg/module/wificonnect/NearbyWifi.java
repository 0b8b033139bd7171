package pelmelix.bg.module.wificonnect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One Wi-Fi around. encryptType is 0 for open and -1 unknown, cloudScore is -1 without a cloud
 * password, state is 1 bad, 2 connected or 3 saved, and configured means saved on the device. Two
 * entries are equal when ssid and bssid are.
 */
public class NearbyWifi implements Parcelable {
    public String ssid;
    public String bssid;
    public int encryptType = -1;
    public int rssi;
    public int cloudScore = -1;
    public boolean connected;
    public int state;
    public boolean configured;

    public NearbyWifi() {
    }

    protected NearbyWifi(Parcel in) {
        ssid = in.readString();
        bssid = in.readString();
        encryptType = in.readInt();
        rssi = in.readInt();
        cloudScore = in.readInt();
        connected = in.readInt() != 0;
        state = in.readInt();
        configured = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeInt(encryptType);
        dest.writeInt(rssi);
        dest.writeInt(cloudScore);
        dest.writeInt(connected ? 1 : 0);
        dest.writeInt(state);
        dest.writeInt(configured ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NearbyWifi)) {
            return false;
        }
        NearbyWifi other = (NearbyWifi) o;
        return Objects.equals(ssid, other.ssid) && Objects.equals(bssid, other.bssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, bssid);
    }

    public static final Creator<NearbyWifi> CREATOR = new Creator<NearbyWifi>() {
        @Override
        public NearbyWifi createFromParcel(Parcel in) {
            return new NearbyWifi(in);
        }

        @Override
        public NearbyWifi[] newArray(int size) {
            return new NearbyWifi[size];
        }
    };
}
