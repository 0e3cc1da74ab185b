package nl.evlavel.dctools.timing;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Filter which register the response time of request
 * 
 */
public class TimingFilter extends HttpServlet implements Filter {
    
    /**
     * To keep the compiler happy
     */
    private static final long	serialVersionUID	= 1L;
    
    /**
     * Source code version
     */
    public static final String  SOURCECODE_VERSION = "$Revision: 1.2 $";

	/**
	 * The log
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
     * The FilterConfig instance
     */
    private FilterConfig filterConfig;
    
    /**
     * The application servlet context (not from the session !)
     */
    private ServletContext iServletContext;
    
    /**
     * Initialise the filter.
     */
    public void init(FilterConfig filterConfig) {
        
        this.filterConfig = filterConfig;
        iServletContext = filterConfig.getServletContext();

    }
    
    /**
     * The method invoked by the servlet container every time a matching
     * request is to be filtered.
     *
     * @param request The servlet request.
     * @param response The servlet response.
     * @param filterChain The filter chain.
     */
    public void doFilter (final ServletRequest request,
            final ServletResponse response,
            final FilterChain filterChain) {
        try {
        	// Each request gets its own Timings, and constructing it counts down the shared warmup
        	// counter.
        	Timings lTiming = new Timings (iServletContext);
            // The real stream is taken before the chain runs. The chain writes into the wrapper,
            // and the buffered bytes are copied here only after Stop, so the measured time
            // excludes sending to the client.
            final OutputStream out = response.getOutputStream();
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            
            long lSize = 0;
            String lQueryString = httpRequest.getQueryString();
            // Without a query string, a label is built from the referrer header and all non-empty
            // parameters except "cntxt". For example, parameters a=1 and b="" give "a=1 &".
            if (lQueryString == null) {
            	lQueryString = "";
            	if (httpRequest.getHeader("Referer") != null) {
            		lQueryString = "referrer:"+httpRequest.getHeader("Referer")+ " ";
            	}
            	// Collect all non-empty parameters
            	Map lParams = request.getParameterMap();
            	if (lParams != null) {
            		for (Iterator lParamIter = lParams.entrySet().iterator(); lParamIter.hasNext(); ) {
            			Map.Entry me = (Map.Entry) lParamIter.next();
            			String lKey = (String) me.getKey();
            			for (String lVal: (String[]) me.getValue()) {
            				if (lVal != null && lVal.length() > 0) {
	            				if (!lKey.equals("cntxt")) {
	                    			lQueryString += lKey+"="+lVal+" &";
	            				}
            				}
            			}
            		}
            	}
            }
            // Prefixes the method, e.g. "GET: x=1".
            lQueryString = httpRequest.getMethod() + ": "+ lQueryString;
            
            TimingResponseWrapper wrapper =
                new TimingResponseWrapper ((HttpServletResponse)response);
            lTiming.Start(lQueryString);
            try {
                filterChain.doFilter (request, wrapper);
            } finally {
                lSize = wrapper.getOutputStream().getCount();
                // Stop also runs when the chain throws, so no entry stays in the running list.
                lTiming.Stop(lSize);
            }
            out.write (wrapper.getData());
            out.close();
        }
        catch (final ServletException sx) {
            log4j.error (sx.getMessage());
        }
        catch (final IOException iox) {
            log4j.error (iox.getMessage());
        }
    }
}
