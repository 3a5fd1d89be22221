package app.mime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavito.app.QSApplication;
import com.quavito.app.activity.PermissionsActivity;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

/**
 * Collects permission groups by type and hands the request to PermissionsActivity when any group
 * is not yet granted.
 */
public class PermissionRequest {

    public ArrayList<PermissionItem> permissionItems = new ArrayList<>();


    /**
     * Returns this for chaining, and duplicate types are kept. Mind the argument order: titleKey
     * becomes text, and required is passed last.
     */
    public PermissionRequest addPermission(int type, boolean required, String titleKey) {
        this.permissionItems.add(new PermissionItem(type, titleKey, required));
        return this;
    }

    /**
     * True for an empty list. An item's cached granted flag wins over a fresh check.
     */
    public final boolean hasAllPermissions(Activity activity) {
        for (PermissionItem next : this.permissionItems) {
            if (!next.checkGranted(activity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true without starting anything when all are granted. Otherwise it launches
     * PermissionsActivity with request code i and returns false, so the result comes back through
     * onActivityResult.
     */
    public boolean requestPermissions(Activity activity, int i) {
        if (hasAllPermissions(activity)) {
            return true;
        }
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putParcelableArrayListExtra("items", this.permissionItems);
        activity.startActivityForResult(intent, i);
        return false;
    }

    /**
     * Checks only that the type was added, not that it is granted.
     */
    public boolean hasPermission(int i) {
        for (PermissionItem next : this.permissionItems) {
            if (next.type == i) {
                return true;
            }
        }
        return false;
    }

    public static class PermissionItem implements Parcelable {

        public static final Creator<PermissionItem> CREATOR = new Creator<PermissionItem>() {
            public PermissionItem createFromParcel(Parcel parcel) {
                return new PermissionItem(parcel);
            }

            public PermissionItem[] newArray(int i) {
                return new PermissionItem[i];
            }
        };
        /**
         * granted is not written to the parcel, so it is false on a copy read back.
         */
        public boolean granted;
        public String[] permissions;
        public boolean required;
        public String text;
        public int type;

        public int describeContents() {
            return 0;
        }

        public PermissionItem(int type, String text, boolean required) {
            this.type = type;
            this.text = text;
            this.required = required;
        }

        /**
         * A type with no mapped permissions counts as granted; any nonzero result for one
         * permission fails the whole item.
         */
        public boolean checkGranted(Activity activity) {
            if (this.granted) {
                return true;
            }
            for (String permission : getPermissions()) {
                if (z.a_2.a(activity, permission) != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Built once per item and cached. Types 1 and 2 map outside the switch; 3, 4 and unknown
         * types get an empty array.
         */
        public String[] getPermissions() {
            String[] cached = this.permissions;
            if (cached != null) {
                return cached;
            }
            int i = this.type;
            if (i != 1) {
                if (i != 2) {
                    switch (i) {
                        case 5:
                            this.permissions = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
                            break;
                        case 6:
                            this.permissions = new String[]{"android.permission.CAMERA"};
                            break;
                        case 7:
                            this.permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
                            break;
                        case 8:
                            this.permissions = new String[]{"android.permission.READ_PHONE_STATE"};
                            break;
                        case 9:
                            this.permissions = new String[]{"android.permission.RECORD_AUDIO"};
                            break;
                        default:
                            this.permissions = new String[0];
                            break;
                    }
                } else {
                    this.permissions = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};
                }
            } else {
                this.permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
            }
            return this.permissions;
        }

        /**
         * Writes type, text and required in this order, and the Parcel constructor must read them
         * in the same order.
         */
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.type);
            parcel.writeString(this.text);
            parcel.writeInt(this.required ? 1 : 0);
        }

        public PermissionItem(Parcel parcel) {
            this.type = parcel.readInt();
            this.text = parcel.readString();
            this.required = parcel.readInt() != 0;
        }
    }

    public static void sendLocalBroadcast(String str) {
        Intent intent = new Intent(str);
        w0.a_2 localBroadcastManager = w0.a_2.a(QSApplication.instance);
        synchronized (localBroadcastManager.b) {
            int i;
            String action = intent.getAction();
            String resolveTypeIfNeeded = intent.resolveTypeIfNeeded(localBroadcastManager.a.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            if ((intent.getFlags() & 8) != 0) {
                i = 1;
            } else {
                i = 0;
            }
            if (i != 0) {
                intent.toString();
            }
            ArrayList receivers = localBroadcastManager.c.get(intent.getAction());
            if (receivers != null) {
                if (i != 0) {
                    receivers.toString();
                }
                ArrayList matched = null;
                for (
                        int i2 = 0; i2 < receivers.size(); i2++) {
                    w0.a_2.c_2 receiver = (w0.a_2.c_2) receivers.get(i2);
                    if (i != 0) {
                        Objects.toString(receiver.a);
                    }
                    // c marks a receiver already taken in this pass, so one listed twice for the
                    // action is queued once.
                    if (!receiver.c) {
                        int match = receiver.a.match(action, resolveTypeIfNeeded, scheme, data, categories, "LocalBroadcastManager");
                        if (match >= 0) {
                            if (i != 0) {
                                Integer.toHexString(match);
                            }
                            ArrayList list;
                            if (matched == null) {
                                list = new ArrayList();
                            } else {
                                list = matched;
                            }
                            list.add(receiver);
                            receiver.c = true;
                            matched = list;
                        }
                    }
                }
                if (matched != null) {
                    // The flags are cleared before queueing, so the next broadcast can match these
                    // receivers again.
                    for (int i3 = 0; i3 < matched.size(); i3++) {
                        ((w0.a_2.c_2) matched.get(i3)).c = false;
                    }
                    localBroadcastManager.d.add(new w0.a_2.b_2(intent, matched));
                    // At most one pending message 1 is posted, however many batches are queued
                    // before it runs.
                    if (!localBroadcastManager.e.hasMessages(1)) {
                        localBroadcastManager.e.sendEmptyMessage(1);
                    }
                }
            }
        }
    }


}
