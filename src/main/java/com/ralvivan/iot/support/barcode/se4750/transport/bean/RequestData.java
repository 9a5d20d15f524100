/*
 * Carries a command code and a Bundle of arguments through a Parcel: writeToParcel writes the code
 * and then the Bundle, and CREATOR reads them back in that order. The n6603 RequestData extends it
 * with its own CREATOR that builds its own type.
 */
package com.ralvivan.iot.support.barcode.se4750.transport.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One request from the client to the server: a command code and its arguments.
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
            // Reads must follow the write order, int first and then Bundle; the class loader lets
            // Bundle values of app classes be restored.
            return new RequestData(in.readInt(), in.readBundle(RequestData.class.getClassLoader()));
        }

        @Override
        public RequestData[] newArray(int size) {
            return new RequestData[size];
        }
    };
}
