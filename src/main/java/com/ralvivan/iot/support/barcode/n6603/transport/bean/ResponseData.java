package com.ralvivan.iot.support.barcode.n6603.transport.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The n6603 server's answer to one request: the answering command number, the results, and a
 * result code with its message: -1 and no message for success, the ResultID ordinal for a
 * decoder error, -100 for any other error.
 */
public class ResponseData implements Parcelable {
    private final int cmd;
    private final Bundle data;
    private final int resultCode;
    private final String resultMessage;

    public ResponseData(int cmd, Bundle data, int resultCode, String resultMessage) {
        this.cmd = cmd;
        this.data = data;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    public int getCmd() {
        return cmd;
    }

    public Bundle getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in this order, which CREATOR reads back; change both together.
        dest.writeInt(cmd);
        // data may be null; writeBundle and readBundle carry null through.
        dest.writeBundle(data);
        dest.writeInt(resultCode);
        dest.writeString(resultMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResponseData> CREATOR = new Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: cmd,
            // data, resultCode, resultMessage.
            return new ResponseData(in.readInt(), in.readBundle(ResponseData.class.getClassLoader()),
                    in.readInt(), in.readString());
        }

        @Override
        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };
}
