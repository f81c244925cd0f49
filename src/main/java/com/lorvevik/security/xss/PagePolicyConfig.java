package com.lorvevik.security.xss;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.log.LorvevikLogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

/**
 * Using URL as well as parameter to determine policyId. example
 * 
 * <pre>
 * /xss/productChecker.do?step = 1	local_xss_policy_step1.xml
 * /xss/productChecker.do?step = 2	local_xss_policy_step2.xml
 * /xss/productChecker.do?step = *	local_xss_policy_step1.xml
 * /xss/productChecker.do?step = 2&tt = 3	local_xss_policy_step2tt3.xml
 * /xss/productChecker.do / * / *? * = *	local_xss_policy_step1.xml
 * DEFAULT_POLICY = default_xss_policy.xml
 * 
 * <b>NOTE:</b>: parameter name will not be trimmed, but its value will.
 * </pre>
 * 
 * <p><b>NOTE:</b> Policy list are sorted at initialization time.
 * 
 */
public class PagePolicyConfig
{
    private static final ILorvevikLogger logger = LorvevikLogFactory.getLogger(PagePolicyConfig.class);
    /**
     * Metacharacters escaped when a wildcard rule key is turned into a regex; '*' is left out
     * because buildWildcardPattern turns it into its own pattern.
     */
    private static final char[] REGEXP_SPECIAL_CHAR = "()[]$^-?+.&".toCharArray();
    
    private String          configFile;
    private ServletContext  servletContext;
    
    /**
     * Stays null until init() has read the whole file; findMatchingPage walks this list, and after
     * init() it is the sorted, unmodifiable rule list. init() builds the new configuration aside and
     * sets these fields only once it has read the whole file, so request threads keep the last
     * complete configuration during a reload, and after a failed one.
     */
    private volatile List <PageRule> pageRules = null;
    private volatile Set <String>    excludedParams = null;
    private volatile Set <String>    pageSelectors = null;
    private volatile Map <String, Policy> policies = null;
    private volatile Policy          defaultPolicy = null;
    private volatile String          mode = null;
    
    /**
     * 	<ul>
     * 	<li>
	 * 	policy file name is in the form of POLICY_FILE.policyId
	 *  <li>
	 *  file name has either /WEB-INF prefix for web resource or file:
	 *  <li>
	 *  path/file : relative to working directory of the application, not
	 *  from WEB-INF location.
	 *  <li>
	 *  NOTE: policy file processing is in the exact order as listed in
	 *  configuration file.
	 *  <li>
	 *  PageRule contains URL and corresponding policyId. Order is not important
	 *  here as it will be sorted before used.
     *  </ul>
     * @param configFile
     * @param servletContext
     */
    public PagePolicyConfig(String configFile, ServletContext servletContext) 
    {
    	this.configFile = configFile;
    	this.servletContext = servletContext;
    	init();
    }

    /**
     * Get called from constructor and reload(). Data structures are replaced once the whole file
     * has been read; on an error the previous ones stay.
     */
    private void init()
    {
    	logger.info("Loading AntiSamy Config Properties + " + configFile + " ......");
    	Set <String> newExcludedParams = new HashSet <String> ();
    	Set <String> newPageSelectors = new HashSet <String> ();
    	Policy newDefaultPolicy = null;
    	String newMode = null;
    	
    	BufferedReader reader = null;
		try
		{
	    	URL resource = getResource(configFile, servletContext);
			reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));
			
			List <PageRule> tempPageConfigs = new ArrayList <PageRule> ();
			List <String []> policyFiles = new ArrayList <String []> ();
			String defaultPolicyId = null;
			// Counts only lines that hold a setting, because it is incremented after blank and
			// comment lines are skipped, so it is a rule sequence number and not a file line
			// number; MatchOrdering uses it as a tie-breaker.
			int lineNum = 1;
			
			String line = null;
			int idx;
			String key;
			String value;
	        
			while ( (line = reader.readLine()) != null)
			{
	            line = line.trim();

	            // Blank lines and lines starting with '#' or '!' are skipped, as in a properties
	            // file.
	            if (line.equals("") || line.startsWith("#") || line.startsWith("!"))
	            {
	            	continue;
	            }
	            
                logger.info(line);
	            
				// Splits at the first '=', so a key can never contain '=' while a value may; every
				// remaining line must contain '=' or substring throws.
				idx = line.indexOf("=");
	            key = line.substring(0, idx).trim();	// trim trailing spaces
	            value = line.substring(idx + 1).trim();	// trim leading spaces

	            // Prefix match, so EXCLUDE_PARAM, EXCLUDE_PARAM1 and so on all add one parameter
	            // name each; repeated keys are fine because lines are read raw.
	            if (key.startsWith("EXCLUDE_PARAM"))
	            {
	        		newExcludedParams.add(value);
	            }
	            else if (key.startsWith("POLICY_FILE."))
	        	{
	        		// Stores [policyId, file]; "POLICY_FILE.step1=/WEB-INF/p1.xml" gives ["step1",
	        		// "/WEB-INF/p1.xml"].
	        		policyFiles.add(new String[]{
	        			key.substring("POLICY_FILE.".length()), value});
	        	}
	            else if (key.equals("DEFAULT_POLICY"))
	        	{
	            	defaultPolicyId = value;
	        	}
	            else if (key.equals("MODE"))
	        	{
	            	newMode = value;
	        	}
	        	else
	        	{
	        		// Any other key is a page rule; building it also records parameter-based page
	        		// selectors in pageSelectors.
	        		tempPageConfigs.add(createPageRule(key, value, lineNum, newPageSelectors));
	        	}
	            lineNum++;
	        }
	        
	        // Policies are resolved only after every line is read, so DEFAULT_POLICY and page
	        // rules may name a policyId defined further down the file.
	        Map <String, Policy> newPolicies = loadPolicies(policyFiles, servletContext);
	        verifyPolicyReferences(tempPageConfigs, newPolicies);
	        
			if (defaultPolicyId != null)
			{
		        newDefaultPolicy = newPolicies.get(defaultPolicyId);
		        
		        if (newDefaultPolicy == null)
		        {
		        	throw new RuntimeException("Default policy " + defaultPolicyId +
		        		" does not point to a valid policy reference.");
		        }
			}
	        
			// page selector parameters themselves are never filtered
			newExcludedParams.addAll(newPageSelectors);
			
			// Must run before pageRules is published: findMatchingPage returns the first match, so
			// this order alone decides precedence.
			Collections.sort(tempPageConfigs, new MatchOrdering());
			
			if (newMode == null)
			{
				// Used when the file has no MODE line.
				newMode = "filtering:all";
			}

			excludedParams = newExcludedParams;
			pageSelectors = newPageSelectors;
			policies = newPolicies;
			defaultPolicy = newDefaultPolicy;
			mode = newMode;
			pageRules = Collections.unmodifiableList(tempPageConfigs);

		}
		catch (IOException e)
		{
			throw new RuntimeException("Unable to load properties from " + configFile, e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException("Unable to close file: " + configFile, e);
				}
			}
		}
    }
    
    /**
     * Throw error when a policyId referenced by a page rule is not defined in any of POLICY_FILE statement.
     * Such policyId might be typo error or mis-configuration which should be spot at early stage.
     * 
     * @param pageConfigs
     * @param policyFiles
     */
    private void verifyPolicyReferences(List <PageRule> pageConfigs, Map <String, Policy> policyFiles)
    {
    	for (PageRule one : pageConfigs)
        {
        	// "ignore", in any case, is a reserved policyId that needs no POLICY_FILE entry.
        	if (!one.policyId.equalsIgnoreCase("ignore") && !policyFiles.containsKey(one.policyId))
        	{
        		throw new RuntimeException("Policy id " + one.policyId + " is reference but is not defined.");
        	}
        }
    }
    
    /**
     * Allow both - 1: web-inf based resource, and
     * 2: file path. ServletContext.getResource() return null if resource does not exist.
     * 
     * @param file
     * @param sc
     * @return
     */
    private URL getResource(String file, ServletContext sc)
    {
    	try
    	{
        	// Only "/WEB-INF/" paths go through the servlet context; anything else becomes a file
        	// URL relative to the working directory, e.g. "conf/xss.properties" becomes
        	// "file:conf/xss.properties".
        	if (file.startsWith("/WEB-INF/"))
        	{
    	    	return sc.getResource(file);
        	}
        	else
        	{
				return new URL("file:" + file);
        	}
    	}
    	catch (MalformedURLException e)
    	{
    		throw new RuntimeException("Invalid file location: " + file);
    	}
    }
    
    /**
     * generate map of key-value(PolicyId, Policy instance) pairs.
     * 
     * @param policyFiles
     * @param servletContext
     * @return
     */
    private Map <String, Policy> loadPolicies(List <String []> policyFiles, ServletContext servletContext)
    {
        Map <String, Policy> loadPolicies = new HashMap <String, Policy> ();
        String policyId;
        String file;
        
        for (String [] one : policyFiles)
        {
        	policyId = one[0];
        	file = one[1];
        	
        	// A policyId given twice keeps the file named last.
        	loadPolicies.put(policyId, loadOnePolicy(servletContext, file));
        }
        
    	return loadPolicies;
    }

    private Policy loadOnePolicy(ServletContext servletContext, String file)
	{
		try
		{
	    	URL resource = getResource(file, servletContext);
	    	
	    	// Only a missing servlet resource shows up here; a file: URL is never null at this
	    	// point.
	    	if (resource == null)
	    	{
	    		throw new RuntimeException(file + " policy file does not exist.");
	    	}
	    	
	    	return Policy.getInstance(resource);
		}
		catch (PolicyException pe)
		{
			throw new RuntimeException("Policy file error: " + pe.getMessage());
		}
	}
    
    /**
     * Returns the request path without context path or query string, e.g. "/app/xss/p.do" under
     * context "/app" gives "/xss/p.do".
     */
    private String getUriToTest(HttpServletRequest request)
    {
    	// prefer the original request uri of a forwarded request.
    	// If not available, go back to the direct request uri.
        String uriToTest = (String) request.getAttribute("javax.servlet.forward.request_uri");
        String contextPath = null;
        
        if (uriToTest == null)
        {
        	uriToTest = request.getRequestURI();
        	contextPath = request.getContextPath();
        }
        else
        {
        	contextPath = (String) request.getAttribute("javax.servlet.forward.context_path");
        }
        
        // strip the context path; for the root context it is "" instead of null
        if (contextPath != null && !contextPath.equals("") && uriToTest.startsWith(contextPath))
        {
        	uriToTest = uriToTest.substring(contextPath.length());
        }

        return uriToTest;
    }

    /**
     * Return null instead of default policy in following cases: 
     *  1: request parameter is suppose to be excluded in the configuration. 
     *  This includes the pageSelectors defined in configuration.
     *  2: matching page rule is "ignore".
     * If no PageRule matches, the default policy is returned.
     * 
     * @param paramName
     * @param request
     * @return
     */
    public Policy getPagePolicy(String paramName, HttpServletRequest request)
    {
    	// Checked first, so excluded names, page selector names included, never reach rule
    	// matching.
    	if (excludedParams.contains(paramName))
    	{
    		return null;
    	}

    	String uriToTest = getUriToTest(request);
        // Rules are tried against the bare path and against "path?paramName", so the part after
        // '?' in a rule key names the parameter being filtered, not a query string.
        String uriPolicyId = getUriPagePolicy(paramName, uriToTest);
    	
        String [] pageSelectors = getPageSelectors();
        List <String> currPageSelectors = new ArrayList <String> ();
        
		// Each non-empty selector becomes "name(value)", e.g. step=2 gives "step(2)", the same
		// form used in rule keys.
		for (String t : pageSelectors)
		{
			String value = request.getParameter(t);
			if (value != null && !value.equals(""))
			{
				currPageSelectors.add(t + "(" + value + ")");
			}
		}

		String pagePolicyId = null;
		if (currPageSelectors.size() > 0)
		{
			// normalize sorts the entries, so the order of selectors in the request does not
			// matter.
			pagePolicyId = getPagePolicy(paramName, currPageSelectors.toArray(new String[0]));
		}
        
        // uri-based "ignore" is still respected, regardless what pageSelector would generate.
        // similar for page based "ignore".
        if ((uriPolicyId != null && uriPolicyId.equalsIgnoreCase("ignore")) ||
			(pagePolicyId != null && pagePolicyId.equalsIgnoreCase("ignore")))
        {
        	return null;
        }

        // uri-based policy takes precedence over page selector based policy
        String id = null;
        
        if (uriPolicyId == null)
        {
        	id = pagePolicyId;
        }
        else
        {
        	id = uriPolicyId;
        }
        
		// A non-null id is never "ignore" here and was checked against policies at load time;
		// defaultPolicy is null when no DEFAULT_POLICY was configured.
		if (id != null)
		{
			return policies.get(id);
		}
		else
		{
			return defaultPolicy;
		}
    }
    
    public void reload()
    {
    	init();
    }
    
    public String getMode()
    {
    	return mode;
    }
    
    /**
     * normalize trims and sorts pageParams in place.
     */
    private String getPagePolicy(String requestParam, String... pageParams)
    {
    	String pageSelector = normalize(pageParams);
    	
    	return findMatchingPage(pageSelector, requestParam);
    }

    private String getUriPagePolicy(String requestParam, String uri)
    {
        return findMatchingPage(uri, requestParam);
    }
    
    private String[] getPageSelectors()
    {
    	return pageSelectors.toArray(new String[0]);
    }
    
    /**
     * Example:
     * <pre>
     * /xss/productChecker.do?step = 1	local_xss_policy_step1.xml
     * /xss/productChecker.do / * / *? * = * config.xml
     * </pre>
     * @param key
     * @param value
     * @param lineNum
     * @param pageSelectors collects the names of parameter based page selectors
     * @return
     */
    private PageRule createPageRule(String key, String value, int lineNum, Set <String> pageSelectors)
    {
    	String param = null;	// including key-value pair
    	String pageSelectorKey = key;
    	// Only the first '?' splits the key: the part before it is a path or a selector list, the
    	// part after it is a parameter name; a trailing '?' with nothing after leaves param null.
    	int idx = key.indexOf("?");
    	
    	if (idx != -1)
    	{
    		pageSelectorKey = key.substring(0, idx);
        	if (key.length() > idx + 1)
        	{
        		param = key.substring(idx + 1);
        	}
    	}
    	
    	// For a selector list this sorts the '&'-separated entries; a path without '&' comes back
    	// trimmed.
    	String normalizeMatchStr = normalizeKey(pageSelectorKey);
    	
    	// keys not starting with "/" are parameter based page selectors
    	if (!pageSelectorKey.startsWith("/"))
    	{
    		buildPageSelector(pageSelectorKey, pageSelectors);
    	}
    	
    	if (hasWildcards(param, normalizeMatchStr))
    	{
    		Pattern pagePattern = buildPagePattern(normalizeMatchStr, param);
    		return new PageRule(lineNum, key, null, pagePattern, value);
    	}
    	else
    	{
    		// exact path-based match should have normalizeMatchStr as the key.
    		if (param != null)
    		{
            	// Re-appends "?param" so the exact string matches the "pageSelector?requestParam"
            	// form compared in findMatchingPage.
            	normalizeMatchStr = normalizeMatchStr + "?" + param;
    		}
    		
    		return new PageRule(lineNum, key, normalizeMatchStr, null, value);
    	}
    }
    
    /**
     * Example: <b>settings.tool.selection(createItem)&amp;settings.searchId(1001)&amp;item.id(2002)</b><br>
     * <pre>
     * pageSelectorKey.split("&") : 
     * 		settings.tool.selection(createItem) 
     * 		settings.searchId(1001)
     * 		item.id(2002)
     * </pre>
     * @param pageSelectorKey
     * @param pageSelectors collects the names
     */
    private void buildPageSelector(String pageSelectorKey, Set <String> pageSelectors)
    {
    	// Only entries containing '(' add a name; e.g. "step(2)&tt(3)" adds "step" and "tt".
    	String[] tokens = pageSelectorKey.split("&");
    	int idx;
    	
    	for (String t : tokens)
    	{
    		idx = t.indexOf("(");
    		if (idx != -1)
    		{
    			pageSelectors.add(t.substring(0, idx).trim());
    		}
    	}
    }
    
    private boolean hasWildcards(String param, String normalizeMatchStr)
    {
		return normalizeMatchStr.indexOf('*') != -1 ||
	    	(param != null && param.indexOf('*') != -1);
    }
    
    private Pattern buildPagePattern(String pageMatchStr, String param)
    {
        String patternStr = buildWildcardPattern(pageMatchStr);
        if (param != null)
        {
    		// The '?' between page and parameter is escaped so it matches literally.
    		patternStr +=  "\\?" + buildWildcardPattern(param);
        }
        
        try
        {
        	return Pattern.compile("^" + patternStr + "$");
        }
        catch (PatternSyntaxException pse)
        {
        	throw new RuntimeException("PagePolicyConfig: Cannot compile '" + patternStr + "' to pattern.");
        }
    }
   
    // Escaping special characters "()[]$^-?+.&" by preceding them with '\'.
    // Other characters are kept as they are; '*' matches anything except '/' and '?'.
    private String buildWildcardPattern(String normalizedKey)
    {
        StringBuilder b = new StringBuilder();
        boolean isSpecial;
        
        for (char c : normalizedKey.toCharArray())
        {
        	if (c == '*')
        	{
        		b.append("[^/?]*");
        	}
        	else
        	{
        		isSpecial = false;
        		
        		for (char sp : REGEXP_SPECIAL_CHAR)
        		{
        			if (c == sp)
        			{
        				b.append('\\').append(sp);
        				isSpecial = true;
        				break;
        			}
        		}
        		
        		if (!isSpecial)
        		{
        			b.append(c);
        		}
        	}
        }
        
        return b.toString();
    }
    
    /**
     * Sort of parameters key so that same key can map to exact same string for testing.
     * <br>This should work for parameter format: <b>k1 = v1&amp;k2 = v2&amp;...</b>
     * <br>e.g. "ENTRIES_FOR_PAGE = 10&PAGE_NUMBER = 3" and 
     * "PAGE_NUMBER = 3&ENTRIES_FOR_PAGE = 10" map to the same string.
     * @param key
     * @return normalized key.
     */
    private String normalizeKey(String key)
    {
    	String[] params = key.split("&");
    	return normalize(params);
    }
    
    private String normalize(String[] params)
    {
        for (int i = 0; i < params.length; i++)
        {
        	// Trims the caller's array in place.
        	params[i] = params[i].trim();
        }
        
        // Arrays.asList is backed by params, so this sorts the array itself: ["b(2)", "a(1)"]
        // gives "a(1)&b(2)".
        Collections.sort(Arrays.asList(params));
        StringBuilder str = new StringBuilder();
        
        for (int i = 0; i < params.length; i++)
        {
        	str.append(params[i]).append("&");
        }
        
        // For an empty array nothing was appended, so nothing is removed.
        if (str.length() > 1)
        {
        	str.setLength(str.length() - 1);	// remove trailing "&"
        }
        
        return str.toString();
    }
    
    /**
     * 	Returns the policyId of the first sorted rule matching the pageSelector,
     * 	either alone or combined with the request parameter, by exact string or by pattern.
     * 
     * @param pageSelector
     * @param requestParam
     * @return
     */
    private String findMatchingPage(String pageSelector, String requestParam)
    {
    	String result = null;
    	
    	// First match in sorted order wins; a rule may match the whole page or only the one
    	// request parameter.
    	for (PageRule one : pageRules)
        {
               if ((one.matchStr != null && (one.matchStr.equals(pageSelector) ||
            		one.matchStr.equals(pageSelector + "?" + requestParam))) ||
            	(one.uriPattern != null && (one.uriPattern.matcher(pageSelector).matches() ||
            	  one.uriPattern.matcher(pageSelector + "?" + requestParam).matches())))
               {
                     result = one.policyId;
                     break;
               }
        }
    	
    	return result;
    }
    
    /**
     * createPageRule sets exactly one of matchStr and uriPattern; the other is null.
     */
    private class PageRule
    {
    	public int    lineNum;
    	public String key;
    	public String matchStr;		// NOT NULL : matching by string (excluding context path)
    	public Pattern   uriPattern;   // NOT NULL : matching by Pattern
    	public String policyId;
    	
    	/**
    	 * 	key, matchStr and pattern is also defined for file mapping. While uriPattern 
    	 * is also setup for page matching, it is better to have a full set of original string
    	 * as given.
    	 * 
    	 * @param lineNum
    	 * @param key
    	 * @param matchStr
    	 * @param uriPattern
    	 * @param value
    	 */
    	public PageRule(int lineNum, String key, String matchStr, Pattern uriPattern, String value)
    	{
    		this.lineNum = lineNum;
    		this.key = key;
    		this.matchStr = matchStr;
    		this.uriPattern = uriPattern; 
    		// The policyId may be "ignore".
    		this.policyId = value;
    	}

		@Override
		public String toString()
		{
			return "PageConfig [lineNum=" + lineNum + ", key=" + key
					+ ", matchStr=" + matchStr + ", uriPattern=" + uriPattern
					+ ", policyId=" + policyId + "]";
		}
    }

    /**
     * <ul>
     * <li>Sequence of sorting:
		 * <ul>
		 * <li>Non-wildcard matching policy is compared *ALWAYS* ahead of wildcard policy.
		 * <li>Longer policy is compared ahead of shorter policy rule.
		 * <li>Among non-wildcard rules of equal length, policy defined first will have higher priority 
		 * </ul>
		 * <li>With this, anything that matches the specific pattern will always be tested before matching 
		 * the generic pattern. 
     * </ul>
     */
    private class MatchOrdering implements Comparator <PageRule>
    {
    	/**
    	 *  @return
    	 *  	a negative value if src is to be tested before agst, 
    	 *  	0 if both are equal, 
    	 *  	and a positive value if src is to be tested after agst.
    	 */
    	public int compare(PageRule src, PageRule agst)
    	{
    		// PageRule does not override equals, so this is an identity test.
    		if (src == agst || src.equals(agst))
    		{
    			return 0;
    		}
    		
    		// Uses the raw key, not the normalized match string, for both the wildcard test and
    		// the length.
    		int srcIdx = src.key.indexOf('*');
    		int agstIdx = agst.key.indexOf('*');
    		
    		if (srcIdx == -1 && agstIdx != -1)
    		{
    			return -1;
    		}
    		
    		if (srcIdx != -1 && agstIdx == -1)
    		{
    			return 1;
    		}
    		
    		// Longer key first: "/a/b.do" (7) against "/a.do" (5) gives 5 - 7 = -2, so "/a/b.do"
    		// is tested first.
    		int diff = agst.key.length() - src.key.length();
    		
    		if (0 == diff && srcIdx == -1 && agstIdx == -1)
    		{
    			return src.lineNum - agst.lineNum;
    		}
    		
    		// Wildcard rules of equal length return 0; Collections.sort is stable, so they keep
    		// their file order.
    		return diff;
    	}
	}
}
