/*
 * Tests for the XssFilter, set up from web.xml in the example webapp. The filter cleans request
 * parameters with AntiSamy policies chosen by page and parameter name, then checks them against
 * ESAPI validator rules with a whitelist fallback. It records findings both as a map and as an
 * XssErrors object in request attributes. The @Before step rebuilds the filter for each test, and
 * init can be called again with extra parameters. Request attributes can turn the checks off for a
 * single request.
 */
package com.lorvevik.security.xss;

import static com.lorvevik.security.ExampleWebapp.filterConfig;
import static com.lorvevik.security.ExampleWebapp.request;
import static com.lorvevik.security.ExampleWebapp.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.owasp.esapi.ESAPI;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.validation.ObjectError;

import com.lorvevik.security.ExampleWebapp;

public class XssFilterTest {

    /**
     * The input mixes markup that policies allow (<b>) with a script element. Cleaning leaves
     * "<b>hi</b> ok".
     */
    private static final String DIRTY = "<b>hi</b><script>x</script> ok";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MockServletContext context;
    private XssFilter filter;

    @Before
    public void initAsWebXml() throws Exception {
        context = ExampleWebapp.context();
        filter = new XssFilter();
        filter.init(filterConfig(context, "XssFilter"));
    }

    /**
     * Sends one name/value pair and returns the value that the handed-on request reports.
     */
    private String clean(String uri, String name, String value) throws Exception {
        return run(filter, request(uri, name, value)).getParameter(name);
    }

    @Test
    public void cleansParameters() throws Exception {
        HttpServletRequest request = run(filter, request("/xss/echo", "comment", DIRTY, "comment", "<i>two</i>"));

        assertEquals("<b>hi</b> ok", request.getParameter("comment"));
        // Each value of a repeated parameter is cleaned, and the array keeps the original order.
        assertArrayEquals(new String[] { "<b>hi</b> ok", "<i>two</i>" }, request.getParameterValues("comment"));
        assertArrayEquals(new String[] { "<b>hi</b> ok", "<i>two</i>" },
                (String[]) request.getParameterMap().get("comment"));
    }

    @Test
    public void reportsFindings() throws Exception {
        HttpServletRequest request = run(filter, request("/xss/echo", "comment", DIRTY, "city", "Springfield"));
        // Both parameters are read before the findings are checked. The checks therefore hold
        // whether values are cleaned when the request is handed on or when they are read.
        request.getParameter("comment");
        request.getParameter("city");

        Map<String, String> errors = XssFilter.getValidationErrors(request);
        assertTrue(XssFilter.hasValidationErrors(request));
        // The findings map is the same instance that is stored under the filter's errors attribute
        // name. It is keyed by parameter name.
        assertSame(errors, request.getAttribute(filter.getValidationErrorsAttributeName()));
        assertEquals(errors.get("comment"), filter.getValidationError(request, "comment"));
        assertNull(filter.getValidationError(request, "city"));

        // XssFilter.VALIDATION_ERRORS holds Spring ObjectErrors. Only comment produced one, since
        // Springfield is clean.
        List<ObjectError> found = ((XssErrors) request.getAttribute(XssFilter.VALIDATION_ERRORS)).getAllErrors();
        assertEquals(1, found.size());
        assertEquals("comment", found.get(0).getObjectName());
        // The error's object name is the parameter name, and its default message is the AntiSamy
        // error text.
        assertEquals(XssErrors.getXssErrorText(XssErrors.XSS_VALIDATION_ANTISAMY), found.get(0).getDefaultMessage());
    }

    @Test
    public void xssErrorTextsAndLogLines() {
        // Each code has its own user text. An unknown code such as 99 falls back to the
        // XSS_VALIDATION text.
        assertEquals("Your entry contained invalid text.  This has been removed for your safety.",
                XssErrors.getXssErrorText(XssErrors.XSS_VALIDATION_ESAPI));
        assertEquals(XssErrors.getXssErrorText(XssErrors.XSS_VALIDATION), XssErrors.getXssErrorText(99));
        // A log line is the code's tag, then the field, then the original text in quotes.
        assertEquals("XssFilter-ValidationFailure-AntiSamy - [Field:] comment - [Original Text:] \"<b>\"",
                XssErrors.getXssErrorLogText("comment", XssErrors.XSS_VALIDATION_ANTISAMY, "<b>"));
        // In the four-argument form with null text, the rule is shown in place of the text.
        assertEquals("XssFilter-ValidationFailure-AntiSamy-Level3 - [Field:] bio - [Rule:] \"r\"",
                XssErrors.getXssErrorLogText("bio", XssErrors.XSS_VALIDATION_ANTISAMY_LEVEL_3, null, "r"));
        // With a null field and an unknown code, only the base tag remains.
        assertEquals("XssFilter-ValidationFailure", XssErrors.getXssErrorLogText(null, 42));
    }

    @Test
    public void choosesPolicyByPageAndParameter() throws Exception {
        String table = "<table><tbody><tr><td>x</td></tr></tbody></table>";
        // /uri?param and /uri
        assertEquals(table, clean("/xss/profile", "bio", table));
        // The newsletter page applies one policy to every parameter, so table markup survives
        // under any name.
        assertEquals(table, clean("/xss/newsletter", "anything", table));
        // * at the end of a parameter name
        assertEquals("<p>a</p>", clean("/xss/profile", "link12", "<p>a</p>"));
        // * in a URI
        assertEquals(table, clean("/xss/blog/2026/spring", "body", table));
        // ?param
        assertEquals("<p>a</p>", clean("/xss/anywhere", "comment", "<p>a</p>"));
        // fallback policy AntiSamy-Level1
        assertEquals("a", clean("/xss/profile", "other", "<p>a</p>"));
        // activepage stands for the URI
        HttpServletRequest request = run(filter, request("/xss/x", "activepage", "signup", "about", "<p>a</p>"));
        // With activepage "signup", the page-keyed rules are looked up for signup instead of
        // /xss/x, and that page's policy keeps <p>.
        assertEquals("<p>a</p>", request.getParameter("about"));
        // ignore skips AntiSamy, so only the ESAPI whitelist applies, which keeps tags only for a
        // policy to clean: here it keeps the characters that the rule allows
        assertEquals("pa/p", clean("/xss/profile", "password", "<p>a</p>"));
    }

    @Test
    public void checksEsapiRulesWithWhitelistFallback() throws Exception {
        // uri.name, then name
        assertEquals("12345-6789", clean("/xss/profile", "zip", "12345-6789"));
        // "12345-6789" is accepted on the profile page, where a rule keyed by page and parameter
        // applies. On another page the plain zip rule rejects it and it becomes "".
        assertEquals("", clean("/xss/other", "zip", "12345-6789"));
        // [Email] resolved from ValidationCategory.Email
        assertEquals("jane@example.com", clean("/xss/other", "email", "jane@example.com"));

        // Default: the whitelist drops the characters outside tags that the rule does not allow
        HttpServletRequest request = run(filter, request("/xss/other", "other", "a{b}c"));
        // Worked case: "a{b}c" loses both braces to become "abc", and an ESAPI finding is
        // recorded.
        assertEquals("abc", request.getParameter("other"));
        assertTrue(XssFilter.getValidationErrors(request).get("other").contains("Invalid input"));
        // The XssErrors entry for an ESAPI failure carries the ESAPI message text.
        ObjectError found = ((XssErrors) request.getAttribute(XssFilter.VALIDATION_ERRORS)).getAllErrors().get(0);
        assertEquals(XssErrors.getXssErrorText(XssErrors.XSS_VALIDATION_ESAPI), found.getDefaultMessage());

        // a rule that allows '<': the text before an unclosed '<' is whitelisted too
        Properties rules = new CtctDefaultSecurityConfiguration().getESAPIProperties();
        // The added rule allows letters, spaces and '<'.
        rules.setProperty("Validator.note", "^[\\p{L} <]*$");
        // ESAPI.override makes ESAPI hand out this configuration from now on, so the filter's next
        // check sees Validator.note.
        ESAPI.override(new CtctDefaultSecurityConfiguration(rules));
        // "a{ < b" drops the brace, giving "a < b". The kept '<' is then encoded as "&lt;", giving
        // "a &lt; b".
        assertEquals("a &lt; b", clean("/xss/other", "note", "a{ < b"));
    }

    @Test
    public void requestAttributesOverrideTheChecks() throws Exception {
        // Request attributes override the init settings for this request alone. This one is given
        // as the String "false", the next as Boolean.FALSE.
        MockHttpServletRequest noEsapi = request("/xss/other", "other", "a{b}c", "password", "&amp;lt;b&amp;gt;");
        noEsapi.setAttribute("doEsapiCheck", "false");
        HttpServletRequest request = run(filter, noEsapi);
        // With the ESAPI check off, the braces that the whitelist would drop stay in place.
        assertEquals("a{b}c", request.getParameter("other"));
        // HTML entities are decoded once
        assertEquals("&lt;b&gt;", request.getParameter("password"));

        // With AntiSamy off, only the ESAPI whitelist applies. It drops the angle brackets, so
        // "<p>a</p>" becomes "pa/p".
        MockHttpServletRequest noAntiSamy = request("/xss/other", "other", "<p>a</p>");
        noAntiSamy.setAttribute("doAntiSamyCheck", Boolean.FALSE);
        assertEquals("pa/p", run(filter, noAntiSamy).getParameter("other"));
    }

    @Test
    public void initParameters() throws Exception {
        // Extra init parameters turn ESAPI checking off, rename the errors attribute to FOUND and
        // turn caching on.
        MockFilterConfig config = filterConfig(context, "XssFilter");
        config.addInitParameter("doEsapiCheck", "false");
        config.addInitParameter("errors.attribute.name", "FOUND");
        config.addInitParameter("doCache", "true");
        filter.init(config);
        HttpServletRequest request = run(filter, request("/xss/other", "other", "a{b}<p>c</p>"));
        // "a{b}<p>c</p>" becomes "a{b}c". The braces stay because ESAPI checking is off, and the
        // policy removes the tags. The finding is stored under FOUND.
        assertEquals("a{b}c", request.getParameter("other"));
        assertTrue(((Map<?, ?>) request.getAttribute("FOUND")).containsKey("other"));
        // The first call fills the cache, and the second must return the same values.
        request.getParameterValues("other");
        assertArrayEquals(new String[] { "a{b}c" }, request.getParameterValues("other"));

        // The config still holds the earlier parameters. With enabled=false the filter hands on
        // the request object unchanged.
        config.addInitParameter("enabled", "false");
        filter.init(config);
        MockHttpServletRequest raw = request("/xss/other", "other", "<p>c</p>");
        assertSame(raw, run(filter, raw));
    }

    @Test
    public void dispatchesUnderTheContentRootAndPassesOnFailures() throws Exception {
        ExampleWebapp.assertDispatchAndFailureHandedOn(filter, "/xss/echo");
    }

    @Test
    public void checksHeadersAndCookiesOnlyWhenAsked() throws Exception {
        // With web.xml's own parameters, headers and cookies are checked.
        ExampleWebapp.assertHeaderAndCookieCheck(filter, "/xss/echo", true);

        MockFilterConfig config = filterConfig(context, "XssFilter");
        config.addInitParameter("doHeaderCheck", "false");
        filter.init(config);
        ExampleWebapp.assertHeaderAndCookieCheck(filter, "/xss/echo", false);
    }

    @Test
    public void reloadsConfigurationAndRegistersInContext() throws Exception {
        // Changes go to a temporary copy, so the shared target/example-webapp is not modified.
        File webapp = ExampleWebapp.copy(temp.getRoot());
        context = ExampleWebapp.context(webapp);
        filter.init(filterConfig(context, "XssFilter"));
        // init registers the filter in the servlet context under the name "XssFilter".
        assertSame(filter, context.getAttribute("XssFilter"));
        // Before the reload, bio on /xss/echo gets the fallback policy, so "<p>a</p>" becomes "a".
        assertEquals("a", clean("/xss/echo", "bio", "<p>a</p>"));

        // The new line maps bio on any page to the Level2 policy. It is written in ISO-8859-1, the
        // default encoding of java.util.Properties.
        Files.write(new File(webapp, "WEB-INF/classes/antiSamy.properties").toPath(),
                "?bio=/xssfilter/AntiSamy-Level2.xml\n".getBytes(StandardCharsets.ISO_8859_1));
        // reloadConfiguration returns true, and the next request already uses the new mapping, so
        // <p> is kept.
        assertTrue(filter.reloadConfiguration());
        assertEquals("<p>a</p>", clean("/xss/echo", "bio", "<p>a</p>"));
    }
}
