/*
 * Copies XSS errors that were recorded earlier in the current request into a Spring Errors object
 * during form validation. It fetches the current request through ESAPI, reads the XssErrors stored
 * under XssFilter.VALIDATION_ERRORS, and rejects each listed field on the target Errors unless
 * that field already has an error.
 */
package com.lorvevik.security.xss;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.util.Dbg;

import javax.servlet.http.HttpServletRequest;

import org.owasp.esapi.ESAPI;
import org.springframework.beans.NotReadablePropertyException;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.Validator;

public class XssValidator implements Validator {
    ILorvevikLogger secLog = Dbg.getLogger(XssValidator.class);
    
    public static final String XSS_FILTER = "XssFilter: ";
    public static final String XSS_FILTER_VALIDATION = "XssFilter-Validation: ";
    
    /**
     * Accepting every class lets this validator run on any form object.
     */
    public boolean supports(Class clazz) {
        return(true);
    }

    public void validate(Object obj, Errors errors) {
        XssErrors xssErrors = null;
        // With no current request or no stored XssErrors, validate adds nothing.
        HttpServletRequest cr = ESAPI.httpUtilities().getCurrentRequest();
        if (cr != null) {
            xssErrors = (XssErrors)cr.getAttribute(XssFilter.VALIDATION_ERRORS);
        }
   
        if (xssErrors != null) {
            for (ObjectError oe : xssErrors.getAllErrors()) {

                try {
                    // dont overwrite any existing errors
                    if (!errors.hasFieldErrors(oe.getObjectName())) {
                        // Uses the code "xss.validation.error" with the stored text as default
                        // message, so a message-bundle entry for that code takes precedence over
                        // it.
                        errors.rejectValue(oe.getObjectName(), "xss.validation.error", oe.getDefaultMessage());
                    }
                }
                catch (NotReadablePropertyException nrpe) {
                    secLog.warn(XSS_FILTER_VALIDATION + "XSS Validator Error - Invalid field name sent to XSS validator: " + oe.getObjectName());
                }
                catch (Exception e) {
                    // failsafe: log any other issues
                    secLog.warn(XSS_FILTER_VALIDATION + "XSS Validator Error: " + oe.getObjectName());
                }

            }
        }
    }
}
