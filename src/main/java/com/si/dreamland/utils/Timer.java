package com.si.dreamland.utils;

import android.content.Context;
import android.util.Log;

import java.util.TimerTask;

/**
 * Useful utility class for different timers (e.g. countdowns)
 */
public class Timer {
	
	public enum TickOrder {
		BACKWARD,
		FORWARD
	}
	
	public interface ITimerEventListener {
		void onTimerStart();
		void onTimerTick(int ticksLeft);
		void onTimerPeriod();
		/**
		 * Called when timer is cancelled
		 * @param ticksLeft ticks left to time out
		 */
		void onTimerCancel(int ticksLeft);
	}

	private static final String TAG = Timer.class.getSimpleName();
	
	public static final int INFINITE = -1;
	
	private Context mContext;
	private int mTimerPeriod;
	private int mTickCount;
	private TickOrder mTickOrder = TickOrder.BACKWARD;
	private int mTickPeriod;
	private boolean mRunning;
	private ITimerEventListener mListener;
	private java.util.Timer mTimer;
	private int mTicks;
	private int mPeriods;
	private boolean mFirst;
	
	public Timer(Context context, int timerPeriod) {
		// One tick per second: 5000 ms gives 5 ticks of 1000 ms each.
		init(context, timerPeriod, Math.max(1, timerPeriod / 1000));
	}
	
	public Timer(Context context, int timerPeriod, int ticks) {
		init(context, timerPeriod, ticks);
	}
	
	private void init(Context context, int timerPeriod, int ticks) {
		mContext = context;
		mTimerPeriod = timerPeriod;
		mTickCount = ticks;
		mRunning = false;
	}
	
	/**
	 * Set event listener. Cannot be set when timer is running.
	 */
	public void setEventListener(ITimerEventListener listener) {
		if (mRunning) {
			Log.e(TAG, "Timer has already started!");
		} else {
			mListener = listener;
		}
	}
	
	/**
	 * Get last timer tick
	 * @return last time tick
	 */
	public int getLastTick() {
		// Ticks left in the current period.
		return mTicks;
	}
	
	/**
	 * @return number of ticks per period
	 */
	public int getTickCount() {
		return mTickCount;
	}
	
	public TickOrder getTickOrder() {
		return mTickOrder;
	}
	
	/**
	 * Set timer period. Cannot be set when timer is running.
	 */
	public void setPeriod(int milliseconds) {
		if (mRunning) {
			Log.e(TAG, "Timer has already started!");
		} else {
			mTimerPeriod = milliseconds;
		}
	}
	
	/**
	 * Set ticks count. Cannot be set when timer is running.
	 */
	public void setTicksCount(int ticks) {
		if (mRunning) {
			Log.e(TAG, "Timer has already started!");
		} else {
			mTickCount = ticks;
		}
	}
	
	/**
	 * Set tick order during period. Cannot be set when timer is running.
	 */
	public void setTickOrder(TickOrder tickOrder) {
		if (mRunning) {
			Log.e(TAG, "Timer has already started!");
		} else {
			mTickOrder = tickOrder;
		}
	}
	
	/**
	 * Start once and finish
	 */
	public void startOnce() {
		start(1);
	}
	
	/**
	 * Start infinite: timer will never finish if no cancel is called
	 */
	public void startInfinite() {
		start(INFINITE);
	}
	
	/**
	 * Start timer
	 * @param periods number of periods to run, INFINITE for no limit
	 */
	public void start(int periods) {
		if (mRunning) {
			Log.e(TAG, "Timer has already started!");	
		} else {
			if (mListener == null) {
				Log.e(TAG, "You forget to setup a listener!");
			} else {
				mPeriods = periods;
				// Integer division: 5000 ms over 5 ticks gives 1000 ms, and 1000 ms over 3 ticks
				// gives 333 ms. The tick count must not be zero here.
				mTickPeriod = mTimerPeriod / mTickCount;
				mTicks = mTickCount;
				mFirst = true;
				
				// This is the cancelled timer of a previous run, and purge() drops its cancelled
				// tasks.
				if (mTimer != null) {
					mTimer.purge();
				}
				mTimer = new java.util.Timer();
				// Callbacks run on the java.util.Timer background thread, not on the UI thread.
				mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// The first run fires at delay 0 and only reports the start. The first
						// tick comes one tick period later.
						if  (mFirst) {
							mListener.onTimerStart();
							mFirst = false;
						} else {
							mTicks--;
							mListener.onTimerTick(mTickOrder == TickOrder.FORWARD ? mTickCount - mTicks : mTicks);
							
							// Ticks count down from the tick count. Reaching 0 ends a period and
							// reloads the count.
							// An infinite timer never counts its periods down, so it never stops here.
							if (mTicks == 0) {
								if (mPeriods != INFINITE)
									mPeriods--;
								mListener.onTimerPeriod();
								mTicks = mTickCount;
							}
						
							if (mPeriods == 0) {
								// A timer that finishes on its own ends with onTimerPeriod().
								// onTimerCancel() is only sent by cancel().
								stop();
							}
						}
					}
				}, 0, mTickPeriod);
				
				mRunning = true;
			}
		}
	}
	
	private void stop() {
		if (!mRunning) {
			Log.e(TAG, "Can't stop the timer because it isn't active!");
		} else {
			mTimer.cancel();
			mRunning = false;
		}
	}
	
	public void cancel() {
		stop();
		if (mListener != null) {
			// The listener is notified even when the timer was not running. The ticks reported are
			// then those left from the last run.
			mListener.onTimerCancel(mTicks);
		}
	}
	
	public boolean isRunning() {
		return mRunning;
	}
}
