package elnerix.tresos.flexray;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import host.XPathHost;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Joins the function classes as host.XPathHost does: reads the configuration with its loader and
 * creates one instance of each function class.
 */
final class HostJoin {
	static final CurrentContext CONTEXT = new CurrentContext();

	static DCtxt start(String xml) throws Exception {
		DCtxt root = XPathHost.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Called after loading, as XPathHost.main does; the constructors set up the shared static
		// state that the tests then read.
		XPathHost.createFunctionClasses();
		return root;
	}
}
