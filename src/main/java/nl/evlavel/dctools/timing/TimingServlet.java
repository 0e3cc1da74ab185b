/*
 * Builds a report from the timing data that Timings keeps in the servlet context: the slowest
 * finished requests and the ones still running. doGet reads the secret, handles an optional reset
 * by clearing the top list and redirecting, then drops running entries older than an hour and
 * writes the report. The report is written as HTML or as tab-separated text. Both writers lock the
 * shared set and list while reading them, so the filter cannot change them partway through.
 */
package nl.evlavel.dctools.timing;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Output the slowest and the currently running requests
 * 
 */
public class TimingServlet extends HttpServlet {

	/**
	 * The log
	 */
	private Logger log4j = Log4jUtil.createLogger();

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		// lSecret stays null when Timing.Secret is not configured, and String.equals(null) returns
		// false, so then no code matches.
		String lSecret = null;
	    this.log4j.info("Before reading Secret code.");
		if (ConfigurationProperties.get().get("Timing.Secret") != null) {
			lSecret = ConfigurationProperties.get().get("Timing.Secret");
		}
	    this.log4j.info("Done reading Secret code.");
		
		// Reset clears the top list, then redirects to the same URL with "reset" removed, so
		// reloading the page does not clear it again.
		if (req.getParameter("reset") != null) {
			Timings.reset(req.getSession().getServletContext());
			
			StringBuffer redir = req.getRequestURL();
			redir.append ("?");
			// The pattern drops a leading "reset" with its following &, or an "&reset" that comes
			// before another & or the end. Example: "code=x&reset&type=html" becomes
			// "code=x&type=html". A name such as "resetAll" is kept, because the match needs & or
			// the end right after "reset".
			redir.append(req.getQueryString().replaceAll("^reset(&|$)|&reset(?=&|$)", ""));
			res.sendRedirect(redir.toString());

		}

		// The report is only written when code matches the secret. Otherwise, or when no secret is
		// set, the response stays empty.
		if (req.getParameter("code") != null) {
			if (req.getParameter("code").equals(lSecret)) {
				// Only entries still flagged running are checked, so an entry is dropped when it
				// started more than one hour before this report.
				Timings.timeoutRunning(req.getSession().getServletContext());
				String lType = req.getParameter("type");
				if (lType == null) {
					lType = "text";
				}
				// Any type other than "html", or a missing one, gives the text format.
				if (lType.equals("html")) {
					writeHTML(req, res);
				} else {
					writeText(req, res);
				}
			}
		}

	}
	
	private void writeHTML(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		ServletContext lServletContext = req.getSession().getServletContext();

		// Each Timings construction lowers this countdown until it reaches zero, and until then
		// Stop adds nothing to the top list. While it is above zero, the page shows the remaining
		// count instead of the reset link.
		int lWarmup = Integer.parseInt (lServletContext.getAttribute(
				Timings.iWARMUP).toString());
		
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		
		out.println("<HTML>");
		out.println("<HEAD><TITLE>Context Timings</TITLE></HEAD>");
		out.println("<BODY>");
		if (lWarmup > 0) {
			out.println("<p>Warmup periode. Requests to go:"+lWarmup+"</p>");
		} else {
			StringBuffer lSelf = req.getRequestURL();
			lSelf.append ("?" + req.getQueryString());
			// The browser decodes &amp; to &, giving the "&reset" that the reset branch strips
			// again.
			out.println("<p><a href=\""+escapeHtml(lSelf.toString())+"&amp;reset\">Reset counts</a></p>");
		}
		out.println("<h2>Top 20 durations</h2>");
		// The set is ordered by TimingData.compareTo, longest duration first, and Stop trims it to
		// twenty entries. So the table has at most twenty rows, with the slowest at the top.
		SortedSet<TimingData> lTimings =  (SortedSet)lServletContext.getAttribute(Timings.iTIMINGS);
		if (lTimings != null) {
			out.println("<TABLE border=\"1\" width=\"100%\">");
			out.println("<TR>");
			out.println("<TD>");
			out.println("Request");
			out.println("</TD>");
			out.println("<TD>");
			out.println("Duration");
			out.println("</TD>");
			out.println("<TD>");
			out.println("Dataset");
			out.println("</TD>");
			out.println("</TR>");
			// The wrapper from Collections.synchronizedSortedSet only locks single calls, so
			// iterating over it needs its monitor held here. Without that, a concurrent Stop could
			// throw ConcurrentModificationException.
			synchronized (lTimings) {
				for (TimingData lTiming: lTimings) {
					out.println("<TR>");
					out.println("<TD>");
					out.println(escapeHtml(lTiming.getQueryString()));
					out.println("</TD>");
					out.println("<TD>");
					out.println(lTiming.getDuration());
					out.println("</TD>");
					out.println("<TD>");
					out.println(lTiming.getDataSize());
					out.println("</TD>");
					out.println("</TR>");
				}
			}
			out.println("</TABLE>");
		}
		out.println("<h2>Running request</h2>");
		List<TimingData> lRunning =  (List)lServletContext.getAttribute(Timings.iRUNNING);
		SimpleDateFormat lDateFormater = new SimpleDateFormat ();
		lDateFormater.applyPattern("yyyy-MM-dd HH:mm:ss:SSS");
		if (lRunning != null) {
			out.println("<TABLE border=\"1\">");
			out.println("<TR>");
			out.println("<TD>");
			out.println("<B>Request</B>");
			out.println("</TD>");
			out.println("<TD>");
			out.println("<B>Since</B>");
			out.println("</TD>");
			out.println("</TR>");
			synchronized (lRunning) {
				for (TimingData lTiming: lRunning) {
					out.println("<TR>");
					out.println("<TD>");
					out.println(escapeHtml(lTiming.getQueryString()));
					out.println("</TD>");
					out.println("<TD>");
					// For running entries the duration field holds the start time in epoch ms, so it
					// is shown as a date.
					Date lSince = new Date (lTiming.getDuration());
					out.println(lDateFormater.format(lSince));
					out.println("</TD>");
					out.println("</TR>");
				}
			}
			out.println("</TABLE>");
		}
		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Escape text for use in HTML content and attributes
	 */
	private static String escapeHtml(String pText) {
		if (pText == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again. For example "<a>" gives "&lt;a&gt;" and not "&amp;lt;a&amp;gt;".
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private void writeText(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		ServletContext lServletContext = req.getSession().getServletContext();

		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		
		SortedSet<TimingData> lTimings =  (SortedSet)lServletContext.getAttribute(Timings.iTIMINGS);
		if (lTimings != null) {
			synchronized (lTimings) {
				for (TimingData lTiming: lTimings) {
					// Lines are tab separated and start with a tag. T20 lines carry the request,
					// its duration in ms and its result size. RRQ lines carry the request and its
					// start time.
					out.print ("T20");
					out.print ("\t");
					out.print(lTiming.getQueryString());
					out.print ("\t");
					out.print(lTiming.getDuration());
					out.print ("\t");

					out.println(lTiming.getDataSize());
				}
			}
		}

		List<TimingData> lRunning =  (List)lServletContext.getAttribute(Timings.iRUNNING);
		SimpleDateFormat lDateFormater = new SimpleDateFormat ();
		lDateFormater.applyPattern("yyyy-MM-dd HH:mm:ss:SSS");
		if (lRunning != null) {
			synchronized (lRunning) {
				for (TimingData lTiming: lRunning) {
					out.print ("RRQ");
					out.print ("\t");
					out.print(lTiming.getQueryString());
					out.print ("\t");

					Date lSince = new Date (lTiming.getDuration());
					out.println(lDateFormater.format(lSince));
				}
			}
		}
	}

}
