// Stand-in for the Z9 platform's class: servlet request parameter helpers and checks of requested paths.
package z9.util;

import java.io.File;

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

    public static String getRequiredStringParameter(HttpServletRequest request, String name) throws BadRequestException {
        String value = request.getParameter(name);
        if (value == null) {
            throw new BadRequestException("Missing parameter " + name);
        }
        return value;
    }

    public static String getOptionalStringParameter(HttpServletRequest request, String name, String defaultValue) {
        String value = request.getParameter(name);
        return value == null ? defaultValue : value;
    }

    /** refuses a path that climbs up ("..") */
    public static void checkNoBacktracking(String path) throws BadRequestException {
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                throw new BadRequestException("Path goes up: " + path);
            }
        }
    }

    public static void checkNotAbsolute(String path) throws BadRequestException {
        if (path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute() || path.matches("^[A-Za-z]:.*")) {
            throw new BadRequestException("Absolute path: " + path);
        }
    }
}
