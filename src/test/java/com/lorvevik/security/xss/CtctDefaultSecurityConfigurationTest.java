/*
 * Tests how CtctDefaultSecurityConfiguration resolves ESAPI validator rules. A Validator value
 * written as [Category] is replaced by the pattern of the matching ValidationCategory entry, and
 * the same resolution is checked on the webapp's ESAPI properties.
 */
package com.lorvevik.security.xss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.Test;

public class CtctDefaultSecurityConfigurationTest {

    @Test
    public void resolvesCategoryRules() {
        // The input holds one category, a rule that refers to it, a rule that refers to the
        // undefined Phone category, and a plain regex.
        Properties p = new Properties();
        p.setProperty("ValidationCategory.Email", "^mail$");
        p.setProperty("Validator.email", "[Email]");
        p.setProperty("Validator.phone", "[Phone]");
        p.setProperty("Validator.zip", "^[0-9]{5}$");

        Properties resolved = CtctDefaultSecurityConfiguration.resolveEsapiCategories(p);

        assertEquals("^mail$", resolved.getProperty("Validator.email"));
        // A rule that names an undefined category is dropped instead of being kept as the literal
        // "[Phone]".
        assertFalse(resolved.containsKey("Validator.phone"));
        assertEquals("^[0-9]{5}$", resolved.getProperty("Validator.zip"));
        assertEquals("^mail$", resolved.getProperty("ValidationCategory.Email"));
        // Four entries minus the dropped one leave three. Category entries stay in the result.
        assertEquals(3, resolved.size());
        // A null input gives an empty Properties instead of an exception.
        assertTrue(CtctDefaultSecurityConfiguration.resolveEsapiCategories(null).isEmpty());
    }

    @Test
    public void resolvedConfigurationFromEsapiProperties() {
        Pattern email = CtctDefaultSecurityConfiguration.getResolvedDefaultSecurityConfiguration()
                .getValidationPattern("email");
        assertTrue(email.matcher("jane@example.com").matches());
        assertFalse(email.matcher("E").matches());
    }
}
