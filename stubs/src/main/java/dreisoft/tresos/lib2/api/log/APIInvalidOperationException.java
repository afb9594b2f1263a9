/*
 * Stand-in for the configuration tool's API: the checked exception that the XPath functions
 * declare.
 */
package dreisoft.tresos.lib2.api.log;

public class APIInvalidOperationException extends Exception {
}
