package com.norleno.catalistdigital.model;

/**
 * Download lifecycle states; content and chapter models start at NOT_DOWNLOADED.
 */
public enum DownloadState {

	NOT_DOWNLOADED,
	DOWNLOADED,
	DOWNLOADING,
	DOWNLOAD_PAUSED
}
