/*
 * Holds one app update record (version code and name, size, auto-download and force flags, URL,
 * description) and carries it across Android Parcel boundaries; Lombok's @Data supplies the
 * accessors, and CREATOR rebuilds instances through the Parcel constructor.
 */
package com.quavito.app.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import annotation.FieldKey;

import lombok.Data;

@Data
public class UpdateInfo implements Parcelable {

    //版本号
    @FieldKey("VC")
    private int versionCode;
    //版本名
    @FieldKey("VN")
    private String versionName;
    //文件大小
    @FieldKey("SIZE")
    private long size;
    //是否自动下载
    @FieldKey("AUTO")
    private boolean auto;
    //是否强制更新
    @FieldKey("FORCE")
    private boolean force;
    //更新地址
    @FieldKey("URL")
    private String url;
    //描述
    @FieldKey("DESC")
    private String desc;

    /**
     * Android uses this factory to unparcel single instances and to allocate typed arrays of the
     * requested length.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel parcel) {
            return new UpdateInfo(parcel);
        }

        @Override
        public UpdateInfo[] newArray(int i) {
            return new UpdateInfo[i];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering or adding a field
     * on only one side shifts every later read.
     */
    public UpdateInfo(Parcel parcel) {
        versionCode = parcel.readInt();
        versionName = parcel.readString();
        size = parcel.readLong();
        // Any nonzero byte reads as true, matching the 1 or 0 written for each flag.
        auto = parcel.readByte() != 0;
        force = parcel.readByte() != 0;
        url = parcel.readString();
        desc = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeLong(size);
        dest.writeByte(auto ? (byte)1 : (byte)0);
        dest.writeByte(force ? (byte)1 : (byte)0);
        dest.writeString(url);
        dest.writeString(desc);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }
}
