/*
 * Tracks a load lifecycle as a small state machine and broadcasts each transition to registered
 * SIModelObserver instances. load moves the model to Loading, and finishLoading, failLoading or
 * cancel end that load with a matching notification. Subclasses override cleanup to release
 * resources and use setError to record why a load failed.
 */
package com.si.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SIModel {

	/**
	 * Copy-on-write lets observers add or remove themselves while a notify loop is iterating.
	 * SINetworkContext's observer removes itself inside modelDidLoad.
	 */
	private List<SIModelObserver> mObservers =
	        new CopyOnWriteArrayList<SIModelObserver>();
    
	public static enum SIModelState {
        SIModelReady,
        SIModelLoading,
        SIModelFinished,
        SIModelFailed,
        SIModelCancelled
    }
    
    protected SIModelState mState = SIModelState.SIModelReady;

    /**
     * Set by subclasses through setError. A new load does not clear it.
     */
    private SIError mError;
    

	public void addObserver(SIModelObserver aObserver) {
		mObservers.add(aObserver);
	}
	
	/**
	 * addObserver does not reject duplicates. remove takes out only the first equal entry, and an
	 * absent observer is a no-op.
	 */
	public void removeObserver(SIModelObserver aObserver) {
		for (SIModelObserver observer : mObservers) {
			if (observer.equals(aObserver)) {
				mObservers.remove(aObserver);
				break;
			}
		}
	}

	public boolean isObjectAnObserver(SIModelObserver aObserver) {
        boolean res = false;
		for (SIModelObserver observer : mObservers) {
			if (observer.equals(aObserver)) {
				res = true;
				break;
			}
		}
        
        return res;
	}
	
	public SIModelState getState() {
		return mState;
	}
	
	protected void setError(SIError aError) {
        mError = aError;
	}
	
	public SIError getError() {
		return mError;
	}
	
	protected void notifyObserversOfSuccessfulLoad() {
		for (SIModelObserver observer : mObservers) {
			observer.modelDidLoad(this);
		}
	}
	
	protected void notifyObserversOfFailedLoad() {
		for (SIModelObserver observer : mObservers) {
			observer.modelDidFailToLoad(this);
		}
	}

	protected void notifyObserversOfCancelledLoad() {
        for (SIModelObserver observer : mObservers) {
            observer.modelDidCancelLoading(this);
        }
    }
	
	protected void notifyObserversOfChanges() {
		for (SIModelObserver observer : mObservers) {
			observer.modelDidChange(this);
		}
	}
	
	protected void notifyObserversOfChangesWithMessage(String aMessage) {
		for (SIModelObserver observer : mObservers) {
			observer.modelDidChange(this, aMessage);
		}
	}

	/**
	 * Returns true only when the caller should start work, which means the state moved from Ready,
	 * Failed or Cancelled to Loading. A Finished model re-sends success and returns false, and a
	 * model already Loading just returns false.
	 */
	public boolean load() {
		// Don't load if already busy
		if (SIModelState.SIModelFinished == mState) {
			// Already finished loading: only report the success again
			notifyObserversOfSuccessfulLoad();
			return false;
		} else if (SIModelState.SIModelLoading != mState) {
            mState = SIModelState.SIModelLoading;
            return true;
        } else {
			mState = SIModelState.SIModelLoading;
			return false;
		}
	}

	public void finishLoading() {
        mState = SIModelState.SIModelFinished;
		notifyObserversOfSuccessfulLoad();
	}
	
	public void failLoading() {
        mState = SIModelState.SIModelFailed;
        // cleanup runs before observers are told, so they see the resources already released.
        cleanup();
		notifyObserversOfFailedLoad();
	}

	public void cancel() {
		// Outside Loading this does nothing and sends no notification.
		if (SIModelState.SIModelLoading == mState) {
            mState = SIModelState.SIModelCancelled;
            cleanup();
            notifyObserversOfCancelledLoad();
        }
	}

    /**
     * Called from failLoading and cancel. The base version does nothing.
     */
    public void cleanup() {
        // overridden by subclasses
    }
	
}
