package com.lorvevik.security.xss;

import static com.lorvevik.security.ExampleWebapp.filterConfig;
import static com.lorvevik.security.ExampleWebapp.request;
import static com.lorvevik.security.ExampleWebapp.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.filter.DelegatingFilterProxy;

import com.lorvevik.security.ExampleWebapp;

public class AntiSamyFilterTest {

    private static final String TABLE = "<table><tbody><tr><td>b</td></tr></tbody></table>";
    /** Level 1 keeps "ab", level 2 "<p>a</p>b", level 3 all of it. */
    private static final String MARKUP = "<p>a</p>" + TABLE;

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static File webapp;
    private static MockServletContext context;
    private static ContextLoaderListener spring;
    private static DelegatingFilterProxy proxy;

    /** Starts the example webapp's Spring context and filter proxy, as the container does. */
    @BeforeClass
    public static void startAsWebXml() throws Exception {
        webapp = ExampleWebapp.copy(temp.newFolder("webapp"));
        context = ExampleWebapp.context(webapp);
        spring = new ContextLoaderListener();
        spring.contextInitialized(new ServletContextEvent(context));
        proxy = new DelegatingFilterProxy();
        proxy.init(filterConfig(context, "antiSamyFilter"));
    }

    @AfterClass
    public static void stop() {
        proxy.destroy();
        spring.contextDestroyed(new ServletContextEvent(context));
    }

    private static String clean(Filter filter, MockHttpServletRequest request, String name) throws Exception {
        return run(filter, request).getParameter(name);
    }

    private static AntiSamyFilter filterWith(String... lines) throws Exception {
        AntiSamyFilter filter = new AntiSamyFilter();
        filter.init(configWith(lines));
        return filter;
    }

    private static MockFilterConfig configWith(String... lines) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        MockFilterConfig config = new MockFilterConfig(context);
        config.addInitParameter("config.file", file.getAbsolutePath());
        return config;
    }

    private static String[] policies(String... more) {
        String[] lines = new String[3 + more.length];
        for (int level = 1; level <= 3; level++) {
            lines[level - 1] = "POLICY_FILE.level" + level + "=/WEB-INF/xssfilter/AntiSamy-Level" + level + ".xml";
        }
        System.arraycopy(more, 0, lines, 3, more.length);
        return lines;
    }

    @Test
    public void cleansParametersByPagePolicy() throws Exception {
        HttpServletRequest request = run(proxy, request("/antisamy/profile",
                "bio", TABLE, "other", "<p>a</p><script>x</script>\u0007!", "other", "<b>b</b>",
                "token", "<script>t</script>"));

        assertEquals(Boolean.TRUE, request.getAttribute("AntiSamyFilter.is.filtering"));
        assertEquals(TABLE, request.getParameter("bio"));
        assertArrayEquals(new String[] { "a!", "<b>b</b>" }, request.getParameterValues("other"));
        assertArrayEquals(new String[] { "a!", "<b>b</b>" }, (String[]) request.getParameterMap().get("other"));
        assertEquals("<script>t</script>", request.getParameter("token"));
    }

    @Test
    public void pageRulesAndSelectors() throws Exception {
        assertEquals(MARKUP, clean(proxy, request("/antisamy/blog/spring", "body", MARKUP), "body"));
        assertEquals(MARKUP, clean(proxy, request("/antisamy/newsletter", "any", MARKUP), "any"));
        assertEquals("<script>x</script>", clean(proxy, request("/antisamy/upload/a", "f", "<script>x</script>"), "f"));
        assertEquals("ab", clean(proxy, request("/antisamy/page", "comment", MARKUP), "comment"));

        // page selectors, in any order; the selector parameters themselves are not filtered
        assertEquals("<p>a</p>b", clean(proxy, request("/antisamy/page", "step", "2", "comment", MARKUP), "comment"));
        assertEquals(MARKUP, clean(proxy, request("/antisamy/page", "mode", "html", "step", "2", "x", MARKUP), "x"));
        assertEquals("ab", clean(proxy, request("/antisamy/page", "step", "3", "comment", MARKUP), "comment"));
        // a URI rule comes before a page selector, and a URI ignore wins over it
        assertEquals(MARKUP, clean(proxy, request("/antisamy/newsletter", "step", "2", "comment", MARKUP), "comment"));
        assertEquals(MARKUP, clean(proxy, request("/antisamy/upload/a", "step", "2", "comment", MARKUP), "comment"));
    }

    @Test
    public void exactRulesBeforeWildcardsAndLongerBeforeShorter() throws Exception {
        AntiSamyFilter filter = filterWith(policies(
                "/antisamy/*=level1", "/antisamy/blog/*=level3", "/antisamy/blog/draft?body=level2"));
        assertEquals("<p>a</p>b", clean(filter, request("/antisamy/blog/draft", "body", MARKUP), "body"));
        assertEquals(MARKUP, clean(filter, request("/antisamy/blog/other", "body", MARKUP), "body"));
        assertEquals("ab", clean(filter, request("/antisamy/other", "body", MARKUP), "body"));
        // no rule and no DEFAULT_POLICY: the value is handed on as it is
        assertEquals(MARKUP, clean(filter, request("/elsewhere", "body", MARKUP), "body"));
    }

    @Test
    public void badConfigFailsInit() throws Exception {
        String[][] bad = { policies("/antisamy/x=level9"), policies("DEFAULT_POLICY=level9"),
                { "POLICY_FILE.level1=/WEB-INF/xssfilter/missing.xml" }, { "no equals sign" } };
        for (String[] lines : bad) {
            try {
                filterWith(lines);
                fail("init accepted " + Arrays.toString(lines));
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage().startsWith("Error initializing AntiSamyFilter"));
            }
        }

        // a failed reload keeps the last configuration
        File file = temp.newFile();
        Files.write(file.toPath(), Arrays.asList(policies("DEFAULT_POLICY=level1")), StandardCharsets.UTF_8);
        PagePolicyConfig config = new PagePolicyConfig(file.getAbsolutePath(), context);
        Files.write(file.toPath(), Arrays.asList(bad[3]), StandardCharsets.UTF_8);
        try {
            config.reload();
            fail("reload accepted " + Arrays.toString(bad[3]));
        } catch (RuntimeException expected) {
            assertNotNull(config.getPagePolicy("c", request("/antisamy/x")));
        }
    }

    @Test
    public void modesAndHostNames() throws Exception {
        // logging only: violations are logged, values pass through but for control characters
        HttpServletRequest logged = run(filterWith(policies("MODE=Logging:ALL", "DEFAULT_POLICY=level1")),
                request("/antisamy/x", "c", "<p>a</p>\u0001"));
        assertEquals("<p>a</p>", logged.getParameter("c"));
        assertNull(logged.getAttribute("AntiSamyFilter.is.filtering"));

        MockHttpServletRequest raw = request("/antisamy/x", "c", MARKUP);
        assertSame(raw, run(filterWith(policies("MODE=Filtering:nohost,otherhost", "DEFAULT_POLICY=level1")), raw));
        assertSame(raw, run(filterWith(policies("MODE=Filtering", "DEFAULT_POLICY=level1")), raw));

        // a host name set for the next reload
        AntiSamyFilter filter = filterWith(policies("MODE=Logging:web1", "DEFAULT_POLICY=level1"));
        assertSame(raw, run(filter, raw));
        filter.setHostName("web1");
        filter.reload();
        HttpServletRequest wrapped = run(filter, raw);
        assertNotSame(raw, wrapped);
        assertEquals(MARKUP, wrapped.getParameter("c"));
    }

    @Test
    public void controlBeanReloadsTheFilterOverJmx() throws Exception {
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("lorvevik:name=AntiSamyFilterControlBean");
        Object before = jmx.getAttribute(name, "LastConfigReloadTime");

        File config = new File(webapp, "WEB-INF/antiSamyFilter.properties");
        byte[] original = Files.readAllBytes(config.toPath());
        Files.write(config.toPath(), Arrays.asList(policies("MODE=Filtering:nohost")), StandardCharsets.UTF_8);
        try {
            jmx.invoke(name, "forceReloadConfig", null, null);
            assertNotEquals(before, jmx.getAttribute(name, "LastConfigReloadTime"));
            MockHttpServletRequest raw = request("/antisamy/profile", "bio", "<script>x</script>");
            assertSame(raw, run(proxy, raw));
        } finally {
            Files.write(config.toPath(), original);
            jmx.invoke(name, "forceReloadConfig", null, null);
        }
    }
}
