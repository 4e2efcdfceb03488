/*
 * Maps a relative media uri to a locally stored chapter file and opens it for reading through a
 * decrypting, seekable stream. Both methods join a server url string resource in front of the uri
 * and query for the chapter row whose media_url column equals the result. Each closes its cursor
 * in a finally block. getSeekableInputStream loads the whole chapter to get its local file, key
 * and expected size, while getLength reads only the file_size column. An unresolvable chapter file
 * surfaces as FileNotFoundException and a crypto setup failure as IOException.
 */
package com.norleno.catalistdigital.mobile.util;

import android.content.Context;
import android.database.Cursor;

import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.CryptoGrowingFileInputStream;
import com.norleno.catalistdigital.mobile.core.util.FileResolver;
import com.norleno.catalistdigital.mobile.core.util.MrCrypto;
import com.norleno.catalistdigital.mobile.core.util.MrCrypto.MrCryptoException;
import com.norleno.catalistdigital.mobile.core.util.SeekableInputStream;
import com.norleno.catalistdigital.model.CatalistContentChapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CatalistFileResolver implements FileResolver {

	/**
	 * Context used to read resources and reach the content resolver; it is also handed to
	 * ContentUtils.
	 */
	protected Context context;
	
	private ContentUtils contentUtils;
	
	public CatalistFileResolver(Context context) {
		super();
		this.context = context;
		contentUtils = new ContentUtils(this.context);
	}

	@Override
	public SeekableInputStream getSeekableInputStream(final String uri)
			throws IOException {
		
		// Server url string resource
		String serverUrl = context.getResources().getString(2131034236);
		// Rows are matched on the full url, so the uri must be joined to the same server prefix
		// before querying.
		String fullMediaUrl = serverUrl + uri;
		
		String[] args = new String[] {fullMediaUrl};
		
		Cursor chapterCursor = context.getContentResolver().query(CatalistContentProvider.CHAPTER_URI, null, "media_url = ?", args, null); 

		CatalistContentChapter chapter;
		try {
			// Only the first matching row is converted; any further rows with the same media_url
			// are ignored.
			chapterCursor.moveToFirst();

			chapter = contentUtils.cursorToCatalistContentChapter(chapterCursor);
		} finally {
			chapterCursor.close();
		}
		
		File chapterFile = null;
		try {
			chapterFile = ContentUtils.getChapterFile(context, chapter);
		} catch (CatalistException e1) {
			// The caught exception is not attached, so callers get a FileNotFoundException with no
			// message or cause.
			throw new FileNotFoundException();
		}
		
		//Full file size
		long totalFileSize = Long.valueOf(chapter.fileSize);
		
		// totalFileSize is parsed from text above, so a null or non-numeric fileSize throws an
		// unchecked NumberFormatException before this block runs.
		try {
            // 20 * 1024 = 20480, handed to the crypto helper as its chunk size.
            int CHUNK_SIZE = 20 * 1024;
			MrCrypto crypto = new MrCrypto(CHUNK_SIZE);
			// The stream gets the file, the expected total size, the crypto helper, the chapter
			// key and a further constant, and it is returned open, so the caller must close it.
			CryptoGrowingFileInputStream cryptoStream = new CryptoGrowingFileInputStream(chapterFile, totalFileSize, crypto, chapter.key, 1048576);
			return cryptoStream;
		} catch (MrCryptoException e) {
			// Wrapping keeps the method's checked contract limited to IOException.
			throw new IOException(e);
		}
	}

	@Override
	public long getLength(final String uri) {
		
		// Server url string resource
		String serverUrl = context.getResources().getString(2131034236);
		String fullMediaUrl = serverUrl + uri;
		
		String[] args = new String[] {fullMediaUrl};
		
		String[] projection = new String[] {"file_size"};
		
		Cursor chapterCursor = context.getContentResolver().query(CatalistContentProvider.CHAPTER_URI, projection, "media_url = ?", args, null); 

		try {
			chapterCursor.moveToFirst();

			// file_size is the only projected column, hence index 0; it is stored as text and
			// parsed, e.g. "5242880" gives 5242880.
			long fileSize = Long.valueOf(chapterCursor.getString(0));

			return fileSize;
		} finally {
			chapterCursor.close();
		}
	}

}
