/*
 * Carries one named spell effect as a thrown projectile and applies it where it lands. The effect
 * string is set at construction or restored from the "Effect" tag; null or blank falls back to
 * "timeless". On each client tick it draws two particles chosen by the effect, and once its age
 * passes 100 it calls m_146870_. On impact the server dispatches to SpellWorldEffectManager, water
 * placement or the cure routine, then calls m_146870_.
 */
package com.nortevia.entity;

import com.nortevia.event.WerewolfVillageEvents;
import com.nortevia.registry.ModEntities;
import com.nortevia.spell.SpellWorldEffectManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

public class SpellEffectProjectileEntity extends ThrowableItemProjectile {
    private static final String EFFECT = "Effect";
    private static final DustParticleOptions TIME_BLUE = new DustParticleOptions(new Vector3f(0.2F, 0.7F, 1.0F), 1.35F);
    private static final DustParticleOptions GRAVITY_VIOLET = new DustParticleOptions(new Vector3f(0.6F, 0.2F, 1.0F), 1.35F);

    /**
     * Any string other than gravity_reverse, wet_hands or cure takes the timeless branch for both
     * particles and impact, so unknown names act like timeless.
     */
    private String effect = "timeless";

    public SpellEffectProjectileEntity(EntityType<? extends SpellEffectProjectileEntity> type, Level level) {
        super(type, level);
    }

    public SpellEffectProjectileEntity(Level level, LivingEntity owner, String effect) {
        super(ModEntities.SPELL_EFFECT_PROJECTILE.get(), owner, level);
        // Null or blank input is normalised to "timeless", the same fallback the loader uses.
        this.effect = effect == null || effect.isBlank() ? "timeless" : effect;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_151049_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client-side trail particles coloured by the spell effect
        if (this.m_9236_().m_5776_()) {
            // wet_hands and cure build a new dust option on every tick, while gravity_reverse and
            // every other name reuse the static constants.
            DustParticleOptions color = "wet_hands".equals(this.effect)
                    ? new DustParticleOptions(new Vector3f(0.1F, 0.6F, 1.0F), 1.2F)
                    : "cure".equals(this.effect)
                    ? new DustParticleOptions(new Vector3f(0.25F, 1.0F, 0.45F), 1.2F)
                    : "gravity_reverse".equals(this.effect) ? GRAVITY_VIOLET : TIME_BLUE;
            this.m_9236_().m_7106_(color, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
            // The second particle follows the same choice: one type for gravity_reverse, another
            // for cure, and a third for everything else.
            this.m_9236_().m_7106_("gravity_reverse".equals(this.effect) ? ParticleTypes.f_123789_ : "cure".equals(this.effect) ? ParticleTypes.f_123748_ : ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
        }
        // This sits outside the client check, so the age limit applies on both sides.
        if (this.f_19797_ > 100) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The effect is dispatched only on the server; the first matching name wins and anything
        // unmatched goes to addTimelessChunk.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            if ("gravity_reverse".equals(this.effect)) {
                SpellWorldEffectManager.addReverseGravityChunk(serverLevel, result.m_82450_(), this.m_19749_());
            } else if ("wet_hands".equals(this.effect)) {
                placeWater(serverLevel, result);
            } else if ("cure".equals(this.effect)) {
                applyCure(serverLevel, result);
            } else {
                SpellWorldEffectManager.addTimelessChunk(serverLevel, result.m_82450_(), this.m_19749_());
            }
            // Called after whichever branch ran, so each projectile applies its effect once.
            this.m_146870_();
        }
    }

    private void applyCure(ServerLevel serverLevel, HitResult result) {
        // Only a living entity that is hit gets the cure; block hits and non-living entities fall
        // through to the small particle burst at the end.
        if (result instanceof EntityHitResult entityHitResult && entityHitResult.m_82443_() instanceof LivingEntity living) {
            boolean didSomething = WerewolfVillageEvents.cureWerewolfInfection(living);
            // When m_34408_ is true the conversion is skipped; either the werewolf cure or a
            // successful conversion counts as having done something.
            if (living instanceof ZombieVillager zombieVillager && !zombieVillager.m_34408_()) {
                didSomething = cureZombieVillager(serverLevel, zombieVillager) || didSomething;
            }
            // Remove the first harmful effect found
            List<MobEffectInstance> activeEffects = new ArrayList<>(living.m_21220_());
            // Effects for which m_19486_ is true are skipped; the break limits each cure to
            // removing one other effect.
            for (MobEffectInstance effect : activeEffects) {
                if (effect.m_19544_().m_19486_()) continue;
                living.m_21195_(effect.m_19544_());
                didSomething = true;
                break;
            }
            // Spawns 45 particles when anything changed and 18 otherwise, spread around the entity
            // at 0.65 of its height.
            serverLevel.m_8767_(didSomething ? ParticleTypes.f_123748_ : ParticleTypes.f_123810_, living.m_20185_(), living.m_20227_(0.65D), living.m_20189_(), didSomething ? 45 : 18, 0.45D, 0.65D, 0.45D, 0.04D);
            return;
        }
        serverLevel.m_8767_(ParticleTypes.f_123748_, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 18, 0.25D, 0.25D, 0.25D, 0.02D);
    }

    private boolean cureZombieVillager(ServerLevel level, ZombieVillager zombieVillager) {
        Villager villager = zombieVillager.m_21406_(EntityType.f_20492_, false);
        // A null from m_21406_ means no villager was produced; nothing is copied, and the caller's
        // didSomething keeps its earlier value.
        if (villager == null) return false;
        villager.m_34375_(zombieVillager.m_7141_());
        // The name and the m_20151_ value are copied only when m_8077_ is true for the zombie
        // villager.
        if (zombieVillager.m_8077_()) {
            villager.m_6593_(zombieVillager.m_7770_());
            villager.m_20340_(zombieVillager.m_20151_());
        }
        level.m_5898_(null, 1027, villager.m_20183_(), 0);
        return true;
    }

    private void placeWater(ServerLevel serverLevel, HitResult result) {
        // The default is the block containing the hit point, and entity hits use it unchanged.
        BlockPos pos = BlockPos.m_274446_(result.m_82450_());
        if (result instanceof BlockHitResult blockHit) {
            BlockPos hit = blockHit.m_82425_();
            BlockState hitState = serverLevel.m_8055_(hit);
            // If the struck block is itself replaceable, water goes into it; otherwise it goes
            // into the neighbour on the struck face. For example, hitting the top of stone targets
            // the block above it.
            pos = hitState.m_247087_() ? hit : hit.m_121945_(blockHit.m_82434_());
        }
        BlockState state = serverLevel.m_8055_(pos);
        // Water is placed only into a replaceable block, using update flag 3.
        if (state.m_247087_()) {
            serverLevel.m_7731_(pos, Blocks.f_49990_.m_49966_(), 3);
            serverLevel.m_8767_(ParticleTypes.f_123769_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 35, 0.45D, 0.35D, 0.45D, 0.08D);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The effect is saved under "Effect" so a reloaded projectile keeps its spell.
        tag.m_128359_(EFFECT, this.effect);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.effect = tag.m_128461_(EFFECT);
        // Uses the same fallback as the constructor, so a null or blank stored value loads as
        // "timeless".
        if (this.effect == null || this.effect.isBlank()) this.effect = "timeless";
    }
}
