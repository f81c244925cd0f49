package com.lorvevik.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The example webapp as the build assembles it (target/example-webapp), seen the way the servlet
 * container sees it: its servlet context, the init parameters web.xml gives each filter, and one
 * request through a filter.
 */
public final class ExampleWebapp {

    public static final File ROOT = new File("target/example-webapp");

    private ExampleWebapp() {
    }

    public static MockServletContext context() {
        return context(ROOT);
    }

    public static MockServletContext context(File root) {
        return new MockServletContext("file:" + root.getAbsolutePath());
    }

    /** A copy of the assembled webapp in dir, for tests that change its configuration. */
    public static File copy(File dir) throws IOException {
        Path from = ROOT.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = dir.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    /** A FilterConfig holding the init parameters that web.xml gives the named filter. */
    public static MockFilterConfig filterConfig(ServletContext context, String filterName) throws Exception {
        MockFilterConfig config = new MockFilterConfig(context, filterName);
        NodeList filters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(ROOT, "WEB-INF/web.xml")).getElementsByTagName("filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            if (filterName.equals(text(filter, "filter-name"))) {
                NodeList params = filter.getElementsByTagName("init-param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element) params.item(j);
                    config.addInitParameter(text(param, "param-name"), text(param, "param-value"));
                }
                return config;
            }
        }
        throw new IllegalArgumentException("web.xml declares no filter " + filterName);
    }

    private static String text(Element element, String child) {
        return element.getElementsByTagName(child).item(0).getTextContent().trim();
    }

    public static MockHttpServletRequest request(String uri, String... namesAndValues) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request.addParameter(namesAndValues[i], namesAndValues[i + 1]);
        }
        return request;
    }

    /**
     * Runs a request with a header and a cookie that ESAPI's rules reject through the filter, and
     * checks that the application gets them removed when checked is true and raw when false.
     */
    public static void assertHeaderAndCookieCheck(Filter filter, String uri, boolean checked) throws Exception {
        MockHttpServletRequest raw = request(uri);
        raw.addHeader("X-Note", "<script>alert(1)</script>");
        raw.setCookies(new Cookie("pref", "<script>"), new Cookie("lang", "en"));
        HttpServletRequest handedOn = run(filter, raw);
        assertEquals(checked ? "" : "<script>alert(1)</script>", handedOn.getHeader("X-Note"));
        assertEquals(checked ? 1 : 2, handedOn.getCookies().length);
        assertEquals("lang", handedOn.getCookies()[checked ? 0 : 1].getName());
    }

    /**
     * Checks that the request the filter hands on dispatches only under its content root, WEB-INF,
     * and that the filter passes on an error of the page behind it.
     */
    public static void assertDispatchAndFailureHandedOn(Filter filter, String uri) throws Exception {
        HttpServletRequest handedOn = run(filter, request(uri));
        assertNotNull(handedOn.getRequestDispatcher("/WEB-INF/page.jsp"));
        assertNull(handedOn.getRequestDispatcher("/echo.jsp"));

        ServletException failure = assertThrows(ServletException.class, () -> filter.doFilter(request(uri),
                new MockHttpServletResponse(), (req, res) -> { throw new ServletException("page failed"); }));
        assertEquals("page failed", failure.getMessage());
    }

    /** Runs the request through the filter and returns the request that the chain handed on. */
    public static HttpServletRequest run(Filter filter, HttpServletRequest request) throws Exception {
        final HttpServletRequest[] handedOn = new HttpServletRequest[1];
        filter.doFilter(request, new MockHttpServletResponse(),
                (req, res) -> handedOn[0] = (HttpServletRequest) req);
        return handedOn[0];
    }
}
