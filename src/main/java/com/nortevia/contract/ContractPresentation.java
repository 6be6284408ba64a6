/*
 * Turns a contract item stack into the book-style page components shown to a reader. An unsigned,
 * unbroken set-terms contract yields one plain-text marker page for the contract UI. Every other
 * stack gets a cover page followed by bulleted "TERMS" pages. Reworked or broken contracts
 * describe their stored tag data. Older contracts are classed as collector trap, collector
 * death-debt, blank or removed legacy. All term lines are gathered into one list first and split
 * four to a page at the end.
 */
package com.nortevia.contract;

import com.nortevia.familiar.FamiliarData;
import com.nortevia.familiar.FamiliarPassiveId;
import com.nortevia.familiar.FamiliarProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class ContractPresentation {
    /**
     * Maximum bullet lines on each TERMS page; appendPagedLines splits on it, so 9 term lines
     * become pages of 4, 4 and 1.
     */
    private static final int LINES_PER_PAGE = 4;

    private ContractPresentation() {
    }

    /**
     * Overload with no source block, so a set-terms marker built through it carries no "block"
     * coordinates.
     */
    public static List<Component> createPages(ItemStack contract) {
        return createPages(contract, null);
    }

    /**
     * sourcePos is used only for the set-terms marker; both paths return unmodifiable lists.
     */
    public static List<Component> createPages(ItemStack contract, BlockPos sourcePos) {
        // This short-circuit skips the cover page entirely; once the contract is signed or broken
        // it falls through to the normal pages.
        if ("set_terms".equals(ReworkedContractData.getKind(contract))
                && !ReworkedContractData.isSigned(contract)
                && !ReworkedContractData.isBroken(contract)) {
            return List.of(Component.m_237113_(setTermsMarker(contract, sourcePos)));
        }
        List<Component> pages = new ArrayList<>();
        // Cover page: a gold heading, then a copy of the stack's display name in dark red.
        MutableComponent cover = Component.m_237119_()
                .m_7220_(Component.m_237113_("CONTRACT\n\n").m_130940_(ChatFormatting.GOLD))
                .m_7220_(contract.m_41786_().m_6881_().m_130940_(ChatFormatting.DARK_RED));
        pages.add(cover);

        List<Component> lines = new ArrayList<>();
        // Broken contracts take this branch even when not reworked, so the broken description wins
        // over every legacy branch below.
        if (ReworkedContractData.isReworked(contract) || ReworkedContractData.isBroken(contract)) {
            appendNormalReworkedInfo(contract, lines);
        } else {
            if (ContractData.isCollectorTrap(contract)) {
                lines.add(Component.m_237113_("Contract type: Collector Trap"));
                lines.add(Component.m_237113_("Thrown by the Contract Collector."));
                lines.add(Component.m_237113_("Stepping on the seal detonates the ink trap.").m_130940_(ChatFormatting.RED));
            } else if (ContractData.isCollectorDeathDebt(contract)) {
                String owner = ContractData.getCollectorDeathDebtOwnerName(contract).orElse("Unknown");
                int souls = ContractData.getCollectorDeathDebtSouls(contract);
                int required = ContractData.getCollectorDeathDebtRequiredSouls(contract);
                lines.add(Component.m_237113_("Contract type: Collector Death-Debt"));
                lines.add(Component.m_237113_("Signed by: " + owner).m_130940_(ChatFormatting.RED));
                lines.add(Component.m_237113_("Soul debt: " + souls + "/" + required).m_130940_(ChatFormatting.LIGHT_PURPLE));
                lines.add(Component.m_237113_("Pay Mob Souls to reclaim retained items."));
            } else if (ContractData.getState(contract) == ContractState.BLANK) {
                lines.add(Component.m_237113_("Contract type: Blank"));
                lines.add(Component.m_237113_("Unsigned parchment for current wall-contract rites."));
                lines.add(Component.m_237113_("Place on a vertical wall shape and sign with Mundane Blood."));
            } else {
                lines.add(Component.m_237113_("Contract type: Removed Legacy").m_130940_(ChatFormatting.DARK_RED));
                lines.add(Component.m_237113_("Old typed contract effects no longer run."));
                lines.add(Component.m_237113_("Recreate the agreement with the current wall-contract system."));
            }
        }
        // If no lines were collected, no TERMS page is added and only the cover is returned.
        appendPagedLines(pages, "TERMS", lines);
        return List.copyOf(pages);
    }

    /**
     * Broken contracts stop after their reason, and familiar bindings stop after their own block.
     * Every other kind falls through to status, signer, buffs, debuffs and time.
     */
    private static void appendNormalReworkedInfo(ItemStack contract, List<Component> lines) {
        if (ReworkedContractData.isBroken(contract)) {
            lines.add(Component.m_237113_("Contract type: Broken Contract").m_130940_(ChatFormatting.DARK_RED));
            // The reason line is added only when the stack has a tag holding the reason key.
            if (contract.m_41782_() && contract.m_41784_().m_128441_("iModeBrokenReason")) {
                lines.add(Component.m_237113_("Reason: " + contract.m_41784_().m_128461_("iModeBrokenReason"))
                        .m_130940_(ChatFormatting.RED));
            }
            lines.add(Component.m_237113_("The binding is dead parchment.").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }

        String kind = ReworkedContractData.getKind(contract);
        lines.add(Component.m_237113_("Contract type: " + contractTypeName(kind)).m_130940_(ChatFormatting.GOLD));
        if ("familiar_binding".equals(kind)) {
            // Called before rarity and level are read below.
            FamiliarProgress.ensurePendingContractProgress(contract);
            lines.add(Component.m_237113_("Status: awaiting blood signature").m_130940_(ChatFormatting.YELLOW));
            lines.add(Component.m_237113_("Familiar: " + FamiliarData.displayNameFromTags(contract))
                    .m_130940_(ChatFormatting.AQUA));
            FamiliarProgress.Rarity rarity = FamiliarProgress.rarity(contract);
            lines.add(Component.m_237113_("Rarity: " + rarity.displayName()).m_130940_(rarity.color()));
            lines.add(Component.m_237113_("Level: " + FamiliarProgress.level(contract)).m_130940_(ChatFormatting.GREEN));
            // The passive is looked up from the stored entity type id and entity data; when none
            // matches, two placeholder lines keep the same line count.
            FamiliarPassiveId.fromStoredTypeId(
                    contract.m_41784_().m_128461_("iModeFamiliarEntityType"),
                    contract.m_41784_().m_128469_("iModeFamiliarEntityData")
            ).ifPresentOrElse(passive -> {
                lines.add(Component.m_237113_("Passive: " + passive.displayName()).m_130940_(ChatFormatting.DARK_AQUA));
                lines.add(Component.m_237113_("Effect: " + passive.effectDescription()).m_130940_(ChatFormatting.GRAY));
            }, () -> {
                lines.add(Component.m_237113_("Passive: Unknown").m_130940_(ChatFormatting.DARK_AQUA));
                lines.add(Component.m_237113_("Effect: No passive description registered.").m_130940_(ChatFormatting.GRAY));
            });
            lines.add(Component.m_237113_("Sign on two red wall circles.").m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237113_("The signer becomes the owner.").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }

        // isSigned picks both the status text and its colour.
        lines.add(Component.m_237113_("Status: " + (ReworkedContractData.isSigned(contract) ? "Signed" : "Unsigned"))
                .m_130940_(ReworkedContractData.isSigned(contract) ? ChatFormatting.RED : ChatFormatting.YELLOW));
        String signer = contract.m_41784_().m_128461_("iModeContractOwnerName");
        // A missing or blank owner name shows as "Nobody".
        lines.add(Component.m_237113_("Signed by: " + (signer == null || signer.isBlank() ? "Nobody" : signer))
                .m_130940_(ChatFormatting.GRAY));
        List<String> buffs = ReworkedContractData.getBuffs(contract);
        // Only set-terms contracts fall back to the single selected buff when the buff list is
        // empty; a blank selection still shows "none".
        if (buffs.isEmpty() && "set_terms".equals(kind)) {
            String selected = contract.m_41784_().m_128461_("iModeSetTermsSelectedBuff");
            if (!selected.isBlank()) {
                buffs = List.of(selected);
            }
        }
        lines.add(Component.m_237113_("Buff: " + (buffs.isEmpty() ? "none" : joinNames(buffs)))
                .m_130940_(ChatFormatting.GREEN));
        List<String> debuffs = ReworkedContractData.getDebuffs(contract);
        String storedDebuff = contract.m_41784_().m_128461_("iModeSetTermsDebuff");
        // Unlike the buff fallback, this stored debuff fallback applies to every kind.
        if (debuffs.isEmpty() && storedDebuff != null && !storedDebuff.isBlank()) {
            debuffs = List.of(storedDebuff);
        }
        lines.add(Component.m_237113_("Debuff: " + (debuffs.isEmpty() ? "none" : joinNames(debuffs)))
                .m_130940_(ChatFormatting.RED));
        if (ReworkedContractData.isSigned(contract)) {
            // Remaining time is the expiry minus the current wall-clock millis, clamped at zero,
            // so a lapsed contract shows "expired".
            long remaining = Math.max(0L, ReworkedContractData.getExpiresAt(contract) - System.currentTimeMillis());
            lines.add(Component.m_237113_("Time remaining: " + remainingText(remaining)).m_130940_(ChatFormatting.AQUA));
        } else {
            // Unsigned contracts show their stored duration instead; a zero duration also renders
            // as "expired".
            long duration = contract.m_41784_().m_128454_("iModeContractDurationMillis");
            lines.add(Component.m_237113_("Time after signing: " + remainingText(duration)).m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Maps known kind ids to display names; any other id goes through compactBuffName.
     */
    private static String contractTypeName(String kind) {
        return switch (kind) {
            case "set_terms" -> "Set Terms";
            case "cowards_gambit" -> "Coward's Gambit";
            case "faction_swap" -> "Faction Swap";
            case "bad_geometry" -> "Contract of Bad Geometry";
            case "familiar_binding" -> "Familiar Binding";
            case "revival" -> "Revival";
            default -> ReworkedContractData.compactBuffName(kind);
        };
    }

    /**
     * Formats each name with compactBuffName and joins them in list order with ", ".
     */
    private static String joinNames(List<String> names) {
        List<String> pretty = new ArrayList<>();
        for (String name : names) {
            pretty.add(ReworkedContractData.compactBuffName(name));
        }
        return String.join(", ", pretty);
    }

    /**
     * Formats a millisecond span with only its two largest units. For 3,725,000 ms: 3725 s, so 1
     * h, (3725 % 3600) / 60 = 2 m and 5 s, printed "1h 2m". For 500 ms, the max(1, …) rounds up to
     * "1s". Zero or negative prints "expired".
     */
    private static String remainingText(long millis) {
        if (millis <= 0L) {
            return "expired";
        }
        long seconds = Math.max(1L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    // Builds the single marker page that hands the unsigned set-terms contract over to the contract UI.
    private static String setTermsMarker(ItemStack contract, BlockPos sourcePos) {
        // A blank selection defaults to the first entry of SET_TERMS_BUFFS.
        String selected = contract.m_41784_().m_128461_("iModeSetTermsSelectedBuff");
        if (selected.isBlank()) {
            selected = ReworkedContractData.SET_TERMS_BUFFS[0];
        }
        // Strength is clamped to at least 1, so a missing or zero stored strength is sent as 1.
        int strength = Math.max(1, contract.m_41784_().m_128451_("iModeSetTermsStrength"));
        // Pipe-separated fields are tag, kind, buff, strength and a signed flag; reached through
        // createPages the contract is unsigned, so the flag there is "0".
        String marker = "IMODE_CONTRACT_UI|set_terms|" + selected + "|" + strength + "|" + (ReworkedContractData.isSigned(contract) ? "1" : "0");
        // When a source block is known, its x, y and z follow a "block" field, e.g.
        // "...|0|block|10|64|-3".
        if (sourcePos != null) {
            marker += "|block|" + sourcePos.m_123341_() + "|" + sourcePos.m_123342_() + "|" + sourcePos.m_123343_();
        }
        return marker;
    }

    /**
     * Adds one page per slice of up to LINES_PER_PAGE lines, each opening with the heading. Lines
     * are separated by newlines and prefixed with a dark gray bullet. Copies are appended, so the
     * source line components are not altered.
     */
    private static void appendPagedLines(List<Component> pages, String heading, List<Component> lines) {
        for (int index = 0; index < lines.size(); index += LINES_PER_PAGE) {
            MutableComponent page = Component.m_237119_()
                    .m_7220_(Component.m_237113_(heading + "\n\n").m_130940_(ChatFormatting.GOLD));
            int end = Math.min(lines.size(), index + LINES_PER_PAGE);
            for (int line = index; line < end; line++) {
                if (line > index) {
                    page.m_7220_(Component.m_237113_("\n"));
                }
                page.m_7220_(Component.m_237113_("\u2022 ").m_130940_(ChatFormatting.DARK_GRAY));
                page.m_7220_(lines.get(line).m_6881_());
            }
            pages.add(page);
        }
    }
}
