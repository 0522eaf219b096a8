/*
 * Static helpers that walk up the JavaFX scene graph through getParent links until a match or the
 * root.
 */
package com.solrino.desktop.ui.helpers;

import javafx.scene.Node;
import javafx.scene.Parent;

public class NodeUtils {

    /**
     * Checks only strict ancestors, so a node is never its own descendant; a null child gives
     * false.
     */
    public static boolean isDescendant(Parent parent, Node child) {
        if (child == null) {
            return false;
        }
        Parent cp = child.getParent();
        while (cp != null) {
            if (cp == parent) {
                return true;
            }
            cp = cp.getParent();
        }
        return false;
    }


    /**
     * Unlike isDescendant, the node itself is tested first, so a node of the wanted type returns
     * itself; null when nothing matches or the node is null.
     */
    public static <T> T findAncestor(Node node, Class<T> type) {
        Node n = node;
        while (n != null) {
            if (type.isInstance(n)) {
                return type.cast(n);
            }
            n = n.getParent();
        }
        return null;
    }
}
