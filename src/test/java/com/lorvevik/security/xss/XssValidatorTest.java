/*
 * Checks that XssValidator copies XSS findings recorded during a request handled by XssFilter into
 * Spring Errors for the form's fields. It also checks that calling the validator outside a request
 * adds nothing. The filter is initialised first. The parameters are read inside the filter chain,
 * and the validator runs there too, while the request is still in progress.
 */
package com.lorvevik.security.xss;

import static com.lorvevik.security.ExampleWebapp.filterConfig;
import static com.lorvevik.security.ExampleWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;

import com.lorvevik.security.ExampleWebapp;

public class XssValidatorTest {

    /**
     * A bean with only two properties. The "unknown" and "city" request parameters have no
     * matching field, so the total error count shows whether they add any error.
     */
    public static class Form {
        private String comment;
        private String title;

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    @Test
    public void copiesFindingsOfTheRequestIntoSpringErrors() throws Exception {
        XssFilter filter = new XssFilter();
        filter.init(filterConfig(ExampleWebapp.context(), "XssFilter"));
        final Form form = new Form();
        final Errors errors = new BeanPropertyBindingResult(form, "form");
        // An error recorded before validation. The title assertions check that it survives, and
        // that title still ends with exactly one error.
        errors.rejectValue("title", "required", "Title is required");

        filter.doFilter(request("/xss/echo", "comment", "<script>x</script>hi", "title", "<p>t</p>",
                "unknown", "<p>u</p>", "city", "Springfield"), new MockHttpServletResponse(), (req, res) -> {
                    HttpServletRequest request = (HttpServletRequest) req;
                    // "comment" is read twice. The count of 1 asserted later shows that reading it
                    // again does not add a second error.
                    for (String name : new String[] { "comment", "comment", "title", "unknown", "city" }) {
                        request.getParameter(name);
                    }
                    // Runs inside the chain lambda rather than after doFilter, so the validator
                    // sees the request that the filter is handling.
                    new XssValidator().validate(form, errors);
                });

        assertEquals(1, errors.getFieldErrorCount("comment"));
        assertEquals("xss.validation.error", errors.getFieldError("comment").getCode());
        assertEquals(XssErrors.getXssErrorText(XssErrors.XSS_VALIDATION_ANTISAMY),
                errors.getFieldError("comment").getDefaultMessage());
        assertEquals("required", errors.getFieldError("title").getCode());
        assertEquals(1, errors.getFieldErrorCount("title"));
        assertNull(errors.getFieldError("city"));
        // Two errors: the one copied for comment and the earlier "required" error on title.
        assertEquals(2, errors.getErrorCount());

        // outside a request there is nothing to copy
        Errors outside = new BeanPropertyBindingResult(form, "form");
        // Runs after doFilter has returned, so there is no request in progress.
        new XssValidator().validate(form, outside);
        assertEquals(0, outside.getErrorCount());
    }
}
