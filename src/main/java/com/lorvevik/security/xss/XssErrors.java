/*
 * Collects XSS validation failures for a request and supplies the text used to report them. A
 * filter-side caller records each failure with rejectValue, which stores an ObjectError whose
 * object name is the field name and whose default message is the text to show. XssValidator later
 * reads them back through getAllErrors and copies each one onto the form's own Errors. The static
 * helpers map the integer error codes to user-facing text and build one-line log entries.
 */
package com.lorvevik.security.xss;

import java.util.ArrayList;
import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

public class XssErrors implements Errors {
    /**
     * One entry per rejectValue call, in call order; repeated rejections of the same field are all
     * kept, with no check for duplicates.
     */
    List<ObjectError> errors = new ArrayList<ObjectError>();
    
    /**
     * Codes accepted by getXssErrorText, getXssErrorLogText and rejectValue(String, int); any
     * other int falls through to the default branches.
     */
    public static final int XSS_VALIDATION = 0;
    public static final int XSS_VALIDATION_ESAPI = 1;
    public static final int XSS_VALIDATION_ANTISAMY = 2;
    public static final int XSS_VALIDATION_ANTISAMY_LEVEL_2 = 3;
    public static final int XSS_VALIDATION_ANTISAMY_LEVEL_3 = 4;

    /**
     * Codes 0, 2, 3, 4 and any unknown code all give the same sentence; only XSS_VALIDATION_ESAPI
     * (1) gives the shorter text without "HTML tags".
     */
    public static String getXssErrorText(int errorCode) {
        switch(errorCode) {
            case XSS_VALIDATION:
                return "Your entry contained invalid text or HTML tags.  These have been removed for your safety.";
            case XSS_VALIDATION_ESAPI:
                return "Your entry contained invalid text.  This has been removed for your safety.";
            case XSS_VALIDATION_ANTISAMY:
                return "Your entry contained invalid text or HTML tags.  These have been removed for your safety.";
            case XSS_VALIDATION_ANTISAMY_LEVEL_2:
                return "Your entry contained invalid text or HTML tags.  These have been removed for your safety.";
            case XSS_VALIDATION_ANTISAMY_LEVEL_3:
                return "Your entry contained invalid text or HTML tags.  These have been removed for your safety.";
            default:
                return "Your entry contained invalid text or HTML tags.  These have been removed for your safety.";
        }
    }
    
    /**
     * Shorter overloads pass null for the parts they omit, so those parts are left out of the log
     * line rather than printed as "null".
     */
    public static String getXssErrorLogText(String fieldName) {
        return XssErrors.getXssErrorLogText(fieldName, XSS_VALIDATION, null, null);
    }
    
    public static String getXssErrorLogText(String fieldName, int errorCode) {
        return XssErrors.getXssErrorLogText(fieldName, errorCode, null, null);
    }
    
    public static String getXssErrorLogText(String fieldName, int errorCode, String originalText) {
        return XssErrors.getXssErrorLogText(fieldName, errorCode, originalText, null);
    }
    
    /**
     * The prefix comes from the code, and each non-null part is appended in a fixed order (field,
     * original text, rule). For example, ("name", 2, "<b>x", null) gives:
     * XssFilter-ValidationFailure-AntiSamy - [Field:] name - [Original Text:] "<b>x". The original
     * text is inserted verbatim between quotes.
     */
    public static String getXssErrorLogText(String fieldName, int errorCode, String originalText, String ruleText) {
        String retVal = null;
        switch(errorCode) {
            case XSS_VALIDATION:
                retVal = "XssFilter-ValidationFailure";
                break;
            case XSS_VALIDATION_ESAPI:
                retVal = "XssFilter-ValidationFailure-ESAPI";
                break;
            case XSS_VALIDATION_ANTISAMY:
                retVal = "XssFilter-ValidationFailure-AntiSamy";
                break;
            case XSS_VALIDATION_ANTISAMY_LEVEL_2:
                retVal = "XssFilter-ValidationFailure-AntiSamy-Level2";
                break;
            case XSS_VALIDATION_ANTISAMY_LEVEL_3:
                retVal = "XssFilter-ValidationFailure-AntiSamy-Level3";
                break;
            default:
                retVal = "XssFilter-ValidationFailure";
                break;
        }
        
        if (fieldName != null) {
            retVal += " - [Field:] " + fieldName;
        }
        if (originalText != null) {
            retVal += " - [Original Text:] \"" + originalText + "\"";
        }
        if (ruleText != null) {
            retVal += " - [Rule:] \"" + ruleText + "\"";
        }
        return retVal;
    }
    
    public String getObjectName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNestedPath(String nestedPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNestedPath() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void pushNestedPath(String nestedPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void popNestedPath() throws IllegalStateException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void reject(String errorCode) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void reject(String errorCode, String defaultMessage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void reject(String errorCode, Object[] errorArgs, String defaultMessage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The second argument is stored as the ObjectError's default message, not as a message code,
     * so callers pass display text here.
     */
    public void rejectValue(String field, String errorCode) {
        ObjectError e = new ObjectError(field,errorCode);
        errors.add(e);
    }

    /**
     * Translates the reason code through getXssErrorText, so the stored message is already the
     * user-facing sentence.
     */
    public void rejectValue(String field, int reasonCode) {
        ObjectError e = new ObjectError(field,getXssErrorText(reasonCode));
        errors.add(e);
    }

    public void rejectValue(String field, String errorCode, String defaultMessage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void rejectValue(String field, String errorCode, Object[] errorArgs, String defaultMessage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addAllErrors(Errors errors) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * True as soon as any rejectValue call has stored an entry.
     */
    public boolean hasErrors() {
        return (errors.isEmpty() ? false : true);
    }

    public int getErrorCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the internal list itself, so additions or removals made by a caller change this
     * object's errors.
     */
    public List<ObjectError> getAllErrors() {
        return errors;
    }

    public boolean hasGlobalErrors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getGlobalErrorCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<ObjectError> getGlobalErrors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObjectError getGlobalError() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean hasFieldErrors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getFieldErrorCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<FieldError> getFieldErrors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public FieldError getFieldError() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Matches against the object name that rejectValue set from the field argument; a null field
     * never matches, and the scan is linear over all entries.
     */
    public boolean hasFieldErrors(String field) {    
        for (ObjectError e : errors) {
            if (field != null && field.equals(e.getObjectName()))
                return true;
        }
        
        return false;
    }

    public int getFieldErrorCount(String field) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<FieldError> getFieldErrors(String field) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public FieldError getFieldError(String field) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object getFieldValue(String field) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Class getFieldType(String field) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
