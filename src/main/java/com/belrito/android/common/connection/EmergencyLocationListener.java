/*
 * Receives the outcome of the emergency location prompt: accepted, skipped, cancelled or verified.
 */
package com.belrito.android.common.connection;

public interface EmergencyLocationListener {
	
	void onLocationUpdateAccepted();

	void onLocationUpdateSkipped();
	
	void onLocationUpdateCancelled();
	
	void onVerificationSuccessful();
	
}
