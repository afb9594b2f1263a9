/*
 * Stand-in for the configuration tool's API: a configuration node, as host.XPathHost reads it
 * from a configuration file. Only the members that the function classes call, and what the start
 * needs to build the nodes.
 */
package dreisoft.tresos.datamodel2.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DCtxt {

    /** The node's value and its type name. */
    public final Var var;
    /** The node's reference to another node. */
    public final Ref ref;

    private final DCtxt parent;
    private final String name;
    private final List<DCtxt> children = new ArrayList<DCtxt>();

    /**
     * Creates a node and appends it to its parent's children. The type name is kept as one shared
     * instance, as the tool's fixed type-name constants are, so it can be compared with ==.
     */
    public DCtxt(DCtxt parent, String name, String type, String value, String refPath) {
        this.parent = parent;
        this.name = name;
        this.var = new Var(type == null ? null : type.intern(), value);
        this.ref = new Ref(refPath);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** The child of that name, or null. */
    public DCtxt get(String childName) {
        for (DCtxt child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public List<DCtxt> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public String getName() {
        return name;
    }

    /** The parent node, null at the root. */
    public DCtxt getParent() {
        return parent;
    }

    /** "/" and the names from below the root down to this node joined by "/"; "" at the root. */
    public String getPath() {
        return parent == null ? "" : parent.getPath() + "/" + name;
    }

    public int getSize() {
        return children.size();
    }

    /** The node at that path, looked up from this node's root; null when no node has it. */
    public DCtxt find(String path) {
        DCtxt node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        for (String part : path.split("/")) {
            if (!part.isEmpty() && node != null) {
                node = node.get(part);
            }
        }
        return node;
    }

    public class Var {
        private final String type;
        private final String value;

        Var(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public boolean getBool() {
            return "true".equals(value);
        }
    }

    public class Ref {
        private final String path;

        Ref(String path) {
            this.path = path;
        }

        public boolean isValid() {
            return getRef() != null;
        }

        /** The node that the reference points at, or null. */
        public DCtxt getRef() {
            return path == null ? null : find(path);
        }
    }
}
