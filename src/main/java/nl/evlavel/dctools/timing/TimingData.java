package nl.evlavel.dctools.timing;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Register timing data
 * 
 * @see Timings
 */
public class TimingData implements Comparable {

	/**
	 * The duration in ms
	 */
	private long iDuration;
	
	/**
	 * The request
	 */
	private String iQueryString;
	
	/**
	 * Size of result
	 */
	private long iDataSize;

	/**
	 * If the request is still running
	 */
	private boolean iRunning;

	/**
	 * Counter which numbers the timings in order of creation
	 */
	private static final AtomicLong iSEQUENCE = new AtomicLong();

	/**
	 * Number of this timing, which keeps timings of equal duration apart
	 */
	private final long iSequence = iSEQUENCE.incrementAndGet();

	
	/**
	 * Constructor
	 */
	public TimingData() {
		// Until set, the duration is -1. Note that Timings reuses this field to hold the start
		// time in epoch ms while a request runs.
		iDuration = -1;
		iQueryString = "";
		iDataSize = 0;
		iRunning = false;
	}

	/**
	 * Constructor with a duration and a request.
	 * @param pDuration
	 * @param pQueryString
	 */
	public TimingData(long pDuration, String pQueryString) {
		iDuration = pDuration;
		iQueryString = pQueryString;
	}
	
	public long getDuration() {
		return iDuration;
	}

	public void setDuration(long pDuration) {
		this.iDuration = pDuration;
	}

	public String getQueryString() {
		return iQueryString;
	}

	public void setQueryString(String pQueryString) {
		this.iQueryString = pQueryString;
	}
	
	

	public long getDataSize() {
		return iDataSize;
	}

	public void setDataSize(long pDataSize) {
		this.iDataSize = pDataSize;
	}
	
	

	public boolean isRunning() {
		return iRunning;
	}

	public void setRunning(boolean pRunning) {
		this.iRunning = pRunning;
	}

	/**
	 * Compare by duration, longest first, then by creation
	 * 
	 * @param obj the other timing
	 * @return -1, 0 or 1
	 */
	public int compareTo (Object obj) {
		// A non-TimingData argument compares as 0. Equal durations are ordered by creation, so the
		// TreeSet in Timings keeps every timing.
		int returnValue = 0;
		if (obj instanceof TimingData) {
			TimingData x = (TimingData) obj;
			if (iDuration > x.getDuration()) {
				returnValue = -1; // Swap back
			}
			if (iDuration < x.getDuration()) {
				returnValue = 1; // swap
			}
			if (returnValue == 0) {
				returnValue = Long.compare(iSequence, x.iSequence);
			}
			
		}
	    return returnValue;
	}
	
	
}
