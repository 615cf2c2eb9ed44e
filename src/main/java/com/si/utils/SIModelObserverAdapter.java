/*
 * Implements every SIModelObserver callback as an empty method, so subclasses such as
 * SINetworkContext's connection observer override only the callbacks they need.
 */
package com.si.utils;

public class SIModelObserverAdapter implements SIModelObserver {

	@Override
	public void modelDidLoad(SIModel aModel) {
		
	}

	@Override
	public void modelDidFailToLoad(SIModel aModel) {
		
	}
    
    @Override
    public void modelDidCancelLoading(SIModel aModel) {
        
    }


	@Override
	public void modelDidChange(SIModel aModel) {
		
	}

	@Override
	public void modelDidChange(SIModel aModel, String aMessage) {
		
	}
	
	@Override
	public void modelDidUnload(SIModel aModel) {
		
	}
	
}
