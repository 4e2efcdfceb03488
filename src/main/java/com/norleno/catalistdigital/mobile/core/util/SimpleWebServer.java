/*
 * Runs a small HTTP server on the loopback address using Apache HttpCore. It accepts connections
 * on its own thread and hands each one to a daemon worker thread. The class is also its own
 * handler for every URI and the last response interceptor: handle parses a Range header, calls
 * handleRequest or handleRangeRequest, and stores the range and full length in the HttpContext.
 * process then reads those values back to set Content-Range and 206. Subclasses override the two
 * handle methods to serve real content and return the full resource length. shutdown() ends the
 * accept loop that run() keeps.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import unnamed.SimpleWebServerConnection;

/**
 * Basic HTTP server bound to localhost. Spawns a new thread for every incoming connection.
 */
public class SimpleWebServer
	extends Thread 
	implements HttpResponseInterceptor, HttpRequestHandler
{

	/** The port. */
	public static int PORT;

	
	
	/** Flag to signal that the server is busy. */
	private boolean running = false;
	
	/** Flag to signal a stop of the server. */
	private boolean stopRequested = true;
	
	/** 
	 * Listener for the incoming connections on localhost.
	 */
	private ServerSocket serverSocket; 

	/** Connection parameters, used in connection threads. */
	private HttpParams params;

	/** HTTP service to receive and handle file requests. */
	private HttpService httpService;

	/**
	 * Basic constructor for the server. It instantiates the server socket and 
	 * loads up the parameters.
	 */
	public SimpleWebServer(int requestedport){

		try
		{
			stopRequested = false;
			serverSocket = new ServerSocket(requestedport, 0, InetAddress.getByAddress(new byte[] {127,0,0,1}));
			PORT = serverSocket.getLocalPort();
			
			// Set up the HTTP protocol parameters.
			this.params = new BasicHttpParams();
			// Sets a 5-second socket read timeout, 8 KB buffers, no stale-connection check and
			// Nagle disabled. The origin string becomes the Server header through ResponseServer.
			this.params
					.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "SimpleWebServer/1.1");

			// Set up the HTTP Request Handler
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			// Add interceptor to response packets.
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseConnControl());
			// Registered after the standard interceptors, so process sees the status code the
			// handler set and adds range headers last.
			httpproc.addInterceptor(this);	

			// Set up request handlers.
			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			// The "*" pattern routes every URI to handle.
			registry.register("*", this);
	
	
			// Set up the HTTP service.
			this.httpService = new HttpService(httpproc, 
					new DefaultConnectionReuseStrategy(), 
					new DefaultHttpResponseFactory());
			this.httpService.setParams(this.params);
			this.httpService.setHandlerResolver(registry);
		}
		catch(Throwable t)
		{
			// sneakyThrow lets checked failures, such as an IOException when the port is taken,
			// escape the constructor undeclared.
			throw sneakyThrow(t);
		}

	}

	@Override
	public void run(){
		running = true;
		// Loops until shutdown sets stopRequested. Closing the socket makes a blocked accept throw
		// SocketException, which is swallowed so the loop re-checks the flag and exits.
		while (!stopRequested){
			try {
				// Set up HTTP connection
				Socket socket = this.serverSocket.accept();
				DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
				conn.bind(socket, this.params);

				// Start worker thread
				Thread t = new SimpleWebServerConnection(this, this.httpService, conn);
				t.setDaemon(true);
				t.start();
			} 
			catch (SocketException s) {
			}
			catch (InterruptedIOException iioe) {
				android.util.Log.e("SimpleWebServer", "caught interrupted I/O exception");
			} 
			catch (IOException ioe) {
				android.util.Log.e("SimpleWebServer", "I/O error making connection thread: ", ioe);
			}
		}
		
		running = false;
	}
	
	public void shutdown()  {
		// The flag is set before closing so the accept loop sees it when the close wakes it.
		stopRequested = true;
		
		try {
			serverSocket.close();
		} 
		catch (IOException e) {
			android.util.Log.e("SimpleWebServer", "Error closing socket!", e);

		}
	}
	

	public boolean isRunning(){
		return running;
	}

	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context)  {

		long rangeStart = -1;
		long rangeEnd = -1;
		
		Header[] headers = request.getAllHeaders();
		
		for(Header header : headers) {
			if(header.getName().equalsIgnoreCase("range")) {
				// Parses values like bytes=0-499 into start 0 and end 499. An open form like
				// bytes=500- splits into one part and gives start 500 with end -1. If several
				// Range headers appear, the last one wins.
				String rangeString = header.getValue().split("=")[1];

				String rangeParts[] = rangeString.split("-");

				if(rangeParts.length == 1 && rangeString.startsWith("-")) {
					rangeStart = 0;
					rangeEnd = Long.valueOf(rangeParts[1]);
				}
				else if(rangeParts.length == 1 && rangeString.endsWith("-")) {
					rangeStart = Long.valueOf(rangeParts[0]);
					rangeEnd = -1;
				}
				else {
					rangeStart = Long.valueOf(rangeParts[0]);
					rangeEnd = Long.valueOf(rangeParts[1]);
				}
			}
		}

		long fullLength;
		
		// Without a Range header no range attributes are set, so process leaves the response as
		// the handler made it.
		if(rangeStart == -1 && rangeEnd == -1) {
			fullLength = handleRequest(request, response, context);
		}
		else {
			context.setAttribute("RangeStart", new Long(rangeStart));
			context.setAttribute("RangeEnd", new Long(rangeEnd));
			fullLength = handleRangeRequest(request, response, context, rangeStart, rangeEnd);
		}
		
		// FullLength is stored on both paths because process needs it to fill an open end and the
		// total.
		context.setAttribute("FullLength", fullLength);
	}

	/**
	 * Defines what to do when a file request is given.
	 */  
	public long handleRequest(HttpRequest request, HttpResponse response,
			HttpContext context) {

		// Demonstration handler: waits up to ten seconds, with an interrupt ending the wait and
		// being ignored, then sends "Hello World" and returns its length, 11.
		response.setStatusCode(HttpStatus.SC_OK);

		StringEntity se;
		long contentLength = 0;
		try {
			se = new StringEntity("Hello World");
			try
			{
				Thread.sleep(10000);
			}
			catch(Exception ex)
			{
				// interruption is ignored
			}

			response.setEntity(se);
			contentLength = se.getContentLength();
		} 
		catch (UnsupportedEncodingException e) {
			android.util.Log.e("SimpleWebServer", "UnsupportedEncoding...", e);
		}
		
		return contentLength;
	}

	public long handleRangeRequest(HttpRequest request, HttpResponse response, HttpContext context, long rangeStart, long rangeEnd) {
		
		response.setStatusCode(HttpStatus.SC_OK);
		
		long contentLength = 0;
		
		try {
			String string = new String("Hello World");
			contentLength = string.length();
			// rangeEnd is inclusive, hence the +1. For example, bytes=0-4 gives substring(0, 5),
			// "Hello", while the returned length stays 11.
			string = string.substring((int)rangeStart, ((int)rangeEnd) + 1);
			StringEntity se = new StringEntity(string);
			response.setEntity(se);			
		} 
		catch (UnsupportedEncodingException e) {
			android.util.Log.e("SimpleWebServer", "UnsupportedEncoding...", e);
		}
		
		return contentLength;
	}
	

	public void process(HttpResponse response, HttpContext context)  {
		
		Long rangeStart = (Long)context.getAttribute("RangeStart");
		Long rangeEnd = (Long)context.getAttribute("RangeEnd");
		Long fullLength = (Long)context.getAttribute("FullLength");
		
		// Only a 200 response with range attributes becomes 206, so an error status set by a
		// handler is kept.
		if(rangeStart != null && rangeEnd != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
			long start = rangeStart;
			long end = rangeEnd;
			
			// Bounds of -1 are filled from the full length: start -1 gives 0 and end -1 gives
			// fullLength - 1. So bytes=500- on 1000 bytes yields "bytes 500-999/1000".
			response.setHeader("Content-Range",
					"bytes " + (start == -1L ? 0L : start) + "-" + (end == -1L ? fullLength.longValue() - 1 : end) + "/" + fullLength.longValue());
			response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
		}
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable is rethrown unchanged. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
