// Stand-in for the Z9 platform's class: servlet request parameter helpers.
package z9.util;

import jakarta.servlet.http.HttpServletRequest;

import z9.webserver.BadRequestException;

public class HTTP {
    public static int getOptionalIntegerParameter(HttpServletRequest request, String name, int defaultValue)
            throws BadRequestException {
        String value = request.getParameter(name);
        if (NullSafe.isNullOrBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new BadRequestException("Bad integer parameter " + name + "=" + value, e);
        }
    }
}
