/*
 * Callbacks that a SIModel sends to registered observers for load success, failure, cancellation
 * and content changes.
 */
package com.si.utils;

public interface SIModelObserver {

	void modelDidLoad(SIModel aModel);
	void modelDidFailToLoad(SIModel aModel);	
	void modelDidCancelLoading(SIModel aModel);

	void modelDidChange(SIModel aModel);
	void modelDidChange(SIModel aModel, String aMessage);
	
	void modelDidUnload(SIModel aModel);
	
}
