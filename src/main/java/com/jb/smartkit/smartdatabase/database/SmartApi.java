/*
 * Posts one or more models as JSON to the endpoint held in a SmartApiConfig, inside a SmartQuery
 * background job. The job's boolean result goes to the caller's callback.
 */
package com.jb.smartkit.smartdatabase.database;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONArray;

public class SmartApi {

    /**
     * Does nothing, and never invokes callback, when items is null or empty. The config's method
     * is changed to POST permanently, so later users of the same config also get POST. The job
     * returns true only for HTTP 200; any exception is printed and gives false, and the connection
     * is disconnected in every case.
     */
    protected static void sendToServer(final SmartApiConfig config, SmartQuery.CallbackResult callback, final SmartModel... items) {
        if (items != null && items.length > 0) {
            SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
                @Override
                public boolean backgroundJob() {
                    HttpURLConnection urlConnection = null;
                    try {
                        config.setMethod(SmartApiConfig.Method.POST);
                        urlConnection = config.prepareConnection();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                        // A single item is sent as a bare JSON object; several items are sent as a
                        // JSON array of objects.
                        if(items.length == 1)
                            writer.write(String.valueOf(items[0].toJSON()));
                        else{
                            JSONArray array = new JSONArray();
                            for(SmartModel item : items)
                                array.put(item.toJSON());
                            writer.write(String.valueOf(array));
                        }
                        writer.flush();
                        // Closing the writer completes the request body before the response code
                        // is read.
                        writer.close();
                        urlConnection.connect();
                        return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                    return false;
                }
            }, callback);
        }
    }
}
