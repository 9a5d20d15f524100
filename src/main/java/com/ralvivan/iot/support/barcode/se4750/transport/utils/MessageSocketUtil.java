package com.ralvivan.iot.support.barcode.se4750.transport.utils;

import android.net.LocalSocket;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Messages over a local socket: each one is a 4-byte length and then the message as a marshalled
 * Parcel. The streams are taken at each call, so the helper may be made before the socket
 * connects. Whole messages are written at once, so several threads may send.
 */
public class MessageSocketUtil {
    private final LocalSocket socket;

    public MessageSocketUtil(LocalSocket socket) {
        this.socket = socket;
    }

    /** Server side: reads the next message, or null once the peer has closed. */
    public <T extends Parcelable> T receive(Class<T> type) throws IOException {
        return read(type);
    }

    /** Server side: sends a reply or an event. */
    public void send(Parcelable message) throws IOException {
        write(message);
    }

    /** Client side: sends a request. */
    public synchronized void write(Parcelable message) throws IOException {
        Parcel parcel = Parcel.obtain();
        byte[] bytes;
        try {
            // Writes the class name too, so read finds the CREATOR of the actual type.
            parcel.writeParcelable(message, 0);
            bytes = parcel.marshall();
        } finally {
            // marshall has copied the bytes out before the parcel goes back to the pool.
            parcel.recycle();
        }
        OutputStream out = socket.getOutputStream();
        // Length and body go out in one write under the lock, so two senders never interleave. A
        // 10-byte body goes out as 00 00 00 0A, then the 10 bytes.
        out.write(ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array());
        out.flush();
    }

    /** Client side: reads the next message, or null once the peer has closed. */
    public <T extends Parcelable> T read(Class<T> type) throws IOException {
        // readInt is big-endian, the same order ByteBuffer uses in write.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] bytes;
        try {
            bytes = new byte[in.readInt()];
        } catch (EOFException e) {
            return null;
        }
        in.readFully(bytes);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end.
            parcel.setDataPosition(0);
            // A message of another type throws ClassCastException.
            return type.cast(parcel.readParcelable(type.getClassLoader()));
        } finally {
            parcel.recycle();
        }
    }
}
