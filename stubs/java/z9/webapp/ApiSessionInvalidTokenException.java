// Stand-in for the Z9 platform's class: a web-app API session token that is not valid.
package z9.webapp;

public class ApiSessionInvalidTokenException extends Exception {
}
