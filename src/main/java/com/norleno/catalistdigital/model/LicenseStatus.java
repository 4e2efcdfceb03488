package com.norleno.catalistdigital.model;

/**
 * Licence usage flag; content objects default to NOT_IN_USE.
 */
public enum LicenseStatus {

	IN_USE,
	NOT_IN_USE
}
