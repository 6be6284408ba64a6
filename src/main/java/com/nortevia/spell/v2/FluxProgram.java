/*
 * Holds a spell program's form nodes in order; FluxManaBalance walks these forms to price and time
 * a spell.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of form nodes; null entries are skipped. */
public final class FluxProgram {
    private final ArrayList<FluxFormNode> forms = new ArrayList<>();

    public FluxProgram(List<FluxFormNode> forms) {
        if (forms != null) {
            for (FluxFormNode form : forms) {
                if (form != null) {
                    this.forms.add(form);
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this program.
     */
    public List<FluxFormNode> forms() {
        return forms;
    }

    public boolean isEmpty() {
        return forms.isEmpty();
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public FluxFormNode form(int index) {
        return index >= 0 && index < forms.size() ? forms.get(index) : null;
    }
}
