package nl.evlavel.dctools.timing;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * This class is used to measure the duration of requests
 * 
 *
 */
public class Timings {

	/**
	 * The log
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * The application servlet context (not from the session !)
	 */
	private ServletContext iServletContext;
	
	private long iStart = 0;
	
	private long iStop = 0;

	/**
	 * The stored query string 
	 */
	private String iQueryString;
	
	private TimingData iTiming;
	
	/**
	 * Attribute name in ServletContext Application
	 */
	public static final String iTIMINGS = "dcTimings";

	/**
	 * Attribute name in ServletContext Application
	 */
	public static final String iRUNNING = "dcRunning";
	
	/**
	 * Attribute name in ServletContext Application
	 */
	public static final String iWARMUP = "dcWarmup";

	/**
	 * Number of requests for report
	 */
	private final int iTIMINGLIMIT = 20;
	
	/**
	 * Cunter which measuerements are skipped because of warmup proces. 
	 */
	private int iWarmupCountDown = 20;

	/**
	 * Below this time we don't log anything
	 */
	private int iLogThreshold = 0;
	
	/**
	 * One instance per request; all shared state lives in servlet context attributes, which are
	 * created on first use.
	 */
	public Timings (ServletContext pServletContext) {
		iServletContext = pServletContext;
		// Locked, so requests arriving together share one set of containers and each counts down
		// the warmup once.
		synchronized (iServletContext) {
			if (iServletContext.getAttribute(iTIMINGS) == null) {
				// Create new container (thread safe)
				SortedSet<TimingData> lTimings =	Collections
	                                .synchronizedSortedSet(new TreeSet<TimingData>());
				iServletContext.setAttribute(iTIMINGS,lTimings);
			}

			if (iServletContext.getAttribute(iRUNNING) == null) {
				// First use create the container
				List<TimingData> lRunning = Collections
						.synchronizedList(new ArrayList<TimingData>());
				iServletContext.setAttribute(iRUNNING, lRunning);
			}

			// The first instance starts from Timing.Warmup (default 20). Every construction decrements
			// the stored value down to 0. With Timing.Warmup=3 the stored values go 2, 1, 0, so the
			// third request is the first recorded.
			if (iServletContext.getAttribute(iWARMUP) == null) {
				// Init countdown
				if (ConfigurationProperties.get().get("Timing.Warmup") != null) {
					iWarmupCountDown = Integer.parseInt(ConfigurationProperties.get().get("Timing.Warmup"));
				}
			} else {
				iWarmupCountDown = Integer.parseInt (iServletContext.getAttribute(iWARMUP).toString());
			}
			if (iWarmupCountDown > 0) {
				iWarmupCountDown--;
			}
			iServletContext.setAttribute(iWARMUP, iWarmupCountDown);
		}

		// The default of 0 disables the request log file.
		if (ConfigurationProperties.get().get("Timing.LogThreshold") != null) {
			iLogThreshold = Integer.parseInt(ConfigurationProperties.get().get("Timing.LogThreshold"));
		}
		
	}

	public void Start (String pQueryString) {
		iStart = System.currentTimeMillis();
		iQueryString = pQueryString;
		iTiming = new TimingData ();
		iTiming.setQueryString(pQueryString);
		iTiming.setRunning(true);
		// While running, duration holds the start time in epoch ms. TimingServlet prints it as a
		// date and timeoutRunning ages it.
		iTiming.setDuration(iStart);
		List<TimingData> lRunning = (List<TimingData>)iServletContext.getAttribute(iRUNNING);
		lRunning.add(iTiming);
		iServletContext.setAttribute(iRUNNING, lRunning);
	}
	
	public void Stop (long DataSize) {
		iTiming.setRunning(false);
		iTiming.setDataSize(DataSize);
		List<TimingData> lRunning = (List<TimingData>)iServletContext.getAttribute(iRUNNING);
		// TimingData does not override equals, so this removes exactly this instance.
		lRunning.remove(iTiming);
		iServletContext.setAttribute(iRUNNING, lRunning);
		
		iStop = System.currentTimeMillis();
		// Only from here on does duration mean elapsed ms.
		iTiming.setDuration(iStop-iStart);
		if (iWarmupCountDown == 0) {
			// Logs only when the threshold is positive and exceeded, e.g. threshold 500 logs a 501
			// ms request.
			if (iLogThreshold > 0 && iTiming.getDuration() > iLogThreshold) {
				logReq();
			}
			SortedSet<TimingData> lTimings = (SortedSet<TimingData>)iServletContext.getAttribute(iTIMINGS);
			// Add first, then trim. The set is ordered longest first, so last() is the shortest,
			// and trimming keeps the 20 longest.
			lTimings.add(iTiming);
			while (lTimings.size() > iTIMINGLIMIT) {
				lTimings.remove (lTimings.last());
			}
			iServletContext.setAttribute(iTIMINGS,lTimings);
		}
	}
	
	
	private void logReq () {
		
		String lLogFileName = null;
		File lLogFile = null;
		
		try {
			if (ConfigurationProperties.get().get("Timing.LogRequest") == null) {
				return;
			}
			lLogFileName = ConfigurationProperties.get().get("Timing.LogRequest");
			lLogFile = new File (lLogFileName);
			// If the file still cannot be created, the entry is silently skipped.
			if (!lLogFile.exists()) {
				lLogFile.createNewFile();
				if (!lLogFile.exists()) {
					return;
				}
			}
			
			// Opened in append mode. Each line is the duration, a tab, the query and CRLF.
			FileWriter lLog = new FileWriter (lLogFile, true);
			lLog.write(""+iTiming.getDuration()+"\t"+iTiming.getQueryString()+"\r\n");
			lLog.close();
		} catch (Exception e) {
			log4j.error ("Timing Filter error", e);
		}		
	}
	
	/**
	 * Clears the timings attribute.
	 * @param ctx
	 */
	public static void reset (ServletContext ctx) {
		// Only the top list is cleared; running entries stay. Requires the attribute to exist,
		// which needs one filtered request first.
		SortedSet<TimingData> lTimings = (SortedSet<TimingData>)ctx.getAttribute(iTIMINGS);
		lTimings.clear();
	}

	/**
	 * Removes running requests which stayed more than one hour in the list.
	 * @param ctx
	 */
	public static void timeoutRunning (ServletContext ctx) {
		List<TimingData> lRunning =  (List<TimingData>)ctx.getAttribute(iRUNNING);
		long lDuration = 0;
		// 3,600,000 ms.
		long l1Hour = 60*60*1000;
		List<TimingData> lDelete = new ArrayList<TimingData>();
		synchronized (lRunning) {
			for (TimingData lItem: lRunning) {
				if (lItem.isRunning()) {
					lDuration = System.currentTimeMillis() - lItem.getDuration();
					if (lDuration > l1Hour) {
						lDelete.add(lItem);
					}
				}
			}
		}
		// Removed after the loop, since removing inside the for-each would throw
		// ConcurrentModificationException.
		lRunning.removeAll(lDelete);
	}
	
}
