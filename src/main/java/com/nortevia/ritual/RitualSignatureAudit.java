/*
 * Checks the metadata of each ritual's signature and collects one warning string for every problem
 * found, then logs either one info line with the ritual count or a warning header followed by each
 * warning.
 */
package com.nortevia.ritual;

import com.nortevia.IMode;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.List;

public final class RitualSignatureAudit {
    private RitualSignatureAudit() {
    }

    public static void audit(List<Ritual> rituals) {
        List<String> warnings = new ArrayList<>();
        for (Ritual ritual : rituals) {
            if (ritual.signature().isEmpty()) {
                warnings.add(ritual.getName() + " has no RitualSignature.");
                // A ritual with no signature gets only this warning; continue skips the field
                // checks because there is nothing to read.
                continue;
            }

            RitualSignature signature = ritual.signature().get();
            if (!signature.hasShapeSignature()) {
                warnings.add(signature.debugName() + " has no shape/custom matcher signature.");
            }
            if (signature.debugName().isBlank()) {
                warnings.add(signature.id() + " has no debug name.");
            }
            if (signature.bookEntry().isBlank()) {
                warnings.add(signature.debugName() + " has no book entry.");
            }
            // Priority must lie strictly between 0 and 1000, so 0 and 1000 both warn while 1 and
            // 999 pass.
            if (signature.priority() <= 0 || signature.priority() >= 1000) {
                warnings.add(signature.debugName() + " has suspicious priority " + signature.priority() + ".");
            }
        }

        if (warnings.isEmpty()) {
            // Reached only when every ritual passed every check, so the count is the whole input
            // list.
            IMode.LOGGER.info("[RitualSignatureAudit] Verified {} ritual signatures.", rituals.size());
            return;
        }

        IMode.LOGGER.warn("[RitualSignatureAudit] Found {} signature metadata warnings:", warnings.size());
        for (String warning : warnings) {
            IMode.LOGGER.warn("[RitualSignatureAudit] - {}", warning);
        }
    }
}
