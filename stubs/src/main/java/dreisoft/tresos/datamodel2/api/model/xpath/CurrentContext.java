/*
 * Stand-in for the configuration tool's API: the context that the tool hands to every XPath
 * function. The function classes only pass it along.
 */
package dreisoft.tresos.datamodel2.api.model.xpath;

public class CurrentContext {
}
