/*
 * Carries a reply or event code, a Bundle of results and an optional throwable through a Parcel in
 * that order, and CREATOR reads them back in the same order. The throwable travels through
 * writeSerializable, so it and its causes must be serializable to cross the socket;
 * ResponseChecker treats a non-null one as a failed reply.
 */
package com.ralvivan.iot.support.barcode.se4750.transport.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message from the server: the reply to a request (its code answers the request's code) or
 * an event (codes 100–109). A reply that failed carries the server's throwable.
 */
public class ResponseData implements Parcelable {
    private final int replyCmd;
    private final Bundle data;
    private final Throwable throwable;

    public ResponseData(int replyCmd, Bundle data, Throwable throwable) {
        this.replyCmd = replyCmd;
        this.data = data;
        this.throwable = throwable;
    }

    public int getReplyCmd() {
        return replyCmd;
    }

    public Bundle getData() {
        return data;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(replyCmd);
        dest.writeBundle(data);
        // A null throwable is written as null and reads back as null, which marks success.
        dest.writeSerializable(throwable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResponseData> CREATOR = new Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(Parcel in) {
            // readSerializable returns a Serializable, so the cast restores the Throwable type.
            return new ResponseData(in.readInt(), in.readBundle(ResponseData.class.getClassLoader()),
                    (Throwable) in.readSerializable());
        }

        @Override
        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };
}
