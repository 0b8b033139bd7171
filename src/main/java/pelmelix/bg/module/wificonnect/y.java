package pelmelix.bg.module.wificonnect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One Wi-Fi around: a ssid, b bssid, c encryptType (0 open, -1 unknown), d rssi, e cloud score
 * (-1: no cloud password), f connected, g state (1 bad, 2 connected, 3 saved), h saved on the
 * device. Two entries are equal when ssid and bssid are.
 */
public class y implements Parcelable {
    public String a;
    public String b;
    public int c = -1;
    public int d;
    public int e = -1;
    public boolean f;
    public int g;
    public boolean h;

    public y() {
    }

    protected y(Parcel in) {
        a = in.readString();
        b = in.readString();
        c = in.readInt();
        d = in.readInt();
        e = in.readInt();
        f = in.readInt() != 0;
        g = in.readInt();
        h = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
        dest.writeString(b);
        dest.writeInt(c);
        dest.writeInt(d);
        dest.writeInt(e);
        dest.writeInt(f ? 1 : 0);
        dest.writeInt(g);
        dest.writeInt(h ? 1 : 0);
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
        if (!(o instanceof y)) {
            return false;
        }
        y other = (y) o;
        return Objects.equals(a, other.a) && Objects.equals(b, other.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    public static final Creator<y> CREATOR = new Creator<y>() {
        @Override
        public y createFromParcel(Parcel in) {
            return new y(in);
        }

        @Override
        public y[] newArray(int size) {
            return new y[size];
        }
    };
}
