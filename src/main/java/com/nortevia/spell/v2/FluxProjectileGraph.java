package com.nortevia.spell.v2;

import java.util.List;

/**
 * Entity rule and ordered main path of a projectile form. A missing entity rule becomes unselected and a
 * missing main path becomes empty.
 */
public record FluxProjectileGraph(FluxProjectileRule entityRule, List<FluxProjectileRule> mainPath) {
    /**
     * The defaults let callers read entityRule and mainPath without null checks.
     */
    public FluxProjectileGraph {
        entityRule = entityRule == null ? FluxProjectileRule.unselected() : entityRule;
        mainPath = mainPath == null ? List.of() : mainPath;
    }
}
