/*
 * Stand-in for the configuration tool's part: it reads a configuration file into DCtxt nodes,
 * creates the function classes as the tool does when it loads them, calls their functions and
 * prints what they return.
 */
package host;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import elnerix.tresos.flexray.CheckClass;
import elnerix.tresos.flexray.ReconfigurationClass;
import elnerix.tresos.flexray.StatusClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XPathHost {

    public static void main(String[] args) throws Exception {
        boolean check = args.length == 2 && args[0].equals("check");
        boolean reconfig = args.length == 7 && args[0].equals("reconfig");
        if (!(check || reconfig) || !new File(args[1]).isFile()) {
            System.err.println("usage: XPathHost check FILE | reconfig FILE LPDU_PATH MAJOR MINOR CC CONFIG");
            System.exit(2);
        }
        DCtxt root;
        try (InputStream in = new FileInputStream(args[1])) {
            root = load(in);
        }
        CurrentContext context = new CurrentContext();
        createFunctionClasses();
        if (check) {
            print("CheckConfiguration", CheckClass.CheckConfiguration(context, root.find("/Fr"), root.find("/FrIf")));
        } else {
            print("Reconfig", ReconfigurationClass.Reconfig(context, root.find(args[2]), args[3], args[4], args[5], args[6]));
            print("GetNumberOfReconfLPdu", ReconfigurationClass.GetNumberOfReconfLPdu(context));
            print("GetReconfigString", ReconfigurationClass.GetReconfigString(context));
        }
        print("HasErrors", StatusClass.HasErrors(context));
        print("GetErrorsCount", StatusClass.GetErrorsCount(context));
        print("GetErrors", StatusClass.GetErrors(context));
        print("HasWarnings", StatusClass.HasWarnings(context));
        print("GetWarningsCount", StatusClass.GetWarningsCount(context));
        print("GetWarnings", StatusClass.GetWarnings(context));
    }

    /**
     * Creates one instance of each function class, as the tool does when it loads them; the
     * constructors set up the shared static state.
     */
    public static void createFunctionClasses() {
        new StatusClass();
        new CheckClass();
        new ReconfigurationClass();
    }

    /**
     * Reads a configuration: the document element is the root node, every element inside it a
     * node named by its tag; the attributes type, value and ref give its value and reference.
     */
    public static DCtxt load(InputStream in) throws Exception {
        DCtxt root = new DCtxt(null, "", null, null, null);
        addChildren(root, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        return root;
    }

    private static void addChildren(DCtxt node, Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                addChildren(new DCtxt(node, e.getTagName(), attribute(e, "type"), attribute(e, "value"), attribute(e, "ref")), e);
            }
        }
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static void print(String name, Object value) {
        System.out.println(name + ": " + value);
    }
}
