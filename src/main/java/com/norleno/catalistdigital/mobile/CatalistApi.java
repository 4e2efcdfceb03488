package com.norleno.catalistdigital.mobile;

import com.norleno.catalistdigital.mobile.model.MyListRequest;
import com.norleno.catalistdigital.mobile.model.MyListResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit interface; the page and page_size values are sent as query parameters.
 */
public interface CatalistApi {
	
	/**
	 * Requests the metadata for the items in "my list", one page at a time;
	 * the result is delivered to the callback.
	 */
	@POST("/check_content")
	public void checkContent(@Body MyListRequest req, 
			@Query(value="page") String page, @Query(value="page_size") String pageSize, 
			Callback<MyListResponse> cb);
	
}
