package nl.evlavel.dctools.timing;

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
	 * Compare by duration, longest first
	 * 
	 * @param obj the other timing
	 * @return -1, 0 or 1
	 */
	public int compareTo (Object obj) {
		// Equal durations compare as 0, and so does a non-TimingData argument. The TreeSet in
		// Timings therefore keeps only one entry per duration value.
		int returnValue = 0;
		if (obj instanceof TimingData) {
			TimingData x = (TimingData) obj;
			if (iDuration > x.getDuration()) {
				returnValue = -1; // Swap back
			}
			if (iDuration < x.getDuration()) {
				returnValue = 1; // swap
			}
			
		}
	    return returnValue;
	}
	
	
}
