package com.rallenex.Moonlight.Core;

/**
 * Implementations supply the rules through which this service is called.
 */
public interface MoonlightService {

	/**
	 * Interface for a MoonlightService </br>
	 * All service descriptors must provide a mechanism to generate service rules that can call this service
	 */
	void setServiceRules();

}
