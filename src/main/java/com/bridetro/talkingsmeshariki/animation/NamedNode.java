/*
 * Node in a parent chain whose names are joined into paths with File.separator. getFullName starts
 * at the root's name, so root a and child b give a/b on Unix; buildPath adds a leading separator,
 * giving /a/b.
 */
package com.bridetro.talkingsmeshariki.animation;

import java.io.File;

public abstract class NamedNode {

    private final NamedNode parent;

    NamedNode(final NamedNode parent) {
        this.parent = parent;
    }

    protected String buildPath() {
        return (parent != null ? parent.buildPath() : "") + File.separator + this.getName();
    }

    public String getFullName() {
        String fullName;
        if (parent == null) {
            fullName = this.getName();
        } else {
            fullName = parent.getFullName();
            // When the full name above is null, the path restarts at this node.
            if (fullName == null) {
                fullName = this.getName();
            } else {
                fullName = fullName + File.separator + this.getName();
            }
        }

        return fullName;
    }

    protected abstract String getName();
}
