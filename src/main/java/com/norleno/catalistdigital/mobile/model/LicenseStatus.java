/*
 * Two states recording whether a license is currently in use.
 */
package com.norleno.catalistdigital.mobile.model;

public enum LicenseStatus {
	IN_USE,
	NOT_IN_USE,
}
