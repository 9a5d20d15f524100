package com.ralvivan.iot.support.barcode.n6603.transport.bean;

import android.os.Bundle;
import android.os.Parcel;

/**
 * One request from a client to the n6603 server: a command number and its arguments, carried
 * as on the se4750 link.
 */
public class RequestData extends com.ralvivan.iot.support.barcode.se4750.transport.bean.RequestData {

    public RequestData(int cmd, Bundle params) {
        super(cmd, params);
    }

    /**
     * Hides the parent's CREATOR, so a parcel written from this class is read back as this class,
     * cmd then params.
     */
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
