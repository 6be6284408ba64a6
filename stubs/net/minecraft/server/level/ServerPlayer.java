// Stand-in for Minecraft 1.20.1: not the real ServerPlayer; only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A player on the server; what is sent to it is shown by the server's console. */
public class ServerPlayer extends Player implements CommandSource {
    /** server */
    public final MinecraftServer f_8924_;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.f_8924_ = server;
        this.permissionLevel = permissionLevel;
    }

    /**
     * closeContainer: the server closes the open menu; then, as the close packet does, the stand-in
     * client logged in as this player closes its screen and its copy of that menu.
     */
    @Override
    public void m_6915_() {
        int containerId = f_36096_.f_38840_;
        m_9230_();
        net.minecraft.client.player.LocalPlayer client = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (this == net.minecraftforge.network.simple.SimpleChannel.clientPlayer && client != null
                && client.f_36096_ != client.f_36095_ && client.f_36096_.f_38840_ == containerId) {
            client.clientSideCloseContainer();
        }
    }

    /** doCloseContainer: the server closes the open menu without telling the client, as for the client's own close */
    public void m_9230_() {
        super.m_6915_();
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), permissionLevel, getScoreboardName(), f_8924_, this);
    }

    @Override
    public void m_213846_(Component message) {
        f_8924_.showToPlayer(this, message);
    }

    /**
     * teleportTo another level: the player leaves its level for the new one, keeping its data, and
     * PlayerChangedDimensionEvent fires when the dimension changed.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (from != level) {
            from.removeForTransfer(this);
            level.m_7967_(this);
        }
        m_6021_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        if (from != level) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        }
    }

    /** playNotifySound: the stand-in plays no sound */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** teleportTo (Mojang name) */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8999_(level, x, y, z, yRot, xRot);
    }

    /** The player's operator level (0 to 4). */
    public int permissionLevel() {
        return permissionLevel;
    }

    /**
     * restoreFrom: the new body takes the old one's identity; Forge keeps the "PlayerPersisted"
     * part of the persistent data; the rest is the mod's to copy on PlayerEvent.Clone.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        this.uuid = old.uuid;
        net.minecraft.nbt.CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_("PlayerPersisted")) {
            getPersistentData().m_128365_("PlayerPersisted", oldData.m_128469_("PlayerPersisted").m_6426_());
        }
        // The game also carries over inventory, experience and ender chest; here only health, and
        // only on keepEverything.
        if (keepEverything) {
            m_21153_(old.m_21223_());
        }
    }

    /** connection: the player's game connection on the server */
    public final net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    /**
     * The host's right-click of a block, as the player's game mode does it: Forge's RightClickBlock
     * event, then the block's use (skipped while sneaking with something in hand, unless the event
     * allows it, and never when it denies it), then the held
     * item's useOn.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.core.BlockPos pos = hit.m_82425_();
        net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(this, hand, pos, hit.m_82434_());
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        net.minecraft.world.item.ItemStack stack = m_21120_(hand);
        net.minecraftforge.eventbus.api.Event.Result useBlock = event.getUseBlock();
        if (useBlock == net.minecraftforge.eventbus.api.Event.Result.ALLOW
                || useBlock != net.minecraftforge.eventbus.api.Event.Result.DENY && !(m_6144_() && !(m_21205_().m_41619_() && m_21206_().m_41619_()))) {
            net.minecraft.world.level.block.state.BlockState state = m_284548_().m_8055_(pos);
            net.minecraft.world.InteractionResult used = state.m_60734_().m_6227_(state, m_284548_(), pos, this, hand, hit);
            if (used.m_19077_()) {
                return used;
            }
        }
        // The event's useItem result is not read here; the game stops on DENY.
        if (stack.m_41619_() || m_36335_().m_41519_(stack.m_41720_())) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return stack.m_41720_().m_6225_(new net.minecraft.world.item.context.UseOnContext(this, hand, hit));
    }

    /** The host's right-click with an item in the air: the item's use; its result stack replaces the held one. */
    public net.minecraft.world.InteractionResult useItem(net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = m_21120_(hand);
        // Forge's RightClickItem event is not fired here, unlike the game's item use.
        if (stack.m_41619_() || m_36335_().m_41519_(stack.m_41720_())) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> result = stack.m_41720_().m_7203_(m_9236_(), this, hand);
        if (result.m_19095_() != stack) {
            m_21008_(hand, result.m_19095_());
        }
        return result.m_19089_();
    }

    /** The host's right-click on an entity: Forge's EntityInteract event, then the entity's interact, else the held item's use on a living entity. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        net.minecraft.world.InteractionResult result = target.m_6096_(this, hand);
        net.minecraft.world.item.ItemStack stack = m_21120_(hand);
        if (!result.m_19077_() && !stack.m_41619_() && target instanceof net.minecraft.world.entity.LivingEntity living) {
            return stack.m_41720_().m_6880_(stack, this, living, hand);
        }
        return result;
    }

    /**
     * The host's left-click on an entity: Forge's AttackEntityEvent, then a player attack of the
     * player's attack damage (a held sword's damage added), times the critical modifier where
     * Forge's CriticalHitEvent leaves the hit critical, and the held item's hurtEnemy on a hit.
     */
    public boolean attack(net.minecraft.world.entity.Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) {
            return false;
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance damage = m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        // No enchantment bonus, knockback or sweep is applied here, unlike the game's attack.
        float amount = damage == null ? 1.0F : (float) damage.m_22135_();
        net.minecraft.world.item.ItemStack weapon = m_21205_();
        if (weapon.m_41720_() instanceof net.minecraft.world.item.SwordItem sword) {
            amount += sword.m_43299_();
        }
        // Vanilla's critical: falling, off the ground, not climbing, in water, blind, riding or
        // sprinting, at a living target (the stand-in keeps no attack cooldown: every swing is full).
        boolean vanillaCritical = f_19789_ > 0.0F && !m_20096_() && !m_6147_() && !m_20069_()
                && !m_21023_(net.minecraft.world.effect.MobEffects.f_19610_) && !m_20159_()
                && target instanceof net.minecraft.world.entity.LivingEntity && !m_20142_();
        net.minecraftforge.event.entity.player.CriticalHitEvent crit =
                new net.minecraftforge.event.entity.player.CriticalHitEvent(this, target, vanillaCritical ? 1.5F : 1.0F, vanillaCritical);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(crit);
        if (crit.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW
                || (crit.getResult() == net.minecraftforge.eventbus.api.Event.Result.DEFAULT && vanillaCritical)) {
            amount *= crit.getDamageModifier();
        }
        boolean hit = target.m_6469_(m_269291_().m_269075_(this), amount);
        if (hit && target instanceof net.minecraft.world.entity.LivingEntity living) {
            weapon.m_41720_().m_7579_(weapon, living, this);
        }
        return hit;
    }

    /**
     * The host's breaking of a block by this player: the left-click starting it (Forge's
     * LeftClickBlock, START, on the block's top face; cancelled, nothing is broken), Forge's
     * BreakEvent, then the block's playerWillDestroy, then its removal, with its drops unless
     * creative or without the right tool.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(
                this, pos, net.minecraft.core.Direction.UP, net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START))) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState state = m_284548_().m_8055_(pos);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(m_284548_(), pos, state, this))) {
            return false;
        }
        // The held tool takes no wear and no experience drops here, unlike the game's breaking.
        state.m_60734_().m_5707_(m_284548_(), pos, state, this);
        return m_284548_().m_46953_(pos, !m_7500_() && m_36298_(state), this);
    }
    /** openMenu: the server's menu opens and, as the opening packet makes it, the client's screen. */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) {
            return java.util.OptionalInt.empty();
        }
        net.minecraftforge.network.NetworkHooks.openScreen(this, provider);
        return f_36096_ == f_36095_ ? java.util.OptionalInt.empty() : java.util.OptionalInt.of(f_36096_.f_38840_);
    }
}
