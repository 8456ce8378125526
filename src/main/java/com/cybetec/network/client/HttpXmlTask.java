package com.cybetec.network.client;

import com.cybetec.network.HttpBaseClient;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.BackgroundThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Service class for executing http request and 
 * parsing response XML document with parse factory and 
 * giving result to the callback
 */
public class HttpXmlTask<T> implements Runnable, CompleteListener {

	private RequestAbstract mRequest;
	private HttpXmlParseInterface<T> mParser;
	private HttpXmlListener<T> mListener;
	private T mResult;
	private HttpBaseClient mClient;
	
	public HttpXmlTask(RequestAbstract request) {
	    // The base client is used, so no multipart or POST body is written. Only auth, headers and
	    // method come from the request.
	    mClient = new HttpBaseClient();
		mRequest = request;
	}

	public void useCredentials(String user, String password) {
        mClient.setCredentials(user, password);
    }
	
	/**
	 * Starting background task of executing http request
	 * and parsing xml input stream
	 */
	public void start(HttpXmlParseInterface<T> parser, 
			HttpXmlListener<T> listener, boolean background) {
		mParser = parser;
		mListener = listener;
		
		new BackgroundThread(this, this).start(background);
	}
	
	@Override
	public void run() {
	    LogSystem.d(LogSystem.Tag.NETWORK, "Send xml request " + mRequest.getURL());
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
		    connection = mClient.execute(mRequest);
			
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities from the response
	        dbFactory.setExpandEntityReferences(false);
	        // These features are set in their own try, so a parser without them still parses.
	        try {
	            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (ParserConfigurationException e) {
	            // parser does not support these features
	        }
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        // The status code is not checked. For error codes getInputStream throws, which gives a
	        // null result.
	        in = connection.getInputStream();
	        Document doc = dBuilder.parse(new InputSource(in));
	        // Normalize merges adjacent text nodes before the parser reads the document.
	        doc.getDocumentElement().normalize();
	             
	        mResult = mParser.parseXml(doc);
			
		} catch (Exception e) {
		    e.printStackTrace();
			// Any network, parse or parser exception gives null, the same as a parser returning
			// null.
			mResult = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore close failure
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		LogSystem.d(LogSystem.Tag.NETWORK, "Xml request result: " + mResult);
	}
	
	/**
	 * Callback for onFinished and setting result to listener
	 */
	@Override
	public void complete() {
		if (mListener != null) {
			// onFinished is called even when the result is null.
			mListener.onFinished(mResult);
		}
	}
}
