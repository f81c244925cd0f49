/*
 * Servlet filter that, depending on a mode string from a policy config file and on this machine's
 * short host name, either passes requests through untouched or wraps them so that parameter reads
 * are scanned by AntiSamy under a page-specific policy. init resolves the config path, sets the
 * host name, loads PagePolicyConfig and derives a FilteringFlag, which doFilter reads on each
 * request. The nested request wrapper strips control characters and scans each value. It returns
 * either the cleaned HTML or, in logging-only mode, the stripped input after logging the
 * violations, and caches filtered values for the life of the request.
 */
package com.lorvevik.security.xss;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.log.LorvevikLogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class AntiSamyFilter implements Filter {

	private static final ILorvevikLogger logger = LorvevikLogFactory
			.getLogger(AntiSamyFilter.class);

	// fully qualified path of the config file
	private static final String DEFAULT_CONFIG_FILE = "/opt/cc/etc/ui/AntiSamyFilter.properties";

	// mode flags
	private static final String FILTERING_FLAG = "Filtering";
	/**
	 * Selects the mode that scans and logs violations but hands back values not cleaned by
	 * AntiSamy; like FILTERING_FLAG it is matched ignoring case.
	 */
	private static final String LOGGING_FLAG = "Logging";

	// my host name
	private String myHostName = null;

	// Parser for files related to policy
	private PagePolicyConfig pagePolicyConfig = null;
	/**
	 * Rebuilt on every init or reload and read by doFilter on each request; null until init has
	 * run.
	 */
	private FilteringFlag filteringFlag;
	
	/**
	 * Kept so reload can rerun init with the same init parameters and servlet context.
	 */
	private FilterConfig filterConfig = null;

	// Class to hold logging and filtering flag
	public class FilteringFlag {
		/**
		 * Set only when both the host check and the prefix check in parseFilteringFlag pass.
		 */
		public boolean filterEnabled = false;
		/**
		 * True only alongside filterEnabled, and only for the Logging prefix.
		 */
		public boolean loggingOnly = false;

		@Override
		public String toString() {
			return "FilteringFlag [filterEnabled=" + filterEnabled
					+ ", loggingOnly=" + loggingOnly + "]";
		}
	}

	public AntiSamyFilter() {
		super();
	}

	/**
	 * Initialize AntiSamyFilter.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		String configFileName = getConfigFileLocation(filterConfig);
		try {
			// The host name must be set before parseFilteringFlag runs, because isHostEnabled
			// compares the configured host list against it; a name given to setHostName is kept.
			if (myHostName == null) {
				myHostName = getHostName();
			}
			logger.info("loading config from (config.file): " + configFileName);
			pagePolicyConfig = new PagePolicyConfig(configFileName,
					filterConfig.getServletContext());
			filteringFlag = parseFilteringFlag(pagePolicyConfig.getMode());

		} catch (Exception e) {
			// Any failure while loading the config or parsing the mode becomes a RuntimeException
			// carrying only the message, so init does not complete and reload fails the same way.
			logger.error("Error initializing AntiSamyFilter: " + e.getMessage());
			logger.error("Make sure the config file is here: "
					+ configFileName);
			throw new RuntimeException("Error initializing AntiSamyFilter: "
					+ e.getMessage());
		}
	}
	
	/**
	 * Reruns init with the stored FilterConfig, rereading the config file and mode; the host name
	 * from the first run is kept because it is no longer null.
	 */
	public void reload() throws Exception {
		init(filterConfig);
	}

	private String getConfigFileLocation(FilterConfig filterConfig) {
		// init param takes priority token
		String configFileName = filterConfig.getInitParameter("config.file");

		// Default to file specified in DEFAULT_CONFIG_FILE
		if (configFileName == null) {
			configFileName = DEFAULT_CONFIG_FILE;
		}
		return configFileName;
	}

	/**
	 * Returns the local host name cut at the first dot, e.g. web1.prod.local becomes web1, so the
	 * configured host list must use short names.
	 */
	private String getHostName() throws UnknownHostException {
		String hostName = InetAddress.getLocalHost().getHostName();

		int index = hostName.indexOf('.');
		if (index != -1) {
			hostName = hostName.substring(0, index);
		}
		return hostName;
	}

	/**
	 * Overrides the detected name; it takes effect at the next init or reload, since init only
	 * looks the name up while it is still null.
	 */
	public void setHostName(String hostName) {
		myHostName = hostName;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// When filtering is off for this host or mode, the request goes down the chain unwrapped.
		if (filteringFlag.filterEnabled) {
			// Only full filtering mode marks the request: a policy lookup with a placeholder
			// parameter name tells whether the page has a policy at all, and if so the
			// is.filtering attribute is set to true.
			if (!filteringFlag.loggingOnly) {
				// checks whether a policy applies to the requested page
				Policy policy = pagePolicyConfig.getPagePolicy(
						"doesnotmatter.foobar", (HttpServletRequest) request);

				if (policy != null) {
					// mark the request as being filtered
					request.setAttribute(
							"AntiSamyFilter.is.filtering", true);
				}
			}

			// Logging-only mode still wraps the request, so violations get logged even though
			// AntiSamy's cleaned output is not used.
			AntiSamyRequestWrapper wrapped = new AntiSamyRequestWrapper(
					(HttpServletRequest) request, pagePolicyConfig,
					filteringFlag.loggingOnly);
			chain.doFilter(wrapped, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	// Parse the Filtering flag and the Host information. This method also
	// returns if the Host will have filtering enabled or not
	private FilteringFlag parseFilteringFlag(String flag) {
		FilteringFlag filteringFlag = new FilteringFlag();
		boolean enabled = false, classEnabled = false;
		String preFix = "";
		
		// The mode has the form Prefix:hosts, e.g. Logging:web1, web2 gives prefix Logging and
		// host list web1, web2. Without a colon pos is -1, the prefix stays empty and the whole
		// string is taken as the host list, so filtering ends up off; a leading colon likewise
		// leaves the prefix empty.
		int pos = flag.indexOf(":");
		if (pos > 0) {
			preFix = flag.substring(0, pos);
		}
		
		classEnabled = isHostEnabled(flag.substring(pos + 1));
		
		// Example: Filtering:ALL yields filterEnabled true and loggingOnly false; Logging:web2 on
		// host web2 yields both true; Debug:ALL yields both false.
		enabled = classEnabled && (preFix.equalsIgnoreCase(FILTERING_FLAG) || preFix.equalsIgnoreCase(LOGGING_FLAG));
		
		logger.debug("AntiSamyfilter enabled: " + (enabled));
		filteringFlag.loggingOnly = enabled && (preFix.equalsIgnoreCase(LOGGING_FLAG));
		filteringFlag.filterEnabled = enabled;
		logger.info("Mode flag " + flag + "->" + filteringFlag.toString());
		return filteringFlag;
	}

	/**
	 * Checks whether filtering is enabled for this host.
	 * 
	 * @param enabledFor
	 * @return true or false depending on if filtering enabled for me.
	 */
	private boolean isHostEnabled(String enabledFor) {
		boolean hostIsEnabled = false;
		String[] hosts = enabledFor.split(",");
		// ALL must be the entire host part, ignoring case; otherwise each comma-separated entry is
		// trimmed and compared ignoring case with the short host name, so ALL inside a longer list
		// matches only a host named ALL.
		if (!enabledFor.equalsIgnoreCase("ALL")) {
			for (String one : hosts) {
				if (one.trim().equalsIgnoreCase(myHostName)) {
					hostIsEnabled = true;
					break;
				}
			}
		} else {
			hostIsEnabled = true;
		}
		logger.info("my host name: " + myHostName + "; enabled?: " + hostIsEnabled);
		return hostIsEnabled;
	}

	@Override
	public void destroy() {
	}

	
	/**
	 * Wraps one request, so its cache of filtered values lives only as long as that request; every
	 * parameter accessor goes through getParameterValues.
	 */
	private final static class AntiSamyRequestWrapper extends
			HttpServletRequestWrapper {

		private static final ILorvevikLogger logger = LorvevikLogFactory
				.getLogger(AntiSamyRequestWrapper.class);

		// track parameters that have already been filtered
		private Map<String, String[]> alreadyFilteredParams = new HashMap<String, String[]>();
		/**
		 * Copied from FilteringFlag.loggingOnly; when true, cleanValue logs violations but returns
		 * its control-stripped input.
		 */
		private boolean logginOnly = false;
		private final PagePolicyConfig pagePolicyConfig;

		public AntiSamyRequestWrapper(HttpServletRequest request,
				PagePolicyConfig pagePolicyConfig, boolean loggingOnly) {
			super(request);
			this.logginOnly = loggingOnly;
			this.pagePolicyConfig = pagePolicyConfig;
		}

		/**
		 * Gets the parameter map filtered by AntiSamy
		 * 
		 * @return unmodifiable map with filtered values of the current
		 *         parameters.
		 */
		@Override
		public Map getParameterMap() {
			// Builds a fresh map by sending each name through getParameterValues, which also fills
			// the cache; names without a policy map to the raw values.
			Map<String, String[]> paramMap = new HashMap<String, String[]>();
			Enumeration<String> names = super.getParameterNames();
			for (String name : Collections.list(names)) {
				paramMap.put(name, this.getParameterValues(name));
			}
			return Collections.unmodifiableMap(paramMap);
		}

		/**
		 * Gets the parameter filtered by AntiSamy
		 * 
		 * @return filtered value of the parameter with first string in case of
		 *         multiple values for the key.
		 */
		@Override
		public String getParameter(String name) {
			// Returns the first filtered value, or null when the parameter is absent or has no
			// values.
			String[] values = this.getParameterValues(name);
			if (null != values && values.length >= 1)
				return values[0];
			else
				return null;
		}

		/**
		 * Gets the parameter values filtered by AntiSamy
		 * 
		 * @return filtered value with array of string values of the parameter
		 */
		@Override
		public String[] getParameterValues(String name) {

			// check if we've already handled this param
			if (alreadyFilteredParams.containsKey(name)) {
				// Cache hit: only names that had a policy are stored, so cached values are the
				// filtered ones.
				logger.debug(name
						+ " was already filtered, returning cached results:");
				String[] values = alreadyFilteredParams.get(name);
				if (values != null) {
					for (String one : values) {
						logger.debug("  " + one);
					}
				}
				return values;

			} else {
				logger.debug("filtering parameter " + name);
				String[] values = super.getParameterValues(name);
				// Missing or empty parameters are returned as they are, with no policy lookup and
				// no caching.
				if (values == null || values.length == 0) {
					return values;
				}
				// get AntiSamy policy specific to this page request
				Policy policy = pagePolicyConfig.getPagePolicy(name,
						(HttpServletRequest) super.getRequest());
				// Without a policy the raw values are returned uncached, so each later call looks
				// the policy up again.
				if (policy != null) {
					long start = System.currentTimeMillis();

					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							// Each element of the values array is replaced with its cleaned form
							// before the array is cached.
							values[i] = cleanValue(name, values[i], policy);
						}
					}

					logger.debug("AntiSamy parsing elapsed: "
							+ (System.currentTimeMillis() - start));

					// hold on to filtered values
					alreadyFilteredParams.put(name, values);
				}
				return values;
			}
		}

		private boolean isControlCharsToRemove(char testChar) {
			// Matches ASCII controls 0 to 31 except newline, carriage return and tab, plus DEL
			// (127); && binds tighter than ||, so the 127 check stands alone.
			return testChar <= 31 && testChar != '\n' && testChar != '\r'
					&& testChar != '\t' || testChar == 127;
		}

		private String removeControlChars(String value) {
			// The builder is created at the first removed character, copying the text before it;
			// e.g. a, NUL, b creates it at i 1 holding a, then appends b, giving ab. Input with
			// nothing to remove is returned as the same string.
			StringBuilder builder = null;
			for (int i = 0; i < value.length(); i++) {
				char testChar = value.charAt(i);
				if (isControlCharsToRemove(testChar)) {
					if (builder == null) {
						builder = new StringBuilder(value.length());
						if (i > 0)
							builder.append(value.substring(0, i));
					}
				} else {
					if (builder != null)
						builder.append(value.charAt(i));
				}
			}
			if (builder == null)
				return value;
			else
				return builder.toString();
		}

		private String cleanValue(String name, String value, Policy policy) {
			String retVal;
			try {
				// Control characters are stripped before scanning, so even clean input or
				// logging-only mode returns the value without them.
				value = removeControlChars(value);
				// A new AntiSamy is built for each value, and the scan uses its SAX parser.
				AntiSamy samy = new AntiSamy(policy);
				CleanResults cleanResults = samy.scan(value, AntiSamy.SAX);
				List<String> antiSamyErrors = cleanResults.getErrorMessages();
				if (!antiSamyErrors.isEmpty()) {
					// Violations are detected by a non-empty error list, not by comparing the
					// clean HTML with the input.
					logRequestedPageInfo(name, policy);
					if (logginOnly) {
						logger.info("logging only; violations: \n"
								+ gatherErrorMessage(antiSamyErrors));
						retVal = value;
					} else {
						logger.info("violations: \n"
								+ gatherErrorMessage(antiSamyErrors));
						retVal = cleanResults.getCleanHTML();
					}
				} else {
					logger.debug("value is clean.");
					retVal = value;
				}
			} catch (ScanException e) {
				// Scan and policy failures are rethrown unchecked, so the parameter read that
				// triggered them fails instead of returning a value.
				logger.error("ScanException: " + e.getMessage());
				throw new RuntimeException(e);
			} catch (PolicyException e) {
				logger.error("PolicyException: " + e.getMessage());
				throw new RuntimeException(e);
			}
			return retVal;
		}

		private void logRequestedPageInfo(String name, Policy policy) {
			// Reads raw parameters through super so that logging does not trigger filtering or
			// caching of them; agent.uid falls back to documentId.
			String uri = getRequestURI(), activePage = super
					.getParameter("activepage");
			String action = super.getParameter("action");
			String policyLevel = policy
					.getDirective("antiSamyPolicyLevel");
			String agentUid = super.getParameter("agent.uid");
			if (agentUid == null) {
				agentUid = super.getParameter("documentId");
			}
			logger.info(uri + " (activepage=" + activePage + ",action="
					+ action + ") agent.uid=" + agentUid + ", level="
					+ policyLevel + ", param=" + name);
		}

		/**
		 * Joins the messages, each followed by a newline.
		 */
		private String gatherErrorMessage(List<String> antiSamyErrors) {
			StringBuilder errorMessage = new StringBuilder();
			for (Iterator<String> i = antiSamyErrors.iterator(); i.hasNext();) {
				String oError = i.next();
				errorMessage.append(oError).append("\n");
			}
			return errorMessage.toString();
		}
	}

}
