/*
 * Holds a URL, an HTTP method and timeouts, and turns them into an HttpURLConnection that is
 * configured but not yet connected. setMethod must be called before prepareConnection.
 */
package com.jb.smartkit.smartdatabase.database;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SmartApiConfig {

    private String url;
    private Method method;
    /**
     * Both timeouts default to 0, which HttpURLConnection treats as waiting without limit.
     */
    private int readTimeout;
    private int connectTimeout;

    public SmartApiConfig(String url){
        this.url = url;
    }

    public void setMethod(Method method){
        this.method = method;
    }

    public void setReadTimeout(int timeout){
        this.readTimeout = timeout;
    }

    public void setConnectTimeout(int timeout){
        this.connectTimeout = timeout;
    }

    /**
     * A null method makes this throw NullPointerException when method.input is read.
     */
    public HttpURLConnection prepareConnection() throws IOException {
        HttpURLConnection urlConnection =
                (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setDoInput(method.input);
        urlConnection.setDoOutput(method.output);
        // The enum constant's name is sent as the HTTP verb.
        urlConnection.setRequestMethod(method.name());
        if(urlConnection instanceof HttpsURLConnection){

            /*
            no HTTPS-specific setup is applied
             */
        }
        return urlConnection;
    }

    protected static enum Method{
        // (doInput, doOutput): both read the response, only POST writes a body
        POST(true,true),
        GET(true,false);

        /**
         * Passed to setDoInput and setDoOutput respectively.
         */
        private boolean input,output;

        Method(boolean input, boolean output) {
            this.input = input;
            this.output = output;
        }
    }
}
