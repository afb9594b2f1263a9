/*
 * Stand-in for the configuration tool's API: the base class of the XPath function classes, with
 * the conversions that they call.
 */
package dreisoft.tresos.datamodel2.api.model.xpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;

public abstract class AbstractXPathFunctions {

    /** Hands the value back, unchanged, as the function's result. */
    protected static Object getReturnValue(CurrentContext context, Object value) {
        return value;
    }

    /** The node that the argument holds, else null. */
    protected static DCtxt toDCtxt(Object argument) {
        return argument instanceof DCtxt ? (DCtxt) argument : null;
    }

    /** The number that the argument holds: a Number or a numeric string. */
    protected static long toInt(Object argument) {
        if (argument instanceof Number) {
            return ((Number) argument).longValue();
        }
        return Long.parseLong(argument.toString().trim());
    }
}
