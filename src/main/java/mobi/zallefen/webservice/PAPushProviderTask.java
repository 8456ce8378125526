package mobi.zallefen.webservice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PALogger;

/**
 * Posts a JSON body to a push provider's address, off the calling thread.
 */
public class PAPushProviderTask implements Runnable {

    private final String mUrl;
    private final String mBody;

    public PAPushProviderTask(String url, String body) {
        mUrl = url;
        mBody = body;
    }

    public static void executeTask(PAPushProviderTask task) {
        new Thread(task).start();
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(PAConfig.PA_SERVER_TIMEOUT);
            connection.setReadTimeout(PAConfig.PA_SERVER_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(mBody.getBytes("UTF-8"));
            out.close();
            PALogger.log("Push provider answered " + connection.getResponseCode() + " for " + mUrl);
        } catch (Exception e) {
            PALogger.logError("Could not reach push provider " + mUrl + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
