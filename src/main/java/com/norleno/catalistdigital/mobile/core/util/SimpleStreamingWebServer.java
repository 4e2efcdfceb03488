/*
 * Serves files through the local HTTP server by streaming them from a resolver, with byte-range
 * support. A plain request becomes a range request from byte 0 to the resolver's length. A ranged
 * request seeks the resolver's stream to the start and attaches an entity sized to the range. The
 * base class's response interceptor later adds Content-Range and the 206 status.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

public class SimpleStreamingWebServer extends SimpleWebServer {

	protected FileResolver resolver;
	
	public SimpleStreamingWebServer(int port, FileResolver resolver) {
		super(port);
		
		this.resolver = resolver;
	}

	@Override
	public long handleRequest(HttpRequest request, HttpResponse response, HttpContext context) {
		Log.i("SimpleStreamingWebServer", "got regular request, calling range request with entire content length");
		
		return this.handleRangeRequest(request, response, context, 0, -1);
	}

	@Override
	public long handleRangeRequest(HttpRequest request, HttpResponse response, HttpContext context, long start, long end) {

		// The incoming end is inclusive, or -1 for open-ended, and both become an exclusive bound.
		// For example, bytes=100-199 gives end 200 and a 100-byte entity, while on a 1000-byte
		// file bytes=100- gives end 1000 and 900 bytes.
		if(end ==  -1) {
			try {
				end = resolver.getLength(request.getRequestLine().getUri());
			}
			catch(Exception ex) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return 0;
			}
		}	
		else {
			end += 1;
		}
		
		response.setStatusCode(HttpStatus.SC_OK);

		try {
			SeekableInputStream stream = resolver.getSeekableInputStream(request.getRequestLine().getUri());
			try {
				// If seeking fails, the stream is closed before rethrowing, so the outer handlers
				// set 404 or 500 with the stream already released.
				stream.seekTo(start);
			} catch (Exception e) {
				((InputStream) stream).close();
				throw e;
			}
			InputStreamEntity ise = new InputStreamEntity((InputStream) stream, end - start);
			
			response.setEntity(ise);
		} 
		catch (UnsupportedEncodingException e) {
			Log.e("SimpleStreamingWebServer", "UnsupportedEncoding...", e);
		} 
		catch (FileNotFoundException e) {
			Log.e("SimpleStreamingWebServer", "FileNotFound returing 404", e);
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
		catch(Exception ex) {
			Log.e("SimpleStreamingWebServer", "unexpected exception returing 500", ex);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}

		// The value returned is the whole resource length, looked up again, not the entity size.
		// It becomes the total in Content-Range and is 0 if the lookup fails.
		long contentLength = 0;
		try {
			contentLength = resolver.getLength(request.getRequestLine().getUri());
		}
		catch(Exception ex) {
			contentLength = 0;
		}
		
		return contentLength;
	}

}
