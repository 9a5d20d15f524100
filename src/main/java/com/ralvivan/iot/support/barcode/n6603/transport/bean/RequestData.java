package com.ralvivan.iot.support.barcode.n6603.transport.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One request from a client to the n6603 server: a command number and its arguments.
 */
public class RequestData implements Parcelable {
    private final int cmd;
    private final Bundle params;

    public RequestData(int cmd, Bundle params) {
        this.cmd = cmd;
        this.params = params;
    }

    public int getCmd() {
        return cmd;
    }

    public Bundle getParams() {
        return params;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cmd);
        dest.writeBundle(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RequestData> CREATOR = new Creator<RequestData>() {
        @Override
        public RequestData createFromParcel(Parcel in) {
            return new RequestData(in.readInt(), in.readBundle(RequestData.class.getClassLoader()));
        }

        @Override
        public RequestData[] newArray(int size) {
            return new RequestData[size];
        }
    };
}
