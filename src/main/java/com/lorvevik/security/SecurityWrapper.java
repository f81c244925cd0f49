package com.lorvevik.security;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.ValidationException;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class SecurityWrapper extends org.owasp.esapi.filters.SecurityWrapper implements Filter
{

    // ---------- member variables ----------
    private final Logger log = ESAPI.getLogger(this.getClass()); 

    /** allowable content root - default WEB-INF */
    private String allowableResourcesRoot = "WEB-INF";
    
    /** the filter config instance passed to init **/
    private FilterConfig filterConfig = null;

    /** determines whether this filter should do anything - default is on */
    protected boolean enabled = true;
    
    /** flag to indicate that AntiSamy should be used for validation */
    private boolean doAntiSamyCheck = true;

    /** flag to indicate that the OWASP ESAPI should be used for validation */
    private boolean doEsapiCheck = true;

    /** flag to indicate that all incoming cookies and headers should be checked for attacks *and* replaced with safe equivalents. **/
    private boolean doHeaderCheck = true;
    
    /** flag to indicate caching should be on or off */
    private boolean doCache = false;
    
    /** whether to return the original input or not */
    private boolean returnOriginals = false;
    
    /** the attribute name to store validation errors in */
    private String ERRORS = "OWASP_VALIDATION_ERRORS";

    /** the properties file to use to load configuration from */
    private String propertiesFileLocation = "/WEB-INF/classes/securityWrapper.properties";
    
    /** properties object to load configuration into */
    private Properties properties = new Properties(); 

    /** the (parameter/rule name) -> filename of the policy file  mappings */
    private MultiKeyMap CONFIGURATION = new MultiKeyMap();

    /** a map from filenames -> policy objects to avoid repeated performance hit of re-reading policy files; shared by request threads */
    private Map<String,Policy> ANTISAMY_POLICIES = new ConcurrentHashMap<String,Policy>();

    /** support wildcarding of parts of the URI - using 'regexp' -> original URI */
    private Map<Pattern,String> WILDCARD_URIS 
        = new HashMap<Pattern,String>();

    /** support wildcarding of parameter names - using 'uri' -> 'name,name,...' */
    private MultiValueMap WILDCARD_PARAMS 
        = MultiValueMap.decorate(new HashMap<String,Set<String>>(), HashSet.class);
    
    // ---------- static constants ----------
    /** ignore the HTTP parameter (do not validate but also do not print warnings) */
    public static final String IGNORE   = "ignore";
    
    /** output the original input */
    public static final String ORIGINAL = "original";
    
    /**
     * {@inheritDoc}
     * Initializes the filter and stores this filter instance as a servlet context attribute named after the filter
     */
    public void init(FilterConfig filterConfig)
        throws ServletException
    {
        this.filterConfig = filterConfig;
        
        // load 'enabled'
        this.enabled = loadInitParameter(filterConfig, "enabled", enabled);
        log.info(Logger.EVENT_SUCCESS, "enabled: " + enabled);
        if ( !this.enabled ) {
            log.warning(Logger.SECURITY_FAILURE, "WARNING: SecurityWrapper filter is not enabled!");
        }

        // load 'doAntiSamyCheck'
        this.doAntiSamyCheck = loadInitParameter(filterConfig, "doAntiSamyCheck", doAntiSamyCheck);
        log.info(Logger.EVENT_SUCCESS, "doAntiSamyCheck: " + doAntiSamyCheck);
        
        // load 'doEsapiCheck'
        this.doEsapiCheck = loadInitParameter(filterConfig, "doEsapiCheck", doEsapiCheck);
        log.info(Logger.EVENT_SUCCESS, "doEsapiCheck: " + doEsapiCheck);
        
        // load 'doHeaderCheck'
        this.doHeaderCheck = loadInitParameter(filterConfig, "doHeaderCheck", doHeaderCheck);
        log.info(Logger.EVENT_SUCCESS, "doHeaderCheck: " + doHeaderCheck);

        // load 'doCache'
        this.doCache = loadInitParameter(filterConfig, "doCache", doCache);
        log.info(Logger.EVENT_SUCCESS, "doCache: " + doCache);

        // load 'returnOriginals'
        this.returnOriginals = loadInitParameter(filterConfig, "returnOriginals", returnOriginals);
        log.info(Logger.EVENT_SUCCESS, "returnOriginals: " + returnOriginals);

        // load 'ERRORS'
        this.ERRORS = loadInitParameter(filterConfig, "errors.attribute.name", ERRORS);
        log.info(Logger.EVENT_SUCCESS, "errors.attribute.name: " + ERRORS);

        // load 'allowableResourcesRoot'
        this.allowableResourcesRoot = loadInitParameter(filterConfig, "allowableResourcesRoot", allowableResourcesRoot);
        log.info(Logger.EVENT_SUCCESS, "allowableResourcesRoot: " + allowableResourcesRoot);

        try {
            // load 'propertiesFileLocation' and configuration file
            this.propertiesFileLocation = loadInitParameter(filterConfig, "securityWrapper.properties", propertiesFileLocation);
            if ( !propertiesFileLocation.startsWith("/WEB-INF/") ) {
                propertiesFileLocation = "/WEB-INF/" + propertiesFileLocation;
                propertiesFileLocation = this.propertiesFileLocation.replace("//", "/");
            }
            loadConfiguration();
        }
        catch( IOException ioe ) {
            log.fatal(Logger.SECURITY_FAILURE, "Unable to load properties file!", ioe);
            throw new ServletException("SecurityWrapper initialization failed." );
        }

        // store the filter instance
        filterConfig.getServletContext().setAttribute(filterConfig.getFilterName(), this);
    }
    
    /**
     * Loads the filter configuration from the properties file stored in WEB-INF
     * @throws IOException
     */
    private void loadConfiguration() throws IOException
    {
        log.info(Logger.SECURITY_SUCCESS, "Loading security configuration from: " + propertiesFileLocation);
        log.debug(Logger.EVENT_SUCCESS, "properties: " + properties);
        
        if ( filterConfig == null ) {
            log.error(Logger.SECURITY_FAILURE, "Error: Unable to load configuration - filter not initialized.");
            throw new IOException("Error: Unable to load configuration - filter not initialized.");
        }
        
        // reload
        properties = new Properties();
        try ( InputStream in = filterConfig.getServletContext().getResourceAsStream(propertiesFileLocation) ) {
            if ( in == null ) throw new FileNotFoundException(propertiesFileLocation);
            properties.load( in );
        }
        
        // reset everything
        CONFIGURATION = new MultiKeyMap();
        ANTISAMY_POLICIES = new ConcurrentHashMap<String, Policy>();
        WILDCARD_URIS = new HashMap<Pattern, String>();
        WILDCARD_PARAMS = 
            MultiValueMap.decorate(new HashMap<String, Set<String>>(), HashSet.class);

        // print configuration
        log.debug(Logger.EVENT_SUCCESS, "Parsing properties file...");
        log.debug(Logger.EVENT_SUCCESS, "URI/activepage | param | policy");
        for( String name : properties.stringPropertyNames() ) {
            
            // parameters made for ALL pages
            if ( name.startsWith("?")) {
                String parameterName = name.substring(1);
                String policy = properties.getProperty(name);
                CONFIGURATION.put(null, parameterName, policy);
                log.debug(Logger.EVENT_SUCCESS, "ALL | " + parameterName + " | " + policy);
            }
            else {
                // parse the properties
                String[] split = name.split("\\?");
                String uri = split[0];
                String parameterName = (split.length>1) ? split[1] : null;
                
                if ( uri != null && uri.contains("*") ) {
                    log.debug(Logger.EVENT_SUCCESS, "WILDCARD URI! " + uri);
                    
                    String regex = "^" + uri.replace("*", ".*") + "$";
                    Pattern pattern = Pattern.compile(regex);
                    WILDCARD_URIS.put(pattern, uri);
                }
                
                if ( parameterName != null && parameterName.endsWith("*") ) {
                    parameterName = parameterName.substring(0, parameterName.length()-1);

                    log.debug(Logger.EVENT_SUCCESS, "WILDCARD PARAM! " + parameterName);
                    WILDCARD_PARAMS.put(uri, parameterName);
                }

                // always add configurations to CONFIGURATION for regular URIs
                String policy = properties.getProperty(name);
                CONFIGURATION.put(uri, parameterName, policy);
                log.debug(Logger.EVENT_SUCCESS, uri + " | " + parameterName + " | " + policy);
            }
        }
        log.debug(Logger.EVENT_SUCCESS, "...done.");
        
        // make sure to reset ESAPI configuration too
        ESAPI.override(new DefaultSecurityConfiguration());
    }

    /**
     * Reloads the filter properties and resets the ESAPI configuration
     * @return {@code true} on success
     */
    public boolean reloadConfiguration() {
        log.warning(Logger.EVENT_SUCCESS, "Reloading security configuration");
        try {
            loadConfiguration();
            // SUCCESS
            return true;
        } catch( IOException ioe ) {
            log.error(Logger.SECURITY_FAILURE, "Unable to reload filter properties from: " +propertiesFileLocation, ioe);
            return false;
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if ( !isEnabled() ) {
            chain.doFilter(request, response);
            return;
        }
        
        if ( !(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }

        try {            
            // use UTF-8 for the response
            response.setCharacterEncoding("UTF-8");
            HttpServletRequest hrequest = (HttpServletRequest)request;
            HttpServletResponse hresponse = (HttpServletResponse)response;
            
            SecurityWrapperRequest secureRequest = new SecurityWrapperRequest(hrequest);
            secureRequest.setAllowableContentRoot( allowableResourcesRoot );
            
            ESAPI.httpUtilities().setCurrentHTTP( secureRequest, hresponse );

            chain.doFilter(ESAPI.currentRequest(), ESAPI.currentResponse() ); // move on to the next filter in the chain    
        }
        catch( Exception e )  {
            log.error(Logger.SECURITY_FAILURE, "Error in SecurityWrapper: " + e.getMessage(), e);
            request.setAttribute("message", e.getMessage() );
            throw e;
        }
        finally {
        	ESAPI.httpUtilities().clearCurrent();
        }
    }
    
    public void destroy() {}
    
    /** 
     * Load an init parameter from either the specified config object, or the servlet context object. 
     * If parameter is defined in neither object, return provided default value.  If parameter is defined
     * in both objects, the parameter in the filter config init object will take precedence.  Values other
     * than "true" or "false" (ignoring case) yield the default value.
     * 
     * @param config
     * @param paramName
     * @param defaultValue
     */
    protected Boolean loadInitParameter( FilterConfig config, String paramName, Boolean defaultValue)
    {
        log.trace(Logger.EVENT_SUCCESS, "Loading init parameter: " + paramName);
        if (config == null) return defaultValue;
        String param = config.getInitParameter(paramName);
        log.trace(Logger.EVENT_SUCCESS, "    value from filter config: " + param);
        if (param == null || "".equals(param.trim())) {
            param = config.getServletContext().getInitParameter(paramName);
            log.trace(Logger.EVENT_SUCCESS, "    value from context config: " + param);
        }
        if ("true".equalsIgnoreCase(param))
            return true;
        if ("false".equalsIgnoreCase(param))
            return false;
        return defaultValue;
    }
    
    /** 
     * Load an init parameter from either the specified config object, or the servlet context object. 
     * If parameter is defined in neither object, return provided default value.  If parameter is defined
     * in both objects, the parameter in the filter config init object will take precedence.
     * 
     * @param config
     * @param paramName
     * @param defaultValue
     */
    protected String loadInitParameter( FilterConfig config, String paramName, String defaultValue)
    {
        log.trace(Logger.EVENT_SUCCESS, "Loading init parameter: " + paramName);
        if (config == null) return defaultValue;
        String param = config.getInitParameter(paramName);
        log.trace(Logger.EVENT_SUCCESS, "    value from filter config: " + param);
        if (isEmpty( param ) )
        {
        	param = config.getServletContext().getInitParameter(paramName);
        	log.trace(Logger.EVENT_SUCCESS, "    value from context config: " + param);
        }
        if (isEmpty( param ) )
        {
            param = defaultValue;
            log.trace(Logger.EVENT_SUCCESS, "    value from default: " + param);
        }
        return param;
    }
    
    /**
     * Invokes trim() on value, then compares against empty string. 
     * If resulting string is empty (""), then this returns true.
     * Returns true for null values.
     *  
     * @param value
     * @return true if value is null or empty (""), false otherwise.
     */
    public static boolean isEmpty( final String value )
    {
        return value == null || value.trim().length() == 0;
    }

    public boolean doAntiSamyCheck() {
        return doAntiSamyCheck;
    }

    public boolean doEsapiCheck() {
        return doEsapiCheck;
    }

    public boolean doHeaderCheck() {
        return doHeaderCheck;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the validation error for the given field.
     * Will return null when the request is not a SecurityWrapperRequest
     * or when no error is recorded for the field.
     * @param request
     * @param fieldName
     * @return
     */
    public String getValidationError( HttpServletRequest request, String fieldName ) {
        if (request instanceof SecurityWrapperRequest) {
            SecurityWrapperRequest secureRequest = (SecurityWrapperRequest)request;
            return secureRequest.getValidationError(fieldName);
        }
        return null;
    }
    
    /**
     * Returns the map of validation errors from the request.
     * Will return null when the request is not a SecurityWrapperRequest.
     * @param request
     * @return
     */
    public static Map<String,String> getValidationErrors( HttpServletRequest request ) {
        if (request instanceof SecurityWrapperRequest) {
            SecurityWrapperRequest secureRequest = (SecurityWrapperRequest)request;
            return secureRequest.getValidationErrors();
        }
        return null;
    }
    
    /**
     * Returns whether the request has validation errors.
     * Will return false when the request is not a SecurityWrapperRequest.
     * @param request
     * @return
     */
    public static boolean hasValidationErrors( HttpServletRequest request ) {
        if (request instanceof SecurityWrapperRequest) {
            SecurityWrapperRequest secureRequest = (SecurityWrapperRequest)request;
            return secureRequest.hasValidationErrors();
        }
        return false;
    }
    
    /**
     * Return the name of the request attribute where validation errors are stored.
     * @return
     */
    public String getValidationErrorsAttributeName() {
        return ERRORS;
    }
    
    /**
     * The Class SecurityWrapperRequest.
     */
    public class SecurityWrapperRequest extends org.owasp.esapi.filters.SecurityWrapperRequest
    {
        // ---------- member variables ----------
        private final Logger log = ESAPI.getLogger(this.getClass()); 
        
        /** validation errors, also stored as a request attribute - this is a Map<String,String> */
        private Map<String,String> errors = new HashMap<String,String>();
        
        /** cache for request parameter */
        private MultiValueMap cache = new MultiValueMap();
        
        /** names of parameters whose values have been validated and cached */
        private Set<String> validatedParameters = new HashSet<String>();

        // ---------- wrapper methods ----------
        
        /**
         * The Constructor.
         * @param request the request
         */
        public SecurityWrapperRequest(HttpServletRequest request) {
            super(request);
            
            // save errors object as a request attribute with the specified name
            request.setAttribute(SecurityWrapper.this.ERRORS, errors);
            
            // some debugging
            log.debug(Logger.EVENT_SUCCESS, "getServletPath()     " + this.getServletPath() );
            log.debug(Logger.EVENT_SUCCESS, "getRequestURI()      " + this.getRequestURI() );
            log.debug(Logger.EVENT_SUCCESS, "getRealServletPath() " + this.getRealServletPath() );
        }
        
        // ----------- public methods on this wrapper -----------
        
        /**
         * Returns the validation error.
         * @param fieldName
         * @return
         */
        public String getValidationError( String fieldName ) {
            return errors.get( fieldName );
        }
        
        /**
         * Returns the map of validation errors
         * @return
         */
        public Map<String,String> getValidationErrors() {
            return errors;
        }

        /**
         * Returns true if validation errors occurred
         * @return
         */
        public boolean hasValidationErrors() {
            return errors.size() > 0;
        }
        
        // ----------- wrapper methods -----------
        
        
        /**
         * Re-casts the wrapped request back to the original HttpServletRequest.
         * @return
         */
        private HttpServletRequest getHttpServletRequest() {
            return (HttpServletRequest)super.getRequest();
        }
        
        /**
         * Scan one value of a parameter via AntiSamy filtering and replace nonSafeHTML with safe.
         * @param parameterName the name of the parameter.
         * @param orig the value to scan.
         * @return The cleaned version of the HTML input.
         */
        private String getValidHtml(String parameterName, String orig, Policy antiSamyPolicy) {
            if ( orig == null ) return null; // if param not set, return null
            String output = null;

            try {
                // validate parameter
                AntiSamy antiSamy = new AntiSamy(antiSamyPolicy);
                CleanResults cleanResults = antiSamy.scan(orig, AntiSamy.SAX);

                // set errorMessage to AntiSamy errors
                List antiSamyErrors = cleanResults.getErrorMessages();                 
    
                // make sure parameter was valid
                if (!antiSamyErrors.isEmpty()) {
                    StringBuilder errorMessage =  new StringBuilder(antiSamyErrors.size() * 128 );
                    for( Object oError : antiSamyErrors ) {
                        errorMessage.append( oError ).append(" ");
                    }
                    errors.put(parameterName, errorMessage.toString());
                }
                
                // get clean HTML
                output = cleanResults.getCleanHTML();
            } 
            catch( PolicyException pe ) {
                log.warning(Logger.SECURITY_FAILURE, "AntiSamy validation of parameter "+parameterName+" failed! " + pe.getMessage() );
                errors.put(parameterName, pe.getMessage());
                output = "";
            }
            catch( ScanException se ) {
                log.warning(Logger.SECURITY_FAILURE, "AntiSamy validation of parameter "+parameterName+" failed! " + se.getMessage() );
                errors.put(parameterName, se.getMessage());
                output = "";
            }
            return output;
        }
        
        /**
         * Returns the RequestDispatcher of the wrapped request for the supplied path,
         * or null when the path lies outside the allowable content root.
         * 
         * @param path
         * @return A RequestDispatcher object.
         */
        @Override
        public RequestDispatcher getRequestDispatcher( String path ) {
            return super.getRequestDispatcher( path );
        }

        
        /**
         * Get the parameter with parameter name 'name' and validates it against 
         * the rule with a matching name. Invalid input data returns an empty string and generates 
         * a log message.
         *
         * {@inheritDoc}
         */
        @Override
        public String getParameter(String name)
        {
            return this.getParameter(name, true );
        }
        
        /**
         * Get the parameter with parameter name 'name' and validates it against 
         * the rule with a matching name. Invalid input data returns an empty string and generates 
         * a log message.
         */
        public String getParameter(String name, boolean allowNull)
        {
            return this.getParameter(name, allowNull, Integer.MAX_VALUE, name);
        }


        /**
         * Get the parameter with parameter name 'name' and validates it against 
         * the rule with a matching name. Invalid input data returns an empty string and generates 
         * a log message.
         */
        public String getParameter(String name, int maxLength) {
            return this.getParameter(name, true, maxLength, name);
        }

        
        /**
         * Get the parameter with parameter name 'name' and validates it against 
         * the rule with a matching name. Invalid input data returns an empty string and generates 
         * a log message.
         */
        public String getParameter(String name, boolean allowNull, int maxLength) {
            return this.getParameter(name, allowNull, maxLength, name);
        }
        
        /**
         * Get the parameter with parameter name 'name' and validates it against 
         * the validation rule called 'regexName'. Invalid input data returns an empty string and generates 
         * a log message.
         */
        public String getParameter(String name, boolean allowNull, int maxLength, String regexName)
        {
            log.debug(Logger.EVENT_SUCCESS, "getParameter() name: " + name );

            // first, retrieve value from cache (if right mode and previous caching)
            if ( doCache ) {
                String value = getParameterFromCache( name );
                if (value != null) {
                    log.debug(Logger.EVENT_SUCCESS, "      cached output: " + value);
                    return value;
                }
            }

            // not in cache - returned wrapped value
            String orig = getHttpServletRequest().getParameter( name );
            log.debug(Logger.EVENT_SUCCESS, "           original: " + orig);
            
            // validate it
            String output = validateParameter( name, orig, maxLength, allowNull, regexName );
            if (output == null) return null;
            
            // cache it and return it
            if ( doCache ) cache.put( name, output );
            return output;
        }


        // TODO: use custom logic to validate parameter keys at some point...
        public Map getParameterMap() {
            Map<String, String[]> cleanMap = new HashMap<String, String[]>();
            Enumeration e = getParameterNames();
            while (e.hasMoreElements()) {
                try {
                    String name = (String) e.nextElement();
                    String cleanName = ESAPI.validator().getValidInput("HTTP parameter name: " + name, name, "HTTPParameterName", 100, true);
                    String cleanValues[] = getParameterValues(name);
                    cleanMap.put(cleanName, cleanValues);
                } catch (ValidationException ve) {
                    // invalid parameter names are skipped
                }
            }
            return cleanMap;
        }


        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletRequestWrapper#getParameterValues(java.lang.String)
         */
        @Override
        public String[] getParameterValues(String name) {

            // first, get from cache and return if previously cached
            if ( doCache && validatedParameters.contains(name)) {
                Collection<String> cachedParameterValues = (Collection<String>)cache.get(name);
                if ( cachedParameterValues == null ) { return new String[0]; }
                else { return cachedParameterValues.toArray( new String[cachedParameterValues.size()] ); }
            }

            // get the original
            String values[] = getHttpServletRequest().getParameterValues(name);
            if (values == null) { return null; }
            List<String> newValues = new ArrayList<String>(values.length);
            if ( doCache ) cache.remove( name ); // drop a value that getParameter cached
            for (String value : values) {
                // validate and cache it
                String cleanValue = validateParameter( name, value, Integer.MAX_VALUE, true, name );
                newValues.add(cleanValue);
                if ( doCache ) cache.put( name, cleanValue );
            }
            if ( doCache ) validatedParameters.add(name);
            return newValues.toArray(new String[newValues.size()]);
        }

        
        /**
         * getCookies
         *
         * {@inheritDoc}
         */
        @Override
        public Cookie[] getCookies() {
            if (doHeaderCheck()) {
                // cookies are checked by super.getCookies
                return super.getCookies();
            }
            return getHttpServletRequest().getCookies();
        }
        
        /**
         * getHeader
         *
         * {@inheritDoc}
         */
        @Override
        public String getHeader(String name) {
            if (doHeaderCheck()) {
                return super.getHeader(name);
            }
            return getHttpServletRequest().getHeader(name);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Enumeration getHeaderNames() {
            if (doHeaderCheck()) {
                return super.getHeaderNames();
            }
            return getHttpServletRequest().getHeaderNames();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Enumeration getHeaders(String name) {
            if (doHeaderCheck()) {
                return super.getHeaders(name);
            }
            return getHttpServletRequest().getHeaders(name);
        }

        // ----------- logic methods -----------

        /**
         * Validates the specified parameter value using AntiSamy or ESAPI, depending on
         * the configured policy, and returns the value to hand out.
         * @param name
         * @param orig
         * @param regexName
         * @return
         */
        private String validateParameter( String name, String orig, int maxLength, boolean allowNull, String regexName ) {
            // if param not set, return null
            if ( orig == null ) return null; 

            // set up the policy file        
            Policy antiSamyPolicy = null;
            String policyFilename = null;
            String uri = getRealServletPath();
            
            // MATCH URI
            for( Pattern pattern : WILDCARD_URIS.keySet() ) {
                Matcher matcher = pattern.matcher(uri);
                if ( matcher.matches() ) {
                    uri = WILDCARD_URIS.get( pattern );
                    log.debug(Logger.EVENT_SUCCESS, "WILDCARD URI! " + uri);
                }
            }
                    
            // get policy filename
            policyFilename = getAntiSamyPolicyFileName(name, uri);
            log.debug(Logger.EVENT_SUCCESS, "POLICY FILE: " + policyFilename);

            // ignore....
            if ( IGNORE.equals(policyFilename) ) {
                log.warning(Logger.SECURITY_FAILURE, "Ignoring validation for parameter: " + name );
                return orig;
            }
            
            // set up AntiSamy policy object
            antiSamyPolicy = getAntiSamyPolicy(policyFilename);

            // output
            String output = null;
            
            // do AntiSamy check first
            if ( doAntiSamyCheck() && antiSamyPolicy != null ) {
                log.debug(Logger.EVENT_SUCCESS, "Validating parameter: " + name + " using AntiSamy policy: " + policyFilename);
                
                // grab the HTML from AntiSamy and store the results in 'output'
                output = getValidHtml(name, orig, antiSamyPolicy);
            }
            // do ESAPI check after
            else if ( doEsapiCheck() ) {
                String clean = null;
                try {
                    // make sure a validation rule exists for this input - try uri.name, then name, then fail over to safe rule
                    log.debug(Logger.EVENT_SUCCESS, "Checking for rule: " + uri + "." + regexName);
                    if ( ESAPI.securityConfiguration().getValidationPattern(uri + "." + regexName) != null ) {
                        regexName = uri + "." + regexName;
                    }
                    else if ( ESAPI.securityConfiguration().getValidationPattern(regexName) == null ) {
                        regexName = "HTTPParameterValue"; // failover to safe rule
                    }
                    
                    // now validate it
                    log.debug(Logger.EVENT_SUCCESS, "Validating parameter: " + name + " using ESAPI rule: " + regexName);
                    clean = ESAPI.validator().getValidInput("HTTP parameter name: " + name, orig, regexName, maxLength, allowNull);
                    
                    // if the original treatment was specified, return the original
                    boolean returnOriginal = returnOriginals || ORIGINAL.equals(policyFilename);
                    if ( returnOriginal ) {
                        log.warning(Logger.SECURITY_FAILURE, "Warning: Returning original parameter value: " + orig );
                        output = orig;
                    }
                    else {
                        // return cleaned value
                        output = clean;
                    }
                }
                catch( ValidationException e ) {
                    log.error(Logger.SECURITY_FAILURE, "ESAPI validation of parameter: " + name + " failed! " + e.getMessage() );
                    errors.put(name, e.getMessage());
                    output = ""; // return empty string - do not leave unsafe input around
                }
            }
            // no validation was done! ack! log warning and just output the original parameter
            else {
                log.warning(Logger.SECURITY_FAILURE, "No validation performed on parameter: " + name );
                output = orig;
            }
            return output;
        }
        
        /**
         * Returns whether ESAPI should be used for this page or not.
         * Override this to implement your own logic.  The default implementation is to check for the 
         * request attribute "doEsapiCheck" and then fail over to the property value 
         * from the configuration.
         * @return
         */
        public boolean doEsapiCheck() {
            Boolean requestAttr = loadRequestAttribute("doEsapiCheck");
            log.trace(Logger.EVENT_SUCCESS, "doEsapiCheck: requestAttr: " + requestAttr );
            if ( requestAttr != null ) {
                return requestAttr;
            }
            return SecurityWrapper.this.doEsapiCheck;
        }
        
        /**
         * Returns whether AntiSamy should be used for this page or not.
         * Override this to implement your own logic.  The default implementation is to check for the 
         * request attribute "doAntiSamyCheck" and then fail over to the property value 
         * from the configuration.
         * @return
         */
        public boolean doAntiSamyCheck() {
            Boolean requestAttr = loadRequestAttribute("doAntiSamyCheck");
            log.trace(Logger.EVENT_SUCCESS, "doAntiSamyCheck: requestAttr: " + requestAttr );
            if ( requestAttr != null ) {
                return requestAttr;
            }
            return SecurityWrapper.this.doAntiSamyCheck;
        }

        /**
         * Returns whether headers and cookies should be checked.
         * Currently reads the value from the filter property from the configuration.
         * @return
         */
        public boolean doHeaderCheck() {
            return SecurityWrapper.this.doHeaderCheck;
        }
        
        /**
         * Loads the specified request attribute as a Boolean.
         * Accepts Boolean values and the strings "true" / "false" (ignoring case);
         * returns null for unset or other values.
         * @param attributeName
         * @return
         */
        protected Boolean loadRequestAttribute(String attributeName)
        {
            Object value = getAttribute(attributeName);
            if (value == null) return null;
            if (value instanceof Boolean) return (Boolean) value;
            if (value instanceof String) {
                String sValue = (String) value;
                if ("true".equalsIgnoreCase(sValue)) return true;
                if ("false".equalsIgnoreCase(sValue)) return false;
            }
            return null;
        }        
        
        /**
         * Returns the location of the AntiSamy policy filename for this page.
         * @return
         */
        private String getAntiSamyPolicyFileName(String parameterName, String uri) {
            log.trace(Logger.EVENT_SUCCESS, "PARAMETER NAME: " + parameterName );

            // retrieve activepage parameter or use default
            String activePage = this.getHttpServletRequest().getParameter("activepage");
            log.trace(Logger.EVENT_SUCCESS, "ACTIVEPAGE: " + activePage);
            if ( isEmpty(activePage) ) activePage = uri;
            
            // MATCH PARAMETER NAME
            Set<String> wildcards = (Set<String>)WILDCARD_PARAMS.get(activePage);
            if ( wildcards != null ) {
                for( String wildcard : wildcards ) {
                    // see if parameter name matches wildcard pattern
                    if ( parameterName.startsWith(wildcard) ) {
                        parameterName = wildcard;
                        break;
                    }                    
                }
            }
            
            // retrieve policy filename
            String policyFilename = (String)CONFIGURATION.get( activePage, parameterName );
            if ( isEmpty( policyFilename )) { policyFilename = (String)CONFIGURATION.get( null, parameterName ); }
            if ( isEmpty( policyFilename )) { policyFilename = (String)CONFIGURATION.get( activePage, null ); }

            return policyFilename;
        }
        
        /**
         * Gets the AntiSamy policy for the given policy filename, loading and caching it if needed.
         *
         * @param policyFilename  the policy filename relative to WEB-INF
         * @return an {@link Policy} object, or null if none applies or it could not be loaded.
         */
        private Policy getAntiSamyPolicy( String policyFilename )
        {
            if ( isEmpty(policyFilename) ) return null;
            if ( IGNORE.equals(policyFilename) ) return null;
            if ( ORIGINAL.equals(policyFilename) ) return null;
            
            Policy policy = null;
            
            // make sure policy exists
            if ( doAntiSamyCheck() && !isEmpty( policyFilename ) ) {
                
                // look if policy has already been loaded before
                policyFilename = "/WEB-INF/" + policyFilename; // TODO: better handling of folder
                policyFilename = policyFilename.replace("//", "/");
                policy = ANTISAMY_POLICIES.get(policyFilename);
                
                // if no policy, load from file
                if ( policy == null ) {
                    log.trace(Logger.EVENT_SUCCESS, "Attempting to load policy file from: " + policyFilename );
                    // retrieve the policy object from the file
                    try {
                        policy = Policy.getInstance(
                            SecurityWrapper.this.filterConfig.getServletContext().getResource(policyFilename));
                        
                        // save for future use
                        ANTISAMY_POLICIES.put( policyFilename, policy );
                    }
                    catch( MalformedURLException me ) {
                        log.warning(Logger.SECURITY_FAILURE, "Unable to load AntiSamy policy file: " + policyFilename, me );
                    }
                    catch( PolicyException pe )  {
                        log.warning(Logger.SECURITY_FAILURE, "Unable to load AntiSamy policy file: " + policyFilename, pe );
                    }
                }  
            }
            return policy;
        }        
        
        /**
         * Converts the URL to the real form used for a lookup.
         * @return
         */
        private String getRealServletPath() {
            String path = this.getRequestURI();
            path = path.replaceFirst( this.getContextPath(), "" );
            return path;
        }
        
        private String getParameterFromCache( String name ) {
            List values = (List) cache.get(name);
            if (values == null) return null;
            return (String) values.get(0);
        }
    }
}
