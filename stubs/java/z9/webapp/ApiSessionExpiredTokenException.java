// Stand-in for the Z9 platform's class: a web-app API session token that has expired.
package z9.webapp;

public class ApiSessionExpiredTokenException extends Exception {
}
