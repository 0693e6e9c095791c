package com.ixbeno.dartplayer;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

// this runs on a separate thread - it is simply an HTTP fetcher
class HttpThread extends Thread implements ConnectionReuseStrategy
{
	/**
	 * Read by other threads without synchronization, so callers see a current value only loosely.
	 */
	public boolean m_isBusy = false; // set while a fetch is in progress
	
	/**
	 * Used only to number thread names; the first thread is named "HttpThread-1" because the count
	 * is raised before setName.
	 */
	private static int s_threadCount = 0;
	
	public static final int PERFORM_FETCH_CMD = 1;
	public static final int TERMINATE_CMD = 2;
	public static final int PERFORM_OLD_FETCH_CMD = 3;
	
	// parameters of the current transaction
	private DartService m_controller;
	private int m_id;
	private String m_uri;
	private String m_postData;
	
	private Handler m_fetchHandler = null;
	
	/**
	 * The lock exists before start() so beginFetching can block on it. A daemon thread does not
	 * keep the process alive on exit.
	 */
	public HttpThread()
	{
		m_readyLock = new ConditionVariable();
		
		setDaemon(true);
		s_threadCount++;
		setName("HttpThread-" + s_threadCount);
	}
	
	// set the thread running with these parameters
	public void beginFetching(final DartService controller, final int id, final String uri, final String dataToPost)
	{
		// start up the thread if it is not already started
		if (m_fetchHandler == null)
		{
			// Closed before start so the block below waits until run() has created m_fetchHandler
			// and opened the lock. Without this, m_fetchHandler could still be null when the
			// message is sent.
			m_readyLock.close();
			start();
		}
		
		// After the first fetch, this waits for the previous message to finish, because the
		// handler reopens the lock only at the end of handleMessage.
		m_readyLock.block(); // wait until the thread is ready for a new fetch
		
		m_isBusy = true;
		// Any later caller of beginFetching now waits until this transaction's handleMessage
		// returns.
		m_readyLock.close(); // stays closed until this fetch completes
		
		m_controller = controller;
		m_id = id;
		// A null uri or dataToPost leaves the field holding its previous value.
		if (uri != null)
			m_uri = uri;
		if (dataToPost != null)
			m_postData = dataToPost;

		// The handler is bound to this thread's looper, so the fetch runs here and not on the
		// caller's thread.
		Message msg = m_fetchHandler.obtainMessage(PERFORM_FETCH_CMD);
		m_fetchHandler.sendMessage(msg);		
	}
	
	/**
	 * Does nothing if the thread was never started. The message queue is FIFO, so fetches already
	 * queued run before the looper quits.
	 */
	public void stopTheThread()
	{
		if (m_fetchHandler != null)
		{
			Message msg = m_fetchHandler.obtainMessage(TERMINATE_CMD);
			m_fetchHandler.sendMessage(msg);
		}
	}
	
	private ConditionVariable m_readyLock;

	/*
	 * Transaction communication statuses
	 */
	public final int SUCCESSFUL_XACTION = -1000;
	/**
	 * Negative codes cannot collide with HTTP status codes or byte counts, which share the same
	 * last argument of CDartEngineHttpTransactionData.
	 */
	public final int BAD_URL = -1001;
	public final int CANNOT_CREATE_CONNECTION = -1002;
	public final int PROTOCOL_UNAVAILABLE = -1003;
	public final int CANNOT_CONNECT = -1004;
	public final int CONNECTION_FAILED = -1005;
	public final int ERROR_POSTING_DATA = -1006;
	public final int NO_CONNECTION_STATUS = -1007;
	public final int NO_INPUT_DATA = -1008;
	public final int INCOMPLETE_RESPONSE = -1009;

	/**
	 * A null buffer marks the final call for this id, the same way a normal completion does.
	 */
	private void postAnError(final int errorNumber)
	{
		m_controller.CDartEngineHttpTransactionData(m_controller.m_engineContext, m_id, null, errorNumber);
		m_controller.returnToEngineProcessing();	
	}
    
    /**
     * Returning false tells HttpClient to close the connection after each response instead of
     * pooling it.
     */
    public boolean keepAlive(HttpResponse response, HttpContext context)
    {
    	// never reuse the connections
    	return false;
    }
    
	/**
	 * The handler must exist before the lock is first opened, because beginFetching uses it as
	 * soon as block() returns.
	 */
	public void run()
    {
    	Looper.prepare();
    	
    	m_fetchHandler = new Handler(Looper.myLooper())
    	{
    		public void handleMessage(Message msg)
    		{
    			switch (msg.what)
    			{
				case TERMINATE_CMD:
				{
	    			Looper.myLooper().quit();
				}
				break;
    			
    		case PERFORM_FETCH_CMD:
    		{			    	
    	    	InputStream xactionIStream = null;
    			
		    	try
		    	{
		    		final HttpParams httpParameters = new BasicHttpParams();
		    		
		    		// no connection timeout, ten second socket timeout
		    		HttpConnectionParams.setConnectionTimeout(httpParameters, 0);
		    		// A connection timeout of 0 means wait indefinitely. 10000 ms limits each wait
		    		// for socket data to ten seconds.
		    		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		    		
		    		final AbstractHttpClient client = new DefaultHttpClient(httpParameters);
		    		client.setReuseStrategy(HttpThread.this);
		    		
		    		// post data is ignored here, everything is fetched with GET
    		  		final HttpGet request = new HttpGet();
		    		
		    		request.setURI(new URI(m_uri));
		    	
		    		final HttpResponse response = client.execute(request);
		    		final int responseCode = response.getStatusLine().getStatusCode();
		    		
		    		// Only a 200 response has its body streamed. Any other status is reported
		    		// below with no data.
		    		if (HttpURLConnection.HTTP_OK == responseCode)
		    		{
	    	        	xactionIStream = response.getEntity().getContent();
	    	        	
			    		// 32 * 1024 = 32768 bytes per read.
			    		ByteBuffer hold = ByteBuffer.allocate(32 * 1024);
			    		
			    		while(true)
			    		{
			    			int len = xactionIStream.read(hold.array(), 0, hold.capacity());
			    			// read returns -1 at end of stream. Zero is also treated as the end.
			    			if (len <= 0)
			    				break;
			    			
			    			// hand the data to the engine in a direct buffer
			    	    	ByteBuffer dbuff = ByteBuffer.allocateDirect(hold.capacity());
			    	    	// The buffer is allocated at full capacity and not flipped. The engine
			    	    	// relies on len, passed separately, for the valid byte count.
			    	    	dbuff.put(hold.array(), 0, len);

			    			m_controller.CDartEngineHttpTransactionData(m_controller.m_engineContext, m_id, dbuff, len);
			    			m_controller.returnToEngineProcessing();
			    		}
			    		
			    		xactionIStream.close();
		    		}
    	
			    	// tell someone the fetch is complete
			    	m_controller.CDartEngineHttpTransactionData(m_controller.m_engineContext, m_id, null, responseCode);
			    	m_controller.returnToEngineProcessing();
			    	// a new client is made for each fetch, so its connections go with it
			    	client.getConnectionManager().shutdown();
		    	}
		    	catch (URISyntaxException e)
		    	{
		    		// that's just not going to work
		    		postAnError(BAD_URL);
		    	}
		    	catch (RuntimeException e)
		    	{
		    		// a null uri, or one with no host, can't be fetched either
		    		postAnError(BAD_URL);
		    	}
		    	catch (EOFException eof)
		    	{
		    		Log.i("DJNI", "Service: [HTTP] EOF exception");
		    		
		    		postAnError(CONNECTION_FAILED);
		    	}
		    	catch (IOException ioe)
		    	{
		    		Log.i("DJNI", "Service: [HTTP] For id=" + m_id + " uri: " + m_uri);
		    		Log.i("DJNI", "Service:        IOException: " + ioe.getMessage());
		    	
		    		postAnError(CONNECTION_FAILED);
		    	}
		    	finally
		    	{
		    		// Closes the stream when an exception skipped the close above. A second close
		    		// after a normal close is ignored.
		    		if (xactionIStream != null)
		    		{
		    			try
		    			{ 
		    				xactionIStream.close();
		    			}
		    			catch (IOException exc)
		    			{
		    			}
		    		}
		    	}

		    	// tell someone the fetch is complete
				final Message returnMsg = m_controller.m_messageHandler.obtainMessage();
		    	// Sent after every fetch, whether it succeeded or failed, with the transaction id
		    	// in arg1.
		    	returnMsg.what = DartService.HTTP_DONE_MSG;
		    	returnMsg.arg1 = m_id;
		    	
		    	m_controller.m_messageHandler.sendMessage(returnMsg);
    		}
    		break;
    		
    		// This path uses HttpURLConnection and is the only one that sends m_postData.
    		case PERFORM_OLD_FETCH_CMD:
    		    	    	
    		// The label lets each failure post its own error and jump past the remaining steps to
    		// the completion message below.
    		oldFetch:
    	  	try
	    	{
    	  		final String uri = m_uri;
    	  		final String dataToPost = m_postData;
	    		// A null or empty string means a plain GET.
	    		final boolean doPost = (dataToPost != null && dataToPost.length() != 0);
	    		
	    		// this object is valid through the whole sequence
	    		URL xaction;
	    		try
	    		{
	    			xaction = new URL(uri);
	    		}
	    		catch (MalformedURLException malExc)
	    		{
	    			// that's just not going to work
	    			postAnError(BAD_URL);
	    			break oldFetch;
	    		}
    
	    		// we open a new connection for every transaction
	    		HttpURLConnection xactionConnection;
	    		try
	    		{
	    			xactionConnection = (HttpURLConnection) xaction.openConnection();
	    		}
	    		catch (IOException ioCre)
	    		{
	    			postAnError(CANNOT_CREATE_CONNECTION);
	    			break oldFetch;
	    		}
	    		
	    		// 10 * 1000 ms = 10 s connect timeout. No read timeout is set on this path.
	    		xactionConnection.setConnectTimeout(10*1000);  // ten seconds
	    		
	    		// these are the default values, but just to be safe
	    		xactionConnection.setDoInput(true);
	    		xactionConnection.setUseCaches(false);
	    		
	    		// ask for the connection to be closed after the transaction
	    		xactionConnection.setRequestProperty("connection", "close");
	    		
	    		// if we have post data, we need to set the method appropriately and allow for output
	    		if (doPost)
	    		{
	    			// setDoOutput must be called before connect(), otherwise the later
	    			// getOutputStream call fails.
	    			xactionConnection.setDoOutput(true);
	    			try
	    			{
	    				xactionConnection.setRequestMethod("POST");
	    			}
	    			catch (ProtocolException protExc)
	    			{
	    				postAnError(PROTOCOL_UNAVAILABLE);
	    				break oldFetch;
	    			}
	    		}
    
	    		// next we try to connect to the destination
	    		try
	    		{
	    			xactionConnection.connect();
	    		}
	    		catch (IOException conExc)
	    		{
	    			postAnError(CANNOT_CONNECT);
	    			break oldFetch;
	    		}
    
	    		// this is where the post data will occur
	    		if (doPost)
	    		{
	    			OutputStreamWriter xactionWriter;
	    			try
	    			{
	    				xactionWriter = new OutputStreamWriter(xactionConnection.getOutputStream());
	    			}
	    			catch (IOException isException)
	    			{
	    				postAnError(CONNECTION_FAILED);
	    				xactionConnection.disconnect();
	    				break oldFetch;
	    			}
    				    			
	    			try
	    			{
	    				// OutputStreamWriter encodes with the platform default charset.
	    				xactionWriter.write(dataToPost, 0, dataToPost.length());
	    				xactionWriter.flush();
	    				xactionWriter.close();
	    			}
	    			catch (IOException writeExc)
	    			{
	    				postAnError(ERROR_POSTING_DATA);
	    				xactionConnection.disconnect();
	    				break oldFetch;
	    			}
	    		}
	    		
	    		// before reading the data, see what was returned as a HTTP error code.
	    		int responseCode;
	    		try
	    		{
	    			// The status is read before the body so it can be reported even if reading the
	    			// body fails.
	    			responseCode = xactionConnection.getResponseCode();
	    		}
	    		catch (IOException ecExc)
	    		{
	    			postAnError(NO_CONNECTION_STATUS);
	    			xactionConnection.disconnect();
	    			break oldFetch;
	    		}
    
			    // read the response body
			    InputStream receiveStream = null;
    			try
    			{
    				// HttpURLConnection throws an IOException here for error statuses such as 404.
    				// The catch below then reports responseCode with no data.
    				receiveStream = xactionConnection.getInputStream();
					ByteBuffer hold = ByteBuffer.allocate(32 * 1024);
					
					while (true)
					{
						int len = receiveStream.read(hold.array(), 0, hold.capacity());
						if (len <= 0)
							break;
						
						// hand the data to the engine in a direct buffer
				    	ByteBuffer dbuff = ByteBuffer.allocateDirect(hold.capacity());
				    	dbuff.put(hold.array(), 0, len);
	
						m_controller.CDartEngineHttpTransactionData(m_controller.m_engineContext, m_id, dbuff, len);
						m_controller.returnToEngineProcessing();
					}
					
					receiveStream.close();
				}
    			catch (IOException inExc)
    			{
    				// the completion status is still reported below
    				if (receiveStream != null)
    				{
    					// An IOException from this close reaches the outer catch, which reports
    					// HTTP_NOT_FOUND instead of responseCode.
    					receiveStream.close();
    				}
    			}
    			
		    	// tell the engine the fetch is complete
		    	m_controller.CDartEngineHttpTransactionData(m_controller.m_engineContext, m_id, null, responseCode);
		    	m_controller.returnToEngineProcessing();
		    	
		    	// close the connection
		    	xactionConnection.disconnect();   		  	   
	    	}
	    	catch (Exception e)
	    	{
				// Any other exception on this path is reported to the engine as a 404 status.
				m_controller.CDartEngineHttpTransactionData(m_controller.m_engineContext, m_id, null, HttpURLConnection.HTTP_NOT_FOUND);
		    	m_controller.returnToEngineProcessing();		
	    	}

	    	final Message returnMsg = m_controller.m_messageHandler.obtainMessage();
			returnMsg.what = DartService.HTTP_DONE_MSG;
			returnMsg.arg1 = m_id;
	    	
	    	m_controller.m_messageHandler.sendMessage(returnMsg);
	    	
	    	// clear the transaction state
  	      	m_uri = null;
  	      	m_postData = null;
  	      	
  	      	m_id = 0;
  	      	m_controller = null;
  	      	
  	      	m_isBusy = false;
    		   		
		    break;
    			
    			default:
    				break;
    			}
    			
    			// Runs after every message, including TERMINATE_CMD and unknown codes, so a
    			// waiting beginFetching is always released.
    			m_readyLock.open(); // tell the world we are available again
    			m_isBusy = false;
    		}
    	};
    	
    	m_readyLock.open();
    	m_isBusy = false;
    	
    	// Blocks processing messages until TERMINATE_CMD quits the looper.
    	Looper.loop();
    }
}
