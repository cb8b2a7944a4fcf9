/*
 * Times a code span with wall-clock milliseconds: call startMeasure, then endMeasure, which prints
 * the elapsed time.
 */
package com.miterio.utils;

public class TimeMeasure {
	/**
	 * Static fields mean all callers share one start time, so a second startMeasure before
	 * endMeasure resets the span.
	 */
	private static long mStartTime, mEndTime;
	
	public static long startMeasure(){
		mStartTime = System.currentTimeMillis();
		return mStartTime;
	}
	
	public static long endMeasure(String label){
		mEndTime  = System.currentTimeMillis();
		System.out.println(label + ", Time spend(ms) : " + (mEndTime - mStartTime));
		return mEndTime;
	}
}
