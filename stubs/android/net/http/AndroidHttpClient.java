/*
 * Stand-in for Android's AndroidHttpClient, which Android no longer holds: Apache httpclient's
 * DefaultHttpClient sending the given user agent, and its DateUtils for HTTP dates.
 */
package android.net.http;

import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {
    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    public static long parseDate(String dateString) {
        return DateUtils.parseDate(dateString).getTime();
    }
}
