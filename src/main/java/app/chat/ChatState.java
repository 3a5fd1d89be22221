/*
 * Carries a group's connection details between screens as a Parcelable. The Parcel constructor and
 * writeToParcel must keep exactly the same field order, since the fields are read back by position
 * and not by name; CREATOR is what the platform uses to rebuild the object.
 */
package app.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group as one device knows it: what the SSID code tells (HotspotCodec), what the start or join
 * task found, and the session it belongs to. Screens pass it on as the "grp" extra.
 */
public class ChatState implements Parcelable {
    public String ssid;
    public String bssid;
    public String password;
    /** Preset passphrase named by the SSID code. */
    public String label;
    /** The rest of the SSID that is not a code. */
    public String payload;
    /** Address of the group's host. */
    public String hostIp;
    /**
     * Written and read with the other fields but not set or read anywhere in this class.
     */
    public String extra;
    public int port;
    public int groupType;
    public int version;
    public int channel;
    public int band;
    public int frequency;
    public int auth;
    /**
     * Number of the session this group belongs to, carried along with the group's details.
     */
    public int sessionKey;
    public long id;
    /** The SSID carried a code this app reads. */
    public boolean valid;
    /** This device started the group. */
    public boolean owner;

    public ChatState() {
    }

    /**
     * Reads in the same order writeToParcel writes; adding a field means adding it at the same
     * position in both methods, or every later field is shifted.
     */
    protected ChatState(Parcel in) {
        ssid = in.readString();
        bssid = in.readString();
        password = in.readString();
        label = in.readString();
        payload = in.readString();
        hostIp = in.readString();
        extra = in.readString();
        port = in.readInt();
        groupType = in.readInt();
        version = in.readInt();
        channel = in.readInt();
        band = in.readInt();
        frequency = in.readInt();
        auth = in.readInt();
        sessionKey = in.readInt();
        id = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false, so any non-zero value reads back as
        // true.
        valid = in.readInt() != 0;
        owner = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(password);
        dest.writeString(label);
        dest.writeString(payload);
        dest.writeString(hostIp);
        dest.writeString(extra);
        dest.writeInt(port);
        dest.writeInt(groupType);
        dest.writeInt(version);
        dest.writeInt(channel);
        dest.writeInt(band);
        dest.writeInt(frequency);
        dest.writeInt(auth);
        dest.writeInt(sessionKey);
        dest.writeLong(id);
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(owner ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public static final Creator<ChatState> CREATOR = new Creator<ChatState>() {
        @Override
        public ChatState createFromParcel(Parcel in) {
            return new ChatState(in);
        }

        @Override
        public ChatState[] newArray(int size) {
            return new ChatState[size];
        }
    };
}
