/*
 * Wraps every HTTP request in a per-request object whose parameter getters return sanitized values
 * instead of the raw ones. init reads switches from filter or context init parameters, then
 * loadConfiguration parses a properties file that maps URI and parameter pairs (with '*'
 * wildcards) to AntiSamy policy files and installs an ESAPI configuration. doFilter registers the
 * wrapper as ESAPI's current request for the rest of the chain and clears it afterwards. Each
 * parameter read goes through validateParameter: entity decoding, an AntiSamy scan, an ESAPI rule
 * check with a character whitelist fallback, and a second AntiSamy pass. Failures land in a
 * per-request error map and an XssErrors request attribute, and validated values can be cached per
 * request.
 */
package com.lorvevik.security.xss;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.util.Dbg;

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
import java.util.Stack;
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
import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ValidationException;
import org.owasp.esapi.filters.SecurityWrapper;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

/**
 * Implementation of javax.servlet.Filter for use in protecting against Cross Site Scripting (XSS) attacks.
 */
public class XssFilter extends SecurityWrapper implements Filter {

    private static final ILorvevikLogger secLog = Dbg.getLogger( XssFilter.class );

    /**
     * Request attribute under which xssRejectParameter collects an XssErrors object for the
     * current request.
     */
    public static final String VALIDATION_ERRORS = "com.constantcontact.validation_errors";
    public static final String XSS_VALIDATION_ERRORS = "com.lorvevik.security.xss.XssErrors";
    /**
     * Log prefix for request-time messages; XSS_FILTER_CONFIG below prefixes configuration
     * messages.
     */
    public static final String XSS_FILTER = "XssFilter: ";
    public static final String XSS_FILTER_CONFIG = "XssFilter-Configuration: ";
    /**
     * Policy used when no properties entry matches a URI and parameter; getAntiSamyPolicy places
     * it under /WEB-INF/ before loading.
     */
    public static final String DEFAULT_ANTISAMY_FILENAME = "/xssfilter/AntiSamy-Level1.xml";
    /**
     * ESAPI rule name used when neither '<uri>.<regexName>' nor regexName has a validation
     * pattern.
     */
    public static final String DEFAULT_ESAPI_RULE = "Default";
                                                              
    

    /**
     * Handed to each request wrapper through setAllowableContentRoot; the 'allowableResourcesRoot'
     * init parameter can replace it.
     */
    private String allowableResourcesRoot = "WEB-INF";
    private FilterConfig filterConfig = null;
    /**
     * When false, doFilter passes requests on unwrapped, so no parameter is validated.
     */
    protected boolean enabled = true;
    private boolean doAntiSamyCheck = true;
    private boolean doEsapiCheck = true;
    private boolean doHeaderCheck = true;
    /**
     * Turns on the per-request cache of validated values inside each wrapper.
     */
    private boolean doCache = false;
    private boolean returnOriginals = false;
    /**
     * Name of the request attribute where each wrapper stores its live field-to-message error map;
     * set from 'errors.attribute.name'.
     */
    private String ERRORS = "OWASP_VALIDATION_ERRORS";
    /**
     * init forces this path under /WEB-INF/ before it is read.
     */
    private String propertiesFileLocation = "/WEB-INF/classes/antiSamy.properties";
    private Properties properties = new Properties();
    /**
     * A null URI key makes an entry apply to every URI, and a null parameter key makes it apply to
     * every parameter of its URI.
     */
    private MultiKeyMap CONFIGURATION = new MultiKeyMap(); // maps URI|Param to policy
    private Map<String, Policy> ANTISAMY_POLICIES = new ConcurrentHashMap<String, Policy>(); // maps filename to policy obj, shared by request threads
    /**
     * Each URI key containing '*' gets its own compiled Pattern; the value is the starred text,
     * which is also the URI key used in CONFIGURATION.
     */
    private Map<Pattern, String> WILDCARD_URIS = new HashMap<Pattern, String>(); // maps compiled pattern to wildcard URI
    /**
     * Maps a URI to the set of parameter-name prefixes taken from keys ending in '*', with the
     * star removed; the HashSet keeps each prefix once.
     */
    private MultiValueMap WILDCARD_PARAMS = MultiValueMap.decorate( new HashMap(), HashSet.class );
    /*
     * filter responses
     */
    public static final String IGNORE = "ignore";    
    /**
     * Either value as a policy in the properties file makes getAntiSamyPolicy return null, so no
     * AntiSamy scan runs; the value is still entity-decoded and can still go through ESAPI.
     */
    public static final String ORIGINAL = "original";

    /*
    * (non-Javadoc)* @see javax.servlet.Filter#init(javax.servlet.FilterConfig)*/
    @SuppressWarnings( "unchecked" )
    public void init( FilterConfig filterConfig ) throws ServletException {
        // Stored before anything else because loadConfiguration throws IOException while
        // filterConfig is null.
        this.filterConfig = filterConfig;

        // check if enabled
        enabled = loadInitParameter( filterConfig, "enabled", enabled );
        // A boolean switch keeps its field default unless the filter or context value is exactly
        // 'true' or 'false', ignoring case; 'yes' leaves enabled at true.
        secLog.info( enabled ? XSS_FILTER_CONFIG + "XssFilter is enabled." : XSS_FILTER_CONFIG + "XssFilter is NOT enabled." );

        // check if performing AntiSamy checking
        doAntiSamyCheck = loadInitParameter( filterConfig, "doAntiSamyCheck", doAntiSamyCheck );
        secLog.info( doAntiSamyCheck ?  XSS_FILTER_CONFIG + "AntiSamy validation is enabled." :  XSS_FILTER_CONFIG + "AntiSamy validation is NOT enabled." );

        // check if performing ESAPI checking
        doEsapiCheck = loadInitParameter( filterConfig, "doEsapiCheck", doEsapiCheck );
        secLog.info( doEsapiCheck ? XSS_FILTER_CONFIG + "ESAPI validation is enabled." : XSS_FILTER_CONFIG + "ESAPI validation is NOT enabled." );

        // check if performing header checking
        doHeaderCheck = loadInitParameter( filterConfig, "doHeaderCheck", doHeaderCheck );
        secLog.info( doHeaderCheck ? XSS_FILTER_CONFIG + "Header checking is enabled." : XSS_FILTER_CONFIG + "Header checking is NOT enabled." );

        // check if caching parameters
        doCache = loadInitParameter( filterConfig, "doCache", doCache );
        secLog.info( doCache ? XSS_FILTER_CONFIG + "doCache is enabled." : XSS_FILTER_CONFIG + "doCache is NOT enabled." );

        // check if returning originals upon failure
        returnOriginals = loadInitParameter( filterConfig, "returnOriginals", returnOriginals );

        secLog.info( returnOriginals ? XSS_FILTER_CONFIG + "returnOriginals is enabled." : XSS_FILTER_CONFIG + "returnOriginals is NOT enabled." );

        // check to see if custom name is defined
        ERRORS = loadInitParameter( filterConfig, "errors.attribute.name", ERRORS );
        secLog.info( XSS_FILTER_CONFIG + "errors.attribute.name: " + ERRORS );

        // The string overload returns any non-blank value as given, so a blank setting keeps
        // 'WEB-INF'.
        allowableResourcesRoot = loadInitParameter( filterConfig, "allowableResourcesRoot", allowableResourcesRoot );
        secLog.info( XSS_FILTER_CONFIG + "allowableResourcesRoot: " + allowableResourcesRoot );

        // A missing properties file surfaces as FileNotFoundException, an IOException, and aborts
        // filter startup with a ServletException.
        try {
            // load the antiSamy properties file into memory (default: /WEB-INF/classes/antiSamy.properties)
            propertiesFileLocation = loadInitParameter( filterConfig, "antiSamy.properties", propertiesFileLocation );

            // Make sure that the properties file is always under WEB-INF
            if ( !propertiesFileLocation.startsWith( "/WEB-INF/" ) ) {
                // 'conf/x.properties' becomes '/WEB-INF/conf/x.properties'; '/x.properties' first
                // becomes '/WEB-INF//x.properties', which the replace turns into
                // '/WEB-INF/x.properties'.
                propertiesFileLocation = "/WEB-INF/" + propertiesFileLocation;
                propertiesFileLocation = propertiesFileLocation.replace( "//", "/" ); // no double-slashes allowed
            }

            loadConfiguration();
        }
        catch ( IOException ioe ) {
            secLog.warn( XSS_FILTER_CONFIG + "Unable to load properties file!", ioe );
            throw new ServletException( "XSS Filter initialization failed." );
        }

        // Publishes this instance as a servlet context attribute named after the filter, so code
        // holding the context can look it up and call its public methods, such as
        // reloadConfiguration.
        filterConfig.getServletContext().setAttribute( filterConfig.getFilterName(), this );
    }


    /**
     * Loads the properties file using the currently set propertiesFileLocation
     * and installs the ESAPI security configuration.
     *
     * @throws IOException
     */
    private void loadConfiguration() throws IOException {
        // Rebuilds every lookup structure from the file on each call, then installs a fresh ESAPI
        // configuration; reloadConfiguration calls it again at run time.
        secLog.debug( XSS_FILTER_CONFIG + "Loading security configuration from: " + propertiesFileLocation );
        secLog.debug( XSS_FILTER_CONFIG + "Properties: " + properties );

        if ( filterConfig == null ) { // if filter is not yet initialized, this call is meaningless
            secLog.warn( XSS_FILTER_CONFIG + "Unable to load XSS filter configuration - filter not initialized." );
            throw new IOException( "Unable to load XSS filter configuration - filter not initialized." );
        }

        // A new Properties object, so keys removed from the file since the previous load do not
        // survive.
        properties = new Properties();
        // getResourceAsStream returns null rather than throwing when the path does not exist,
        // hence the explicit FileNotFoundException; try-with-resources closes the stream either
        // way.
        try ( InputStream in = filterConfig.getServletContext().getResourceAsStream( propertiesFileLocation ) ) {
            if ( in == null ) throw new FileNotFoundException( propertiesFileLocation );
            properties.load( in );
        }
        // The maps are replaced only after the file has loaded, so a missing file leaves the
        // previous maps in use; replacement also drops every cached Policy, which is loaded again
        // on first use.
        CONFIGURATION = new MultiKeyMap();
        ANTISAMY_POLICIES = new ConcurrentHashMap<String, Policy>();
        WILDCARD_URIS = new HashMap<Pattern, String>();
        WILDCARD_PARAMS = MultiValueMap.decorate( new HashMap(), HashSet.class );

        secLog.debug( XSS_FILTER_CONFIG + "Parsing properties file..." );
        secLog.debug( XSS_FILTER_CONFIG + "URI/activepage | param | policy" );
        for ( String name : properties.stringPropertyNames() ) {
            // '?comment=p.xml' stores (null, 'comment') -> 'p.xml', found for any URI by the
            // second lookup in getAntiSamyPolicyFileName; a trailing '*' is not treated as a
            // wildcard on this branch.
            if ( name.startsWith( "?" ) ) {//applies to all uris
                String parameterName = name.substring( 1 );
                String policy = properties.getProperty( name );
                CONFIGURATION.put( null, parameterName, policy );
                secLog.debug( XSS_FILTER_CONFIG + "ALL | " + parameterName + " | " + policy );
            }
            else {
                String[] split = name.split( "\\?" );
                String uri = split[0];
                String parameterName = split.length > 1 ? split[1] : null;

                if ( uri != null && uri.contains( "*" ) ) { //non-full-page wildcard
                    secLog.debug( XSS_FILTER_CONFIG + "WILDCARD URI! " + uri );
                    String regex = "^" + uri.replace( "*", ".*" ) + "$";
                    Pattern pattern = Pattern.compile( regex );
                    WILDCARD_URIS.put( pattern, uri );
                }

                if ( parameterName != null && parameterName.endsWith( "*" ) ) {//wildcard parameter
                    // 'notes*' becomes the prefix 'notes', and the prefix, not the starred text,
                    // is the parameter key stored below, so lookups must first reduce a name like
                    // 'notes2' to 'notes'.
                    parameterName = parameterName.substring( 0, parameterName.length() - 1 );
                    secLog.debug( XSS_FILTER_CONFIG + "WILDCARD PARAM! " + parameterName );
                    WILDCARD_PARAMS.put( uri, parameterName );
                }


                String policy = properties.getProperty( name );
                // Keys 'a?b*' and 'a?b' both produce the pair ('a', 'b'); whichever is put later,
                // in the set's iteration order, wins.
                CONFIGURATION.put( uri, parameterName, policy );
                secLog.debug( XSS_FILTER_CONFIG + uri + " | " + parameterName + " | " + policy );
            }

        }
        secLog.debug( XSS_FILTER_CONFIG + "Configuration loaded successfully." );
        
        // The ESAPI properties pass through resolveEsapiCategories, and ESAPI.override installs
        // the result process-wide; validateParameter and whitelist read their validation patterns
        // from it.
        CtctDefaultSecurityConfiguration sc = new CtctDefaultSecurityConfiguration();
        Properties p = sc.getESAPIProperties();
        p = CtctDefaultSecurityConfiguration.resolveEsapiCategories( p );
        CtctDefaultSecurityConfiguration dsc = new CtctDefaultSecurityConfiguration( p );
        ESAPI.override( dsc );
        
    }


    /**
     * Reloads the configuration from the configured location.
     * @return bln false on error.
     */
    public boolean reloadConfiguration() {
        // Only IOException becomes a false result; any other exception from loadConfiguration
        // propagates to the caller.
        secLog.info( XSS_FILTER_CONFIG + "Reloading security configuration" );
        try {
            loadConfiguration();
        }
        catch ( IOException ioe ) {
            secLog.warn( XSS_FILTER_CONFIG + "Unable to reload filter properties from: " + propertiesFileLocation, ioe );
            return false;
        }
        return true;
    }


    /*
    * (non-Javadoc)* @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)*/
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
        // Checked per request, so a disabled filter adds no wrapper and no validation.
        if ( !isEnabled() ) {
            chain.doFilter( request, response );
            return;
        }
        // Non-HTTP requests cannot be wrapped by the HTTP wrapper and pass through as they are.
        if ( !( request instanceof HttpServletRequest ) ) {
            chain.doFilter( request, response );
            return;
        }

        try {
            //set CharSet
            response.setCharacterEncoding("UTF-8");
            //set request
            HttpServletRequest hrequest = (HttpServletRequest) request;
            HttpServletResponse hresponse = (HttpServletResponse) response;
            // A new wrapper per request keeps its error map, cache and validated-name set from
            // carrying over between requests; its constructor also publishes the error map as a
            // request attribute.
            SecurityWrapperRequest secureRequest = new SecurityWrapperRequest( hrequest );
            secureRequest.setAllowableContentRoot(this.allowableResourcesRoot);
            // Downstream code receives the wrapper through ESAPI.currentRequest(); clearCurrent in
            // the finally block removes it whether the chain returns or throws.
            ESAPI.httpUtilities().setCurrentHTTP( secureRequest, hresponse );
            
            //call subsequent doFilters (recursive)
            chain.doFilter( ESAPI.currentRequest(), ESAPI.currentResponse() );
        }
        catch ( Exception e ) {
            // The message is also put in the 'message' request attribute; 'throw e' compiles
            // through precise rethrow, since the try block can only throw IOException,
            // ServletException or unchecked exceptions.
            secLog.warn( XSS_FILTER + e.getMessage(), e );
            request.setAttribute( "message", e.getMessage() );
            throw e;
        }
        finally {
            ESAPI.httpUtilities().clearCurrent();
        }
    }


    public void destroy() {
    }


    /**
     * Reads the filter's init parameter first and the context init parameter when that is null or
     * blank; a null config returns defaultValue. Values are compared untrimmed, so ' true' yields
     * defaultValue.
     */
    protected Boolean loadInitParameter( FilterConfig config, String paramName, Boolean defaultValue ) {
        secLog.debug( XSS_FILTER_CONFIG + "Loading init parameter: " + paramName );
        if ( config == null ) {
            return defaultValue;
        }
        String param;
        param = config.getInitParameter( paramName );
        secLog.debug( XSS_FILTER_CONFIG + "Value from filter config: " + param );
        if ( param == null || "".equals( param.trim() ) ) {
            param = config.getServletContext().getInitParameter( paramName ); //get from context
            secLog.debug( XSS_FILTER_CONFIG + "Value from context config: " + param );
        }
        else {
            secLog.debug( XSS_FILTER_CONFIG + "Value from filter config: " + param );
        }
        if ( "true".equalsIgnoreCase( param ) ) {
            return true;
        }
        if ( "false".equalsIgnoreCase( param ) ) {
            return false;
        }

        return defaultValue;
    }


    /**
     * Same lookup order as the Boolean overload, but any non-blank value is returned untrimmed;
     * with a blank filter value and context value 'WEB-INF/x' the result is 'WEB-INF/x', and blank
     * at both levels yields defaultValue.
     */
    protected String loadInitParameter( FilterConfig config, String paramName, String defaultValue ) {
        secLog.debug( XSS_FILTER_CONFIG + "Loading init parameter: " + paramName );
        if ( config == null ) {
            return defaultValue;
        }
        String param;
        param = config.getInitParameter( paramName ); //get from filter
        if ( isEmpty( param ) ) {
            param = config.getServletContext().getInitParameter( paramName ); //get from context
            secLog.debug( XSS_FILTER_CONFIG + "Value from context config: " + param );
        }
        else {
            secLog.debug( XSS_FILTER_CONFIG + "Value from filter config: " + param );
        }
        if ( isEmpty( param ) ) {
            param = defaultValue;
            secLog.debug( XSS_FILTER_CONFIG + "Value from default: " + param );
        }
        return param;
    }


    /**
     * True for null, empty and whitespace-only text, such as '  '.
     */
    public static boolean isEmpty( String value ) {
        return ( value == null || value.trim().length() == 0 );
    }


    /**
     * Filter-wide switch; the wrapper's method of the same name lets a request attribute override
     * it for a single request.
     */
    public boolean doAntiSamyCheck() {
        return doAntiSamyCheck;
    }


    public boolean doEsapiCheck() {
        return doEsapiCheck;
    }


    public boolean doHeaderCheck() {
        return doHeaderCheck;
    }


    /**
     * Read at the start of every doFilter call.
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * The type named here is the private inner class below; a request wrapped again by a later
     * filter is not an instance of it and yields null.
     */
    public String getValidationError( HttpServletRequest request, String fieldName ) {
        if ( request instanceof SecurityWrapperRequest ) {
            SecurityWrapperRequest secureRequest = ( SecurityWrapperRequest ) request;
            return secureRequest.getValidationError( fieldName );
        }
        return null;
    }


    /**
     * Returns the wrapper's live map, so fields validated after this call still appear in it.
     */
    public static Map<String, String> getValidationErrors( HttpServletRequest request ) {
        if ( request instanceof SecurityWrapperRequest ) {
            SecurityWrapperRequest secureRequest = ( SecurityWrapperRequest ) request;
            return secureRequest.getValidationErrors();
        }
        return null;
    }


    /**
     * True once any field of this request has a recorded message.
     */
    public static boolean hasValidationErrors( HttpServletRequest request ) {
        if ( request instanceof SecurityWrapperRequest ) {
            SecurityWrapperRequest secureRequest = ( SecurityWrapperRequest ) request;
            return secureRequest.hasValidationErrors();
        }
        return false;
    }


    public String getValidationErrorsAttributeName() {
        return ERRORS;
    }


    /**
     * Per-request wrapper whose parameter getters run validateParameter on the raw values. errors
     * holds the latest message per field, cache holds validated values per name, and
     * validatedParameters lists names whose whole value list is cached.
     */
    private class SecurityWrapperRequest extends org.owasp.esapi.filters.SecurityWrapperRequest {
        /**
         * The same object is published under the ERRORS attribute, so readers of that attribute
         * see entries added later.
         */
        private Map<String, String> errors = new HashMap<String, String>();
        /**
         * MultiValueMap.put appends, so one name can collect several values; getParameterFromCache
         * reads only the first.
         */
        private MultiValueMap cache = new MultiValueMap();
        /**
         * Filled only when doCache is on, by getParameterValues.
         */
        private Set<String> validatedParameters = new HashSet<String>();


        public SecurityWrapperRequest( HttpServletRequest request ) {
            super( request );
            String id = "SecurityWrapperRequest(request)";
            infoLog(id , 1);
            // Set on the underlying request, so the map is reachable through both it and this
            // wrapper.
            request.setAttribute( ERRORS, errors );
            secLog.debug( XSS_FILTER + "getServletPath()     " + getServletPath() );
            secLog.debug( XSS_FILTER + "getRequestURI()      " + getRequestURI() );
            secLog.debug( XSS_FILTER + "getRealServletPath() " + getRealServletPath() );
            infoLog(id , 2);
        }


        /**
         * Returns the error message that was thrown when sanitizing the value of the
         * specified field name, or <code>null</code> if no validation was performed
         * for the field.
         *
         * @param fieldName
         * @return
         */
        public String getValidationError( String fieldName ) {
            String id = "getValidationError(fieldName)";
            infoLog(id , 1, fieldName);
            infoLog(id , 2, fieldName);
            // Holds the most recent failure for the field; a later failure for the same name
            // overwrites an earlier one.
            return errors.get( fieldName );
        }


        public Map<String, String> getValidationErrors() {
            String id = "getValidationErrors()";
            infoLog(id , 1);
            infoLog(id , 2);
            return errors;
        }


        public boolean hasValidationErrors() {
            String id = "hasValidationErrors()";
            infoLog(id , 1);
            infoLog(id , 2);
            return errors.size() > 0;
        }


        private HttpServletRequest getHttpServletRequest() {
            String id = "getHttpServletRequest()";
            infoLog(id , 1);
            infoLog(id , 2);
            // super.getRequest() is the wrapped request, so calls through it return raw,
            // unvalidated values.
            return ( HttpServletRequest ) super.getRequest();
        }


        /**
         * Decodes entities before scanning, so '&lt;b&gt;' is scanned as '<b>'. AntiSamy error
         * messages are joined with spaces, stored and reported, yet the scanned HTML is still
         * returned; a PolicyException or ScanException records its message and yields an empty
         * string instead.
         */
        private String getValidHtmlAntiSamy( String parameterName, String textToValidate, Policy antiSamyPolicy ) {
            String id = "getValidHtmlAntiSamy(parameterName,textToValidate,antiSamyPolicy";
            infoLog(id , 1, parameterName);
            
            try {
                String unescapedText = StringEscapeUtils.unescapeHtml( textToValidate );
                CleanResults cleanResults = new AntiSamy( antiSamyPolicy ).scan( unescapedText, AntiSamy.SAX );
                List antiSamyErrors = cleanResults.getErrorMessages();
                if ( !antiSamyErrors.isEmpty() ) {
                    // Initial capacity only, 128 characters per message: three messages reserve
                    // 384, and longer text still fits.
                    StringBuilder errorMessage = new StringBuilder( antiSamyErrors.size() * 128 );
                    for ( Object oError : antiSamyErrors ) {
                        errorMessage.append( oError ).append( " " );
                    }
                    errors.put( parameterName, errorMessage.toString() );
                    // record the rejection
                    xssRejectParameter( parameterName, XssErrors.XSS_VALIDATION_ANTISAMY );
                }
                infoLog(id , 2, parameterName);
                return cleanResults.getCleanHTML();
            }
            catch ( PolicyException pe ) {
                secLog.info( XSS_FILTER + "AntiSamy validation of parameter " + parameterName + " failed! "
                    + pe.getMessage() );
                errors.put( parameterName, pe.getMessage() );
                xssRejectParameter( parameterName, XssErrors.XSS_VALIDATION_ANTISAMY );
            }
            catch ( ScanException se ) {
                secLog.info( XSS_FILTER + "AntiSamy validation of parameter " + parameterName + " failed! "
                    + se.getMessage() );
                errors.put( parameterName, se.getMessage() );
                xssRejectParameter( parameterName, XssErrors.XSS_VALIDATION_ANTISAMY );
            }
            infoLog(id , 2, parameterName);
            // An empty result makes validateParameter skip the ESAPI step, which only runs on
            // non-empty text.
            return "";
        }


        @Override
        public RequestDispatcher getRequestDispatcher( String path ) {
            String id = "getRequestDispatcher(path)";
            infoLog(id , 1, path);
            infoLog(id , 2, path);
            return super.getRequestDispatcher( path ); // null outside the allowable content root
        }


        @Override
        public String getParameter( String name ) {
            String id = "getParameter(name)";
            infoLog(id , 1, name);
            infoLog(id , 2, name);
            // Defaults: null allowed, no length limit, and an ESAPI rule named after the parameter
            // itself.
            return getParameter( name, true );
        }


        public String getParameter( String name, boolean allowNull ) {
            String id = "getParameter(name,allowNull)";
            infoLog(id , 1, name);
            infoLog(id , 2, name);
            return getParameter( name, allowNull, Integer.MAX_VALUE, name );
        }


        public String getParameter( String name, int maxLength ) {
            String id = "getParameter(name,maxLength)";
            infoLog(id , 1, name);
            infoLog(id , 2, name);
            return getParameter( name, true, maxLength, name );
        }


        public String getParameter( String name, boolean allowNull, int maxLength ) {
            String id = "getParameter(name,allowNull,maxLength)";
            infoLog(id , 1, name);
            infoLog(id , 2, name);
            return getParameter( name, allowNull, maxLength, name );
        }


        /**
         * regexName selects the ESAPI rule: validateParameter tries '<uri>.<regexName>', then
         * regexName, then Default.
         */
        public String getParameter( String name, boolean allowNull, int maxLength, String regexName ) {
            String id = "getParameter("+name+",allowNull,maxLength,regexName)";
            infoLog(id , 1, name);
            secLog.debug( XSS_FILTER + "getParameter() Name: " + name );
            String output = null;
            String orig = null;

            // A cache hit returns the first stored value, which was validated with the maxLength,
            // allowNull and regexName of the call that stored it, not this call's arguments. A
            // cached null reads as a miss.
            if ( doCache ) {
                String value = getParameterFromCache( name );
                if ( value != null ) {
                    secLog.debug( XSS_FILTER + "getParameter() Cached output: " + value );
                    return value;
                }
            }

            // getParameter on the underlying request yields only the first raw value for the name.
            orig = getHttpServletRequest().getParameter( name );
            secLog.debug( XSS_FILTER + "getParameter() Original: " + orig );
            output = validateParameter( name, orig, maxLength, allowNull, regexName );
            if ( doCache ) {
                // Since put appends, the first entry stored for a name stays the one later
                // getParameter calls return.
                cache.put( name, output );
            }
            infoLog(id , 2, name);
            return output;
        }
        

        @SuppressWarnings( "unchecked" )
        public Map getParameterMap() {
            String id = "getParameterMap()";
            infoLog(id , 1);
            Map<String, String[]> cleanMap = new HashMap<String, String[]>();
            for ( Enumeration e = getParameterNames(); e.hasMoreElements(); ) {
                try {
                    String name = ( String ) e.nextElement();
                    String cleanName = ESAPI.validator().getValidInput( "HTTP parameter name: " + name, name, "HTTPParameterName", 100, true );

                    // parameters with invalid names are left out of the map

                    String[] cleanValues = getParameterValues( name );
                    cleanMap.put( cleanName, cleanValues );
                }
                catch ( ValidationException ve ) {
                    // if the name is dangerous, we'll just skip it rather than throwing an exception
                }
            }

            // note: since we set the map to look like a String[] map, and that's what's returned
            // by ServletRequest.getParameterMap(), we can return this as a clean version of the real
            // parameter map for this request.
            infoLog(id , 2);
            return cleanMap;
        }


        @Override
        public String[] getParameterValues( String name ) {
            String id = "getParameterValues("+name+")";
            infoLog(id , 1, name);
            if ( !doCache || !validatedParameters.contains( name ) ) {
                String[] values = getHttpServletRequest().getParameterValues( name );
                if ( values == null ) {
                    // An absent parameter gives a one-element array holding an empty string, and
                    // the name is not marked validated, so the next call looks it up again.
                    return new String[] { "" };
                }
                List<String> newValues = new ArrayList<String>( values.length );
                if ( doCache ) {
                    // Without this, the single value stored by an earlier getParameter call would
                    // sit in front of this list's entries.
                    cache.remove( name ); // drop a value that getParameter cached
                }
                for ( String value : values ) {
                    String cleanValue = validateParameter( name, value, Integer.MAX_VALUE, true, name );
                    if ( cleanValue == null ) {
                        newValues.add( "" );
                    }
                    else {
                        newValues.add( cleanValue );
                    }

                    if ( doCache ) {
                        // The cache keeps cleanValue as returned, null included, where the array
                        // above holds an empty string.
                        cache.put( name, cleanValue );
                    }
                }

                if ( doCache )
                    validatedParameters.add( name );
                infoLog(id , 2, name);
                return newValues.toArray( new String[newValues.size()] );
            }
            
            // Cached path: the stored list comes back as an array, where a null entry stands for
            // what the first call returned as an empty string.
            @SuppressWarnings("unchecked")
            Collection< String > cachedParameterValues = ( Collection< String > ) cache.get( name );
            
            // Reached when the first call saw a zero-length raw array: the name was marked
            // validated, but nothing was cached under it.
            if ( cachedParameterValues == null ) {
               return new String[0]; 
            }
            
            return cachedParameterValues.toArray( new String[ cachedParameterValues.size() ] );            
                        
        }


        @Override
        public Cookie[] getCookies() {
            String id = "getCookies()";
            infoLog(id , 1);
            // With header checking on, the ESAPI wrapper's getCookies is used; otherwise the
            // wrapped request's cookies are returned unchanged.
            if ( doHeaderCheck() ) {
                return super.getCookies();
            }
            // TODO: implement header checking?
            infoLog(id , 2);
            return getHttpServletRequest().getCookies();
        }


        @Override
        public String getHeader( String name ) {
            String id = "getHeader(name)";
            infoLog(id , 1, name);
            // Same switch as getCookies: the ESAPI wrapper's getHeader, or the raw header when
            // checking is off.
            if ( doHeaderCheck() ) {
                return super.getHeader( name );
            }
            infoLog(id , 2, name);
            return getHttpServletRequest().getHeader( name );
        }
        

        @SuppressWarnings( "unchecked" )
        @Override
        public Enumeration getHeaderNames() {
            String id = "getHeaderNames()";
            infoLog(id , 1);
            // The header-name list follows the same doHeaderCheck switch.
            if ( doHeaderCheck() ) {
                return super.getHeaderNames();
            }
            infoLog(id , 2);            
            return getHttpServletRequest().getHeaderNames();
        }
        
        

        @SuppressWarnings( "unchecked" )
        @Override
        public Enumeration getHeaders( String name ) {
            String id = "getHeaders(name)";
            infoLog(id , 1, name);
            // All values of the header follow the same doHeaderCheck switch.
            if ( doHeaderCheck() ) {
                return super.getHeaders( name );
            }
            infoLog(id , 2, name);
            return getHttpServletRequest().getHeaders( name );
        }
        

        /**
         * Validate param and extract: original, fixed, what changed, log attack
         *
         * @param name
         * @param orig
         * @param maxLength
         * @param allowNull
         * @param regexName
         * @return
         */
        private String validateParameter( String name, String orig, int maxLength, boolean allowNull, String regexName ) {
            // Runs up to four stages on one raw value: entity decoding, an AntiSamy scan under the
            // policy resolved for this path and name, ESAPI rule validation with a whitelist
            // fallback, and a second AntiSamy pass when a policy applied.
            String id = "validateParameter("+name+",maxLength,allowNull,regexName";
            infoLog(id , 1, name);            
            infoLog(id , "ORIG: " + orig);
            // A missing value returns null without recording any error; getParameterValues turns
            // it into an empty string.
            if ( orig == null ) {
                return null;
            }

            // Decoding first means '&lt;script&gt;' is examined as '<script>' by every later
            // stage.
            String output = StringEscapeUtils.unescapeHtml( orig );

            // The path without the context path, such as '/cart.jsp', serves as the CONFIGURATION
            // URI key and as the ESAPI rule prefix.
            String uri = getRealServletPath();
            Policy htmlPolicy = null;

            for ( Pattern pattern : WILDCARD_URIS.keySet() ) {
                Matcher matcher = pattern.matcher( uri );
                if ( matcher.matches() ) {// found a match, update the uri to be what it returned as the key in the
                    // CONFIGURATION
                    uri = WILDCARD_URIS.get( pattern );
                    secLog.debug( XSS_FILTER + "WILDCARD URI! " + uri );
                }
            }

            // The wrapper's doAntiSamyCheck is used here, so a 'doAntiSamyCheck' request attribute
            // can switch this stage off for one request.
            if ( doAntiSamyCheck() ) {
                String policyFilename = getAntiSamyPolicyFileName( name, uri );
                secLog.debug( XSS_FILTER + "POLICY FILE: " + policyFilename );
                Policy policy = getAntiSamyPolicy( policyFilename );

                if ( policy != null ) { // if null it means parameter was mapped to IGNORE or ORIGINAL in
                    // resource file, or the policy could not be loaded
                    if ( IGNORE.equals( policyFilename ) ) {
                        secLog.debug( XSS_FILTER + "Ignoring validation for parameter: " + name );

                    }
                    else {
                        secLog.debug( XSS_FILTER + "Validating parameter: " + name + " using AntiSamy policy: "
                            + policyFilename );
                        output = getValidHtmlAntiSamy( name, output, policy );
                        // Remembering the policy triggers the second scan after ESAPI and tells
                        // whitelist to keep tags for that scan.
                        htmlPolicy = policy;
                    }
                }
            }
            
            // Skipped for an empty value, including the empty result of a failed AntiSamy scan.
            if ( doEsapiCheck() && ( output.equals( "" ) != true ) ) {
                // AntiSamy output can carry entities, so it is decoded again; preValidatedOutput
                // keeps this decoded text for the whitelist fallback.
                output = StringEscapeUtils.unescapeHtml( output );
                String preValidatedOutput = output;
                try {
                    secLog.debug( XSS_FILTER + "Checking for rule: " + uri + "." + regexName );
                    // For uri '/profile.jsp' and regexName 'email', a pattern named
                    // '/profile.jsp.email' wins; failing that 'email'; failing both, 'Default'.
                    if ( ESAPI.securityConfiguration().getValidationPattern( uri + "." + regexName ) != null ) {
                        regexName = uri + "." + regexName;
                    }
                    else if ( ESAPI.securityConfiguration().getValidationPattern( regexName ) == null ) {
                        regexName = DEFAULT_ESAPI_RULE;
                    }
                    secLog.debug( XSS_FILTER + "Validating parameter: " + name + " using ESAPI rule: " + regexName );
                    // getValidInput throws ValidationException when the text fails the chosen rule
                    // or exceeds maxLength, which sends control to the whitelist fallback.
                    output = ESAPI.validator().getValidInput( "HTTP parameter name: " + name, output, regexName, maxLength, allowNull );
                }
                catch ( ValidationException e ) {
                    // provide information about the original XSS neutralization to the logging facilities
                    errors.put( name, e.getMessage() );

                    // Whitelisting the input to filter remaining XSS attacks
                    if ( output == null ) {
                        output = preValidatedOutput;
                    }
                    // Tags are kept only when an AntiSamy policy scanned the value; a whitelist
                    // result that differs from its input is reported as an ESAPI rejection, while
                    // the message above is recorded either way.
                    String whiteListedText = whitelist( output, regexName, htmlPolicy != null );
                    if ( !whiteListedText.equals( output ) ) { // it means whitelist changed some of the text
                        xssRejectParameter( name, XssErrors.XSS_VALIDATION_ESAPI );
                    }
                    output = whiteListedText;
                }

            }

            if ( htmlPolicy != null && output != null ) {
                // markup handled by an AntiSamy policy is returned as HTML produced by that policy;
                // other values were decoded once already, and are not decoded again
                output = getValidHtmlAntiSamy( name, output, htmlPolicy );
            }
            infoLog(id , 2, name);
            return output;
        }


        /**
         * Keeps the characters that the rule allows; with keepTags, also every complete tag, for an
         * AntiSamy policy to clean afterwards.
         */
        public String whitelist( String input, String regexName, boolean keepTags ) {
            // Returns the decoded input unchanged when the rule matches all of it. Otherwise each
            // character is kept only if it matches the rule alone; with keepTags, everything from
            // '<' to its '>' is kept as well. When any character was dropped, the result is
            // whitelisted again.
            String id = "whitelist(input,regexName)";
            infoLog(id , 1);
            input = StringEscapeUtils.unescapeHtml( input );
            StringBuilder out = new StringBuilder();
            String retVal = "";
            Stack s = new Stack();
            int i = 0;
            boolean dirtyFlag = false;
            // Comes from the ESAPI configuration installed by loadConfiguration; a missing rule
            // throws rather than letting everything through unchecked.
            Pattern p = ESAPI.securityConfiguration().getValidationPattern( regexName );

            if ( p == null ) {
                throw new IllegalArgumentException( "The selected regexName was not set via the ESAPI validation configuration" );
            }

            Matcher m = p.matcher( input );
            if ( m.matches() ) { // then it's undoubtably clean
                return input;
            }

            for ( ; i < input.length(); i++ ) {
                String c = input.substring( i, i + 1 );
                m = p.matcher( c );// convert char to string for regex matching
                // The index is pushed so that a '<' with no closing '>' can be located after the
                // loop.
                if ( keepTags && c.equals( "<" ) ) {
                    s.push( i );
                    out.append( c );
                }
                else if ( c.equals( ">" ) ) {
                    if ( !s.isEmpty() ) {
                        s.pop();
                        out.append( c );
                    }
                    else {
                        m = p.matcher( ">" );
                        if ( m.matches() ) {
                            out.append( c );
                        }
                        else {
                            dirtyFlag = true;
                        }
                    }
                }
                else if ( !s.isEmpty() ) {
                    out.append( c );
                }
                else if ( m.matches() ) {
                    out.append( c );
                }
                else {
                    dirtyFlag = true;
                }
            }
            // s.get(0) is the earliest '<' never closed; the text on each side is handled
            // separately. With a letters-only rule and keepTags, 'a<b' gives 'a' plus
            // whitelist('b'), that is 'ab'.
            if ( !s.isEmpty() ) {
                m = p.matcher( "<" );
                if ( m.matches() ) {
                    // The '<' is kept when the rule accepts it alone, and both sides are
                    // whitelisted.
                    retVal = whitelist( input.substring( 0, ( Integer ) s.get( 0 ) ), regexName, keepTags ) + "<"
                        + whitelist( input.substring( ( ( ( Integer ) s.get( 0 ) ).intValue() + 1 ) ), regexName, keepTags );
                }
                else {
                    retVal = input.substring( 0, ( ( Integer ) s.get( 0 ) ).intValue() )
                        + whitelist( input.substring( ( ( ( Integer ) s.get( 0 ) ).intValue() + 1 ) ), regexName, keepTags );
                }
            }
            else {
                retVal = out.toString();
            }
            // Repeats until a pass drops nothing: with keepTags and a letters-only rule, 'x<b>y!'
            // gives 'x<b>y', and the second pass returns it unchanged.
            if ( dirtyFlag ) {
                dirtyFlag = false;
                retVal = whitelist( retVal, regexName, keepTags );
            }
            return retVal;
        }


        /**
         * Override this in your own application's wrapper if you need to use
         * request-scoped or user-scoped EsapiCheck configuration.
         *
         * @return default is the value originally read from the web.xml file
         */
        public boolean doEsapiCheck() {
            // A request attribute 'doEsapiCheck' holding a Boolean, or the text 'true' or 'false',
            // overrides the filter setting for this request only; anything else falls back to it.
            String id = "doEsapiCheck()";
            infoLog(id , 1);
            Boolean requestAttr = loadRequestAttribute( "doEsapiCheck" );
            secLog.debug( XSS_FILTER_CONFIG + "doEsapiCheck: requestAttr: " + requestAttr );
            if ( requestAttr != null ) {
                infoLog(id , 2);
                return requestAttr.booleanValue();
            }
            infoLog(id , 2);            
            return XssFilter.this.doEsapiCheck;
        }


        /**
         * Override this in your own application's wrapper if you need to use
         * request-scoped or user-scoped AntiSamyCheck configuration.
         *
         * @return default is the value originally read from the web.xml file
         */
        public boolean doAntiSamyCheck() {
            // Same override rule, through the request attribute 'doAntiSamyCheck'.
            String id = "doAntiSamyCheck()";
            infoLog(id , 1);
            Boolean requestAttr = loadRequestAttribute( "doAntiSamyCheck" );
            secLog.debug( XSS_FILTER_CONFIG + "doAntiSamyCheck: requestAttr: " + requestAttr );
            if ( requestAttr != null ) {
                return requestAttr.booleanValue();
            }
            infoLog(id , 2);
            return XssFilter.this.doAntiSamyCheck;
        }


        /**
         * Unlike the other two switches, header checking has no per-request override.
         */
        public boolean doHeaderCheck() {
            String id = "doHeaderCheck()";
            infoLog(id , 1);
            infoLog(id , 2);
            return XssFilter.this.doHeaderCheck;
        }


        /**
         * Keeps one XssErrors object per request under VALIDATION_ERRORS, creating it on first
         * use; setAttribute runs each time, publishing a new object or storing the existing one
         * again.
         */
        private void xssRejectParameter( String fieldName, int xssErrorReasonCode ) {
            String id = "xssRejectParameter(fieldName,xssErrorReasonCode)";
            infoLog(id , 1, fieldName);
            XssErrors xssErrors = ( XssErrors ) getAttribute( VALIDATION_ERRORS );
            if ( xssErrors == null ) {
                xssErrors = new XssErrors();
            }
            xssErrors.rejectValue( fieldName, xssErrorReasonCode );
            setAttribute( VALIDATION_ERRORS, xssErrors );
            secLog.info( XssErrors.getXssErrorLogText( fieldName, xssErrorReasonCode ) );
            infoLog(id , 2, fieldName);            
        }


        /**
         * @param attributeName
         * @return null if attribute does not exist as a request attribute
         */
        protected Boolean loadRequestAttribute( String attributeName ) {
            // Returns null for a missing attribute, for any text other than 'true' or 'false'
            // (ignoring case) and for any other type, so the caller falls back to the filter-wide
            // switch.
            String id = "loadRequestAttribute(attributeName)";
            infoLog(id , 1, attributeName);
            Object value = getAttribute( attributeName );
            if ( value == null )
                return null;

            if ( value instanceof Boolean )
                return ( Boolean ) value;

            if ( value instanceof String ) {
                String sValue = ( String ) value;
                if ( "true".equalsIgnoreCase( sValue ) )
                    return Boolean.TRUE;
                if ( "false".equalsIgnoreCase( sValue ) )
                    return Boolean.FALSE;
            }
            infoLog(id , 2, attributeName);
            return null;
        }


        /**
         * Looks up the policy in four steps: (key1, parameter), then (any URI, parameter), then
         * (key1, any parameter), then DEFAULT_ANTISAMY_FILENAME. key1 is the raw 'activepage'
         * parameter when it is non-blank, otherwise the path.
         */
        private String getAntiSamyPolicyFileName( String parameterName, String uri ) {
            String id = "getAntiSamyPolicyFileName(parameterName,uri)";
            infoLog(id , 1, parameterName);
            String policyFilename = null;
            secLog.debug( XSS_FILTER_CONFIG + "getAntiSamyPolicyFileName() - PARAMETER NAME: " + parameterName );

            // Read from the underlying request, because this wrapper's getParameter would enter
            // validateParameter and this method again.
            String activePage = getHttpServletRequest().getParameter( "activepage" );
            secLog.debug( XSS_FILTER_CONFIG + "getAntiSamyPolicyFileName() - ACTIVEPAGE: " + activePage );
            String key1 = isEmpty( activePage ) ? uri : activePage;

            // Prefixes are tried in set order, and the first one the name starts with replaces it
            // for every lookup below: with prefix 'notes', 'notes2' is looked up as 'notes'.
            Set<String> wildcards = ( Set<String> ) WILDCARD_PARAMS.get( key1 );
            out: if ( wildcards != null ) {
                for ( String wildcard : wildcards ) {
                    if ( parameterName.startsWith( wildcard ) ) {
                        parameterName = wildcard;
                        break out;//found the wildcard, stop looking
                    }
                }
            }

            // For key1 '/profile.jsp' and parameter 'bio', the keys tried are '/profile.jsp?bio',
            // then '?bio', then '/profile.jsp' alone.
            policyFilename = ( String ) CONFIGURATION.get( key1, parameterName );
            if ( isEmpty( policyFilename ) ) {
                policyFilename = ( String ) CONFIGURATION.get( null, parameterName );
            }

            if ( isEmpty( policyFilename ) ) {
                policyFilename = ( String ) CONFIGURATION.get( key1, null );
            }

            if ( isEmpty( policyFilename ) ) {
                policyFilename = DEFAULT_ANTISAMY_FILENAME;
            }
            infoLog(id , 2, parameterName);
            return policyFilename;
        }


        /**
         * Blank, IGNORE and ORIGINAL return null without loading anything. Any other name is
         * placed under /WEB-INF/, for example '/xssfilter/AntiSamy-Level1.xml' becomes
         * '/WEB-INF/xssfilter/AntiSamy-Level1.xml', and the parsed Policy is cached under that
         * full path.
         */
        private Policy getAntiSamyPolicy( String policyFilename ) {
            String id = "getAntiSamyPolicy(policyFilename)";
            infoLog(id , 1, policyFilename);
            if ( isEmpty( policyFilename ) || IGNORE.equals( policyFilename ) || ORIGINAL.equals( policyFilename ) ) {
                return null;
            }

            Policy policy = null;
            
            if ( doAntiSamyCheck() ) {
                if ( isEmpty( policyFilename ) ) {
                    policyFilename = DEFAULT_ANTISAMY_FILENAME;
                }
                policyFilename = "/WEB-INF/" + policyFilename;
                policyFilename = policyFilename.replace( "//", "/" ); // no double-slashes allowed

                // Two threads that miss together may both parse the file; the later put replaces
                // the earlier entry.
                policy = ANTISAMY_POLICIES.get( policyFilename );
                if ( policy == null ) {
                    secLog.debug( XSS_FILTER_CONFIG + "getAntiSamyPolicy() - Attempting to load policy file from: "
                        + policyFilename );
                    try {
                        policy = Policy.getInstance( filterConfig.getServletContext().getResource( policyFilename ) );
                        ANTISAMY_POLICIES.put( policyFilename, policy );
                    }
                    catch ( MalformedURLException me ) {
                        // A failed load is logged and nothing is cached, so the next request tries
                        // the file again and this one gets a null policy, which skips the AntiSamy
                        // stage.
                        secLog.warn( XSS_FILTER_CONFIG + "Unable to load AntiSamy policy file: " + policyFilename, me );
                    }
                    catch ( PolicyException pe ) {
                        secLog.warn( XSS_FILTER_CONFIG + "Unable to load AntiSamy policy file: " + policyFilename, pe );
                    }
                }
            }
            infoLog(id , 2, policyFilename);
            return policy;
        }
        

        private String getRealServletPath() {
            String id = "getRealServletPath()";
            infoLog(id , 1);
            // replaceFirst treats the context path as a regex and removes its first match:
            // '/shop/cart.jsp' with context '/shop' gives '/cart.jsp', and the root context ''
            // leaves the URI unchanged.
            String path = getRequestURI();
            path = path.replaceFirst( getContextPath(), "" );
            infoLog(id , 2);
            return path;
        }


        private String getParameterFromCache( String name ) {
            String id = "getParameterFromCache(name)";
            infoLog(id , 1, name);
            // The cache's lists are read by position; a null first entry cannot be told apart from
            // a missing name.
            List values = ( List ) cache.get( name );
            if ( values == null ) {
                return null;
            }
            infoLog(id , 2, name);
            return ( String ) values.get( 0 );
        }
        
        
        /**
         * Callers pass state 1 on entry and 2 before returning; every overload ends in the
         * three-argument one.
         */
        private void infoLog(String method, String data){
            infoLog(method, 0, data);
        }
        
        private void infoLog(String method, int state){
            infoLog(method, state, "");
        }
        
        private void infoLog(String method, int state, String data){
        }
        
               
    }
}
