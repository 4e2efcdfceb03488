/*
 * Adds two analytics label strings to MobileConstants.Analytics and keeps the
 * CatalistMobileConstants instance it was built with.
 */
package com.norleno.catalistdigital.mobile;

import com.norleno.catalistdigital.mobile.core.MobileConstants;

public class CatalistMobileConstants$CatalistAnalytics extends MobileConstants.Analytics {

		public static final String ENCRYPTED_TRANSITION = "Encrypted Transition";
		public static final String NON_ENCRYPTED_TRANSITION = "Non-Encrypted Transition";
		
		final CatalistMobileConstants constants;

		public CatalistMobileConstants$CatalistAnalytics(CatalistMobileConstants constants) {
			// The qualified super call makes the given object the enclosing instance of the inner
			// superclass, so it must not be null.
			constants.super();
			this.constants = constants;
		}
	
}
