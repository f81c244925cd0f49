<%@ page contentType="text/plain; charset=UTF-8" session="false"
    import="java.util.*, org.springframework.validation.ObjectError, com.lorvevik.security.xss.*" %><%--
  Prints what the application gets through the filter in front of it.
--%><%
    List<String> names = Collections.list(request.getParameterNames());
    Collections.sort(names);
    for (String name : names) {
        out.println("getParameter(" + name + ") = " + request.getParameter(name));
        out.println("getParameterValues(" + name + ") = " + Arrays.toString(request.getParameterValues(name)));
    }
    out.println("OWASP_VALIDATION_ERRORS = " + request.getAttribute("OWASP_VALIDATION_ERRORS"));
    XssErrors xssErrors = (XssErrors) request.getAttribute(XssFilter.VALIDATION_ERRORS);
    if (xssErrors != null) {
        for (ObjectError error : xssErrors.getAllErrors()) {
            out.println("XssErrors " + error.getObjectName() + ": " + error.getDefaultMessage());
        }
    }
    out.println("AntiSamyFilter.is.filtering = " + request.getAttribute("AntiSamyFilter.is.filtering"));
%>
