/*
 * Collects permission groups by type code and checks them against runtime grants. When any group
 * is missing, it hands the list to PermissionsActivity as a parcelable extra. A caller chains
 * addPermission and then calls requestPermissions. Each PermissionItem maps its type to Android
 * permission names lazily and caches them. An item counts as granted if its granted flag is set or
 * every mapped permission is granted.
 */
package app.mime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavito.app.QSApplication;
import com.quavito.app.activity.PermissionsActivity;

import java.util.ArrayList;

public class PermissionRequest {

    public ArrayList<PermissionItem> permissionItems = new ArrayList<>();


    /**
     * The argument order differs from the PermissionItem constructor: titleKey becomes the item
     * text. Returns this for chaining, and adding the same type twice keeps two items.
     */
    public PermissionRequest addPermission(int type, boolean required, String titleKey) {
        this.permissionItems.add(new PermissionItem(type, titleKey, required));
        return this;
    }

    /**
     * Stops at the first item not granted; an empty list gives true.
     */
    public final boolean hasAllPermissions(Activity activity) {
        for (PermissionItem next : this.permissionItems) {
            if (!next.isGranted(activity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true without starting anything when all are granted. Otherwise it launches
     * PermissionsActivity with requestCode and returns false, so the result comes back through
     * onActivityResult.
     */
    public boolean requestPermissions(Activity activity, int requestCode) {
        if (hasAllPermissions(activity)) {
            return true;
        }
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putParcelableArrayListExtra("items", this.permissionItems);
        activity.startActivityForResult(intent, requestCode);
        return false;
    }

    /**
     * Checks only whether an item of that type was added, not whether it is granted.
     */
    public boolean hasPermission(int type) {
        for (PermissionItem next : this.permissionItems) {
            if (next.type == type) {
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

            public PermissionItem[] newArray(int size) {
                return new PermissionItem[size];
            }
        };
        /**
         * Not written to the parcel, so the copy that PermissionsActivity receives starts with it
         * false.
         */
        public boolean granted;
        /**
         * Cache filled by getPermissions. It is not parcelled either, so it is rebuilt from type
         * after unparcelling.
         */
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

        public boolean isGranted(Activity activity) {
            if (this.granted) {
                return true;
            }
            // For a type with no mapping the array is empty, so the loop is skipped and the item
            // counts as granted.
            for (String permission : getPermissions()) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        public String[] getPermissions() {
            if (this.permissions != null) {
                return this.permissions;
            }
            // Type 1 maps to fine location, 2 to call log read and write, 5 to 9 as in the switch,
            // and any other type to an empty array.
            int type = this.type;
            if (type != 1) {
                if (type != 2) {
                    switch (type) {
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

        public void writeToParcel(Parcel parcel, int flags) {
            // Writes type, text and required in this order; the Parcel constructor must read them
            // in the same order.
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

    public static void sendLocalBroadcast(String action) {
        // Sends an intent carrying only the action to receivers registered with
        // LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(QSApplication.instance).sendBroadcast(new Intent(action));
    }


}
