/*
 * Runs one HttpClient request on a background thread and reports the outcome to a listener. start
 * picks how to read the response from the listener's type. It then passes this object, as both the
 * task and the CompleteListener, to a shared BackgroundMultiThread or a new BackgroundThread. run
 * fills the code, result and error fields, and complete turns them into one success or failure
 * callback. Credentials, the parts callback and the thread must be set before start.
 */
package com.cybetec.network.client;

import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.utils.NetworkUtils;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.BackgroundMultiThread;
import com.cybetec.util.thread.BackgroundThread;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class for handling and executing HttpClient request in a separate thread
 */
public class HttpClientTask implements Runnable, CompleteListener {

	private HttpTaskListener mListener;
    private RequestAbstract mRequest;
    private HttpClient mClient;

    private BackgroundMultiThread mThread;
    /**
     * -1 means no response code was read; complete treats any code other than 200 as failure.
     */
    private int mHttpCode = -1;
    private String mHttpResult;
    private String mHttpError;
    private int mResponseType;
    private PreparePartsCallback mPartsCallback;
    
    /**
     * STATUS reads no response body; the other three read it as text, then complete parses it for
     * the JSON types.
     */
    private static final int STATUS = 0;
    private static final int STRING = 1;
    private static final int JSON = 2;
    private static final int JSON_ARRAY = 3;
    
    /**
     * @param request - request info for creating connection
     */
    public HttpClientTask(RequestAbstract request) {
    	mRequest = request;
    	mClient = new HttpClient();
    }

    public void useCredentials(String user, String password) {
        mClient.setCredentials(user, password);
    }
    
	public void setPartsCallback(PreparePartsCallback partsCallback) {
		mPartsCallback = partsCallback;
	}

	/**
	 * Use the same thread, when executing several http queries
	 */
	public void setThread(BackgroundMultiThread thread) {
		mThread = thread;
	}

	/**
	 * Starting with the default thread mode
	 */
    public void start(HttpTaskListener listener) {
    	start(listener, true);
    }
    
    /**
     * Starting with specified thread foreground/background
     */
    public void start(HttpTaskListener listener, boolean onForeground) {
    	mListener = listener;
    	// Reset on each start. A null listener or one matching none of the three content types
    	// keeps STATUS, and complete casts it to HttpStatusListener.
    	mResponseType = STATUS;
    	
    	if (listener != null) {
	    	// The checks run in order, so a listener that is both HttpContentListener and
	    	// HttpJsonListener gets STRING.
	    	if (listener instanceof HttpContentListener) {
	    		mResponseType = STRING;
	    	} else if (listener instanceof HttpJsonListener) {
	    		mResponseType = JSON;
	    	} else if (listener instanceof HttpJsonArrayListener) {
	    		mResponseType = JSON_ARRAY;
	    	}
    	}
    	
    	// With a shared thread, onForeground has no effect.
    	if (mThread != null) {
    		mThread.performTask(this, this);
    	} else {
    		BackgroundThread thread = new BackgroundThread(this, this);
    		thread.start(onForeground);
    	}
    }
    
    @Override
	public void complete() {
		if (mListener != null) {
			// Success needs exactly 200 and no error, so a 204 goes to onHttpTaskFailure with a
			// null message.
			if (mHttpCode == 200 && mHttpError == null) {
				if (mResponseType == STATUS) {
					((HttpStatusListener)mListener).onHttpTaskSuccess();
				} else if (mResponseType == JSON) {
					try {
					    // A body that is not valid JSON is reported as failure with code 200 and
					    // the parser's message.
					    JSONObject object = new JSONObject(mHttpResult);
						((HttpJsonListener)mListener).onHttpTaskSuccess(object);
					} catch (JSONException e) {
						mListener.onHttpTaskFailure(mHttpCode, e.getMessage());
					}
				} else if (mResponseType == JSON_ARRAY) {
                    try {
                        JSONArray array = new JSONArray(mHttpResult);
                        ((HttpJsonArrayListener)mListener).onHttpTaskSuccess(array);
                    } catch (JSONException e) {
                        mListener.onHttpTaskFailure(mHttpCode, e.getMessage());
                    }
                } else {
					((HttpContentListener)mListener).onHttpTaskSuccess(mHttpResult);
				}
			} else {
				mListener.onHttpTaskFailure(mHttpCode, mHttpError);
			}
		}
	}

	@Override
	public void run() {
        if (mPartsCallback != null) {
            // prepareParts runs on the worker thread just before execute, so parts are built away
            // from the calling thread.
            mClient.setParts(mPartsCallback.prepareParts());
        }
	    	
		try {
	        HttpURLConnection connection = mClient.execute(mRequest);
	        if (connection != null) {
	            // getResponseCode sends the request if needed and blocks until the status line
	            // arrives.
	            mHttpCode = connection.getResponseCode();
	            LogSystem.d(LogSystem.Tag.NETWORK, "Request result: " + mHttpCode);
				// Status-only listeners skip the body.
				if (mResponseType != STATUS) {
					try {
						if (mHttpCode == 200) {
							mHttpResult = NetworkUtils.getStringFromInputStream(connection.getInputStream());
							// A 200 body that is the literal text null, in any case, is stored as
							// the error, so complete reports failure with code 200 and message
							// "null".
							if ("null".equalsIgnoreCase(mHttpResult)) {
								mHttpError = mHttpResult;
							}
		                    LogSystem.d(LogSystem.Tag.NETWORK, "Request data: " + mHttpResult);
						} else {
							// For non-200 codes the error stream's text becomes the failure
							// message.
							mHttpError = NetworkUtils.getStringFromInputStream(connection.getErrorStream());
		                    LogSystem.d(LogSystem.Tag.NETWORK, "Request error: " + mHttpError);
						}
					} catch (Exception e) {
						// Read errors are logged and kept as the error, and mHttpCode keeps the
						// value already read.
						e.printStackTrace();
						mHttpError = e.toString();
					}
				}
	        }
		} catch (Exception e) {
			e.printStackTrace();
			// A failure in execute or getResponseCode leaves mHttpCode at -1 if no code was read,
			// and getMessage may be null.
			mHttpError = e.getMessage();
		} finally {
			try {
				// Runs whether or not the request succeeded, disconnecting the connection and
				// destroying any parts.
				mClient.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
