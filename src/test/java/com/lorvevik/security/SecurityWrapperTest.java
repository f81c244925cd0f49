/*
 * Tests for the SecurityWrapper filter, set up as web.xml sets it up in the assembled example
 * webapp. Each test sends a mock POST request through the filter with ExampleWebapp.run and checks
 * the request that the filter hands down the chain. The @Before step builds a new filter from
 * web.xml's init parameters for every test, so a test that calls init again with extra parameters
 * changes only its own instance. Tests that rewrite configuration files work on a copy in a
 * temporary folder.
 */
package com.lorvevik.security;

import static com.lorvevik.security.ExampleWebapp.filterConfig;
import static com.lorvevik.security.ExampleWebapp.request;
import static com.lorvevik.security.ExampleWebapp.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class SecurityWrapperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MockServletContext context;
    private SecurityWrapper filter;

    @Before
    public void initAsWebXml() throws Exception {
        context = ExampleWebapp.context();
        filter = new SecurityWrapper();
        // init must run before any request. filterConfig throws IllegalArgumentException if
        // web.xml declares no filter named "SecurityWrapper".
        filter.init(filterConfig(context, "SecurityWrapper"));
    }

    /**
     * Sends one name/value pair and returns the value that the handed-on request reports. If the
     * filter never calls the chain, run returns null and this line throws NullPointerException.
     */
    private String clean(String uri, String name, String value) throws Exception {
        return run(filter, request(uri, name, value)).getParameter(name);
    }

    @Test
    public void cleansParametersAndReports() throws Exception {
        // The request carries two values for comment. getParameter must return the first of them
        // after cleaning.
        HttpServletRequest request = run(filter, request("/wrapper/echo",
                "comment", "<b>hi</b><script>x</script> ok", "comment", "<i>two</i>", "city", "Springfield"));

        // Cleaning removes the script element and keeps the allowed <b> markup and the trailing
        // text.
        assertEquals("<b>hi</b> ok", request.getParameter("comment"));
        assertArrayEquals(new String[] { "<b>hi</b> ok", "<i>two</i>" }, request.getParameterValues("comment"));
        // The parameter map reports values as well, and a plain value such as Springfield comes
        // through unchanged.
        assertArrayEquals(new String[] { "Springfield" }, (String[]) request.getParameterMap().get("city"));

        Map<String, String> errors = SecurityWrapper.getValidationErrors(request);
        assertTrue(SecurityWrapper.hasValidationErrors(request));
        // The findings map is stored as a request attribute under the filter's configured name, as
        // this very instance.
        assertSame(errors, request.getAttribute(filter.getValidationErrorsAttributeName()));
        assertTrue(filter.getValidationError(request, "comment").contains("script"));
        assertNull(filter.getValidationError(request, "city"));
        // A request that never went through the filter reports no errors rather than failing.
        assertFalse(SecurityWrapper.hasValidationErrors(request("/wrapper/echo")));
    }

    @Test
    public void choosesPolicyOrEsapiRule() throws Exception {
        String table = "<table><tbody><tr><td>x</td></tr></tbody></table>";
        // The profile page keeps table markup for bio, so the policy chosen there allows tables.
        assertEquals(table, clean("/wrapper/profile", "bio", table));
        assertEquals("<p>a</p>", clean("/wrapper/profile", "link2", "<p>a</p>"));
        // A URI with extra path segments still matches the blog rule.
        assertEquals(table, clean("/wrapper/blog/2026/spring", "body", table));

        // no policy: the ESAPI rule name, else HTTPParameterValue; a failure gives "" and an error
        assertEquals("12345", clean("/wrapper/echo", "zip", "12345"));
        // Five digits pass the zip rule and four digits fail it, so "1234" becomes the empty
        // string.
        assertEquals("", clean("/wrapper/echo", "zip", "1234"));
        HttpServletRequest request = run(filter, request("/wrapper/echo", "name", "Jane <img>"));
        assertEquals("", request.getParameter("name"));
        // The recorded error for the rejected value contains the ESAPI message text "Invalid
        // input".
        assertTrue(filter.getValidationError(request, "name").contains("Invalid input"));

        // ignore hands on the raw value; original checks it but hands on the value before
        // canonicalization
        assertEquals("<script>x</script>", clean("/wrapper/echo", "password", "<script>x</script>"));
        // For the same input "%41", token keeps the encoded form while city receives the
        // canonicalized "A".
        assertEquals("%41", clean("/wrapper/echo", "token", "%41"));
        assertEquals("A", clean("/wrapper/echo", "city", "%41"));
    }

    @Test
    public void returnOriginalsCacheAndDisabled() throws Exception {
        // This builds a new config from web.xml plus two extra parameters. Calling init again on
        // the same filter replaces its settings.
        MockFilterConfig config = filterConfig(context, "SecurityWrapper");
        config.addInitParameter("returnOriginals", "true");
        config.addInitParameter("doCache", "true");
        filter.init(config);
        // With returnOriginals set, city now comes back as "%41" instead of the "A" that the
        // default settings give.
        assertEquals("%41", clean("/wrapper/echo", "city", "%41"));

        HttpServletRequest cached = run(filter, request("/wrapper/echo", "comment", "<i>a</i>"));
        assertEquals("<i>a</i>", cached.getParameter("comment"));
        // The first call fills the cache. The second call must return the same values from it.
        cached.getParameterValues("comment");
        assertArrayEquals(new String[] { "<i>a</i>" }, cached.getParameterValues("comment"));

        // The same config still holds returnOriginals and doCache. With enabled=false the filter
        // hands on the very request object it received.
        config.addInitParameter("enabled", "false");
        filter.init(config);
        MockHttpServletRequest raw = request("/wrapper/echo");
        assertSame(raw, run(filter, raw));
    }

    @Test
    public void dispatchesUnderTheContentRootAndPassesOnFailures() throws Exception {
        ExampleWebapp.assertDispatchAndFailureHandedOn(filter, "/wrapper/echo");
    }

    @Test
    public void checksHeadersAndCookiesOnlyWhenAsked() throws Exception {
        // With web.xml's own parameters, headers and cookies are checked.
        ExampleWebapp.assertHeaderAndCookieCheck(filter, "/wrapper/echo", true);

        MockFilterConfig config = filterConfig(context, "SecurityWrapper");
        config.addInitParameter("doHeaderCheck", "false");
        filter.init(config);
        ExampleWebapp.assertHeaderAndCookieCheck(filter, "/wrapper/echo", false);
    }

    @Test
    public void reloadsConfigurationAndRegistersInContext() throws Exception {
        // Changes go to a copy, so target/example-webapp stays as the other tests expect it.
        File webapp = ExampleWebapp.copy(temp.getRoot());
        context = ExampleWebapp.context(webapp);
        filter.init(filterConfig(context, "SecurityWrapper"));
        // init registers the filter in the servlet context under the name "SecurityWrapper".
        assertSame(filter, context.getAttribute("SecurityWrapper"));
        // Before the reload, bio on /wrapper/echo is rejected and becomes "".
        assertEquals("", clean("/wrapper/echo", "bio", "<p>a</p>"));

        // The new line maps parameter bio on any page to the Level2 policy. It is written in
        // ISO-8859-1, the encoding that java.util.Properties reads by default.
        Files.write(new File(webapp, "WEB-INF/classes/securityWrapper.properties").toPath(),
                "?bio=/xssfilter/AntiSamy-Level2.xml\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(filter.reloadConfiguration());
        assertEquals("<p>a</p>", clean("/wrapper/echo", "bio", "<p>a</p>"));
    }
}
