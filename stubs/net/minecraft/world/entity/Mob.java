// Stand-in for Minecraft 1.20.1: not the real Mob; declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;

/**
 * Holds a mob's AI parts, target and flags, and on each server-side aiStep runs target and goal
 * selection, navigation, movement and jumping in order.
 */
public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.m_5776_()) {
            m_8099_();
        }
    }

    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    /** moveControl */
    protected MoveControl f_21342_ = new MoveControl(this);
    /** lookControl */
    protected LookControl f_21365_ = new LookControl(this);
    /** jumpControl */
    protected JumpControl f_21343_ = new JumpControl(this);
    /** navigation */
    protected PathNavigation f_21344_;
    /** xpReward */
    protected int f_21364_;
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    private boolean leftHanded;
    private boolean aggressive;
    /**
     * Every chance starts at 0 here, while Minecraft starts hand and armor drop chances at 0.085.
     */
    private final float[] dropChances = new float[EquipmentSlot.values().length];

    /** registerGoals */
    protected void m_8099_() {
    }

    /** createNavigation */
    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return f_21344_;
    }

    /** getMoveControl */
    public MoveControl m_21566_() {
        return f_21342_;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return f_21365_;
    }

    /** getJumpControl */
    public JumpControl m_21569_() {
        return f_21343_;
    }

    /** getSensing */
    public Sensing m_21574_() {
        return sensing;
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget: LivingChangeTargetEvent first; a cancelled change keeps the old target, else the event's new one is taken */
    public void m_6710_(LivingEntity target) {
        net.minecraftforge.event.entity.living.LivingChangeTargetEvent event = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, target);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        persistenceRequired = true;
    }

    /** isPersistenceRequired */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    /** removeWhenFarAway */
    public boolean m_6785_(double distanceSquared) {
        return true;
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean value) {
        canPickUpLoot = value;
    }

    /** canPickUpLoot */
    public boolean m_21531_() {
        return canPickUpLoot;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** setLeftHanded */
    public void m_21559_(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    /** isLeftHanded */
    public boolean m_21526_() {
        return leftHanded;
    }

    /** setAggressive */
    public void m_21561_(boolean value) {
        aggressive = value;
    }

    /** isAggressive */
    public boolean m_5912_() {
        return aggressive;
    }

    /** setZza */
    public void m_21564_(float value) {
        f_20902_ = value;
    }

    /** setYya */
    public void m_21567_(float value) {
        f_20901_ = value;
    }

    /** setXxa */
    public void m_21570_(float value) {
        f_20900_ = value;
    }

    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances[slot.ordinal()] = chance;
    }

    /** getAmbientSound */
    protected SoundEvent m_7515_() {
        return null;
    }

    /** getAmbientSoundInterval */
    public int m_8100_() {
        return 80;
    }

    /** doHurtTarget: strikes with the attack damage attribute and knocks back */
    public boolean m_7327_(Entity target) {
        // This stub uses only the damage and knockback attributes; Minecraft also adds enchantment
        // damage and knockback, applies Fire Aspect and slows the attacker.
        AttributeInstance damage = m_21051_(Attributes.f_22281_);
        float amount = damage == null ? 0.0F : (float) damage.m_22135_();
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), amount);
        if (hurt) {
            AttributeInstance knockback = m_21051_(Attributes.f_22282_);
            double strength = knockback == null ? 0.0 : knockback.m_22135_();
            if (strength > 0.0 && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(m_146908_());
                living.m_147240_(strength * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            m_21335_(target);
        }
        return hurt;
    }

    /** customServerAiStep */
    protected void m_8024_() {
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return m_6071_(player, hand);
    }

    /** aiStep: on the server the mob senses, picks targets, runs its goals, moves and looks */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_() == null || m_9236_().m_5776_() || noAi) {
            return;
        }
        if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) {
            target = null;
        }
        // This stub runs full goal selection every tick and never ticks sensing or look control,
        // unlike Minecraft.
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21343_.m_8124_();
    }

    /** The mob's own save data: persistence and no-AI */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft also saves equipment, drop chances, loot pickup and handedness; this stub
        // writes only these two keys.
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("NoAI", noAi);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }

    /** convertTo: a new mob of another type in this one's place, keeping its name, health share and no-AI; this one leaves */
    public <T extends Mob> T m_21406_(EntityType<T> type, boolean keepEquipment) {
        if (m_213877_() || m_9236_() == null) {
            return null;
        }
        T mob = type.m_20615_(m_9236_());
        if (mob == null) {
            return null;
        }
        mob.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
        if (m_8077_()) {
            mob.m_6593_(m_7770_());
        }
        mob.m_21557_(m_21525_());
        if (m_21532_()) {
            mob.m_21530_();
        }
        if (keepEquipment) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                mob.m_8061_(slot, m_6844_(slot));
            }
        }
        m_9236_().m_7967_(mob);
        m_146870_();
        return mob;
    }
    /** finalizeSpawn: the stand-in mob has nothing to roll; the group data passes through */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // Minecraft also adds a random follow-range bonus and may make the mob left-handed here.
        return spawnData;
    }
    /** A mob is worth its xpReward. */
    @Override
    protected int experienceReward() {
        return f_21364_;
    }
}
