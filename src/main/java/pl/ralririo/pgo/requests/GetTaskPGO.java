/*
 * Requests one task's PGO data for a user, tagged with the time of the last synchronization.
 * getSoapBody adds uid and task_id when they are set and always adds sync_date. sync_date is
 * formatted from last_sync epoch milliseconds with the shared static formatter, and the static
 * block pins that formatter to Polish time, so the text does not depend on the device's time zone.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class GetTaskPGO implements Request, Serializable {

    /**
     * DATE_FORMAT writes Polish wall-clock time with no offset, while the DATE_FORMAT_READ pattern
     * ends in a Z offset.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("pl", "PL"));
    public static SimpleDateFormat DATE_FORMAT_READ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("pl", "PL"));

    static {
        DATE_FORMAT_READ.setTimeZone(TimeZone.getTimeZone("Poland"));
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Poland"));
    }

    public String uid;
    public Long task_id;

    /**
     * Last synchronization date.
     */
    private long last_sync;

    public GetTaskPGO(final String uid, final Long task_id, long last_sync) {
        this.uid = uid;
        this.task_id = task_id;
        this.last_sync = last_sync;
    }

    public GetTaskPGO() {}

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "GetTaskPGO");

        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }
        if (task_id != null && task_id > 0) {
            CustomSoapObject taskIdSoapObject = new CustomSoapObject("task_id");
            taskIdSoapObject.setPropertyValue(this.task_id.toString());
            body.addSoapObject(taskIdSoapObject);
        }

        // sync_date has no guard, so a last_sync of 0 still sends the epoch, which reads
        // 1970-01-01T01:00:00 in Polish time.
        String sync_date = DATE_FORMAT.format(new Date(last_sync));
        CustomSoapObject syncDateObject = new CustomSoapObject("sync_date");
        syncDateObject.setPropertyValue(sync_date);
        body.addSoapObject(syncDateObject);

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetTaskPGORequest";
    }

    @Override
    public String getSoapEnvelope() {
        return null;
    }

    @Override
    public String getSoapAction() {
        return null;
    }

    @Override
    public String toString() {
        // Gson skips static fields, so the JSON holds uid, task_id and the private last_sync but
        // not the two formatters.
        return new Gson().toJson(this);
    }
}
