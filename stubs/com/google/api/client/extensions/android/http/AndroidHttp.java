// Stand-in for google-http-client-android's AndroidHttp: the transport is google-http-client's own
// java.net-based NetHttpTransport. The setting wecker.tasksUrl (default: Google's address) points
// the Google API calls at another server, such as the localhost stand-in server.StubServer.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.ConnectionFactory;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AndroidHttp {

    private static final String GOOGLE_APIS = "https://www.googleapis.com/";

    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport.Builder().setConnectionFactory(new ConnectionFactory() {
            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                String address = url.toString();
                if (address.startsWith(GOOGLE_APIS)) {
                    address = System.getProperty("wecker.tasksUrl", GOOGLE_APIS) + address.substring(GOOGLE_APIS.length());
                }
                return (HttpURLConnection) new URL(address).openConnection();
            }
        }).build();
    }
}
