/*
 * Holds one contract item in a ContractBlockEntity and attaches it to a floor, ceiling or wall;
 * player interactions are routed by the stored stack's data and the held item. Blank wall
 * contracts are scored by counting colored chalk glyphs in the surrounding wall plane. Reworked
 * contracts are blood-signed, or burned into broken copies. Death-debt contracts take Mob Souls
 * until their retained items come back. Each handler edits the stack's tag and then writes it back
 * with setContractStack. When the block becomes a different block, the stored contract drops,
 * broken first if signed or active, except for collector traps.
 */
package com.nortevia.block;

import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.ContractPresentation;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.contract.ReworkedContractSigning;
import com.nortevia.familiar.FamiliarContractSigning;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.OpenRiteBookS2CPacket;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModItems;

import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ContractBlock extends BaseEntityBlock {
   /**
    * Names the face the contract lies against: UP selects the floor plate, DOWN the ceiling plate,
    * and the four horizontal values select a wall plate on the side opposite that direction.
    */
   public static final DirectionProperty FACING;
   /**
    * Each shape is a 12 by 12 plate, one sixteenth thick, pressed against the supporting side;
    * coordinates are in sixteenths of a block, filled in by the static block at the end.
    */
   private static final VoxelShape FLOOR_SHAPE;
   private static final VoxelShape CEILING_SHAPE;
   private static final VoxelShape NORTH_WALL_SHAPE;
   private static final VoxelShape SOUTH_WALL_SHAPE;
   private static final VoxelShape WEST_WALL_SHAPE;
   private static final VoxelShape EAST_WALL_SHAPE;

   public ContractBlock(BlockBehaviour.Properties properties) {
      super(properties);
      // New blocks default to FACING UP, the floor placement; this needs FACING registered in
      // m_7926_.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.UP));
   }

   public RenderShape m_7514_(BlockState state) {
      // ENTITYBLOCK_ANIMATED means the block is not drawn from a static block model, so its look
      // comes from the block entity side.
      return RenderShape.ENTITYBLOCK_ANIMATED;
   }

   public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
      VoxelShape shape;
      // Every Direction value has its own case, so the selected shape always matches the attached
      // face.
      switch (state.m_61143_(FACING)) {
         case UP:
            shape = FLOOR_SHAPE;
            break;
         case DOWN:
            shape = CEILING_SHAPE;
            break;
         case NORTH:
            shape = NORTH_WALL_SHAPE;
            break;
         case SOUTH:
            shape = SOUTH_WALL_SHAPE;
            break;
         case WEST:
            shape = WEST_WALL_SHAPE;
            break;
         case EAST:
            shape = EAST_WALL_SHAPE;
            break;
         default:
            throw new IncompatibleClassChangeError();
      }

      return shape;
   }

   public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
      // The support block sits on the side opposite FACING. For example, FACING UP checks the
      // block below, and the contract stays only if that block passes m_60783_ for the UP face.
      Direction attachedFace = state.m_61143_(FACING);
      BlockPos supportPos = pos.m_121945_(attachedFace.m_122424_());
      return level.m_8055_(supportPos).m_60783_(level, supportPos, attachedFace);
   }

   public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
      // Only a change on the support side triggers removal: if m_60710_ then fails, the block
      // becomes the default state of Blocks.f_50016_, which in turn runs m_6810_ and drops the
      // contract.
      return direction == state.m_61143_(FACING).m_122424_() && !state.m_60710_(level, pos) ? Blocks.f_50016_.m_49966_() : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
   }

   public PushReaction getPistonPushReaction(BlockState state) {
      // BLOCK keeps pistons from moving the contract, so the stored stack never travels with a
      // push.
      return PushReaction.BLOCK;
   }

   @Nullable
   public BlockEntity m_142194_(BlockPos pos, BlockState state) {
      // Each placed block gets its own ContractBlockEntity, which owns the single contract stack
      // shown and edited here.
      return new ContractBlockEntity(pos, state);
   }

   @Nullable
   public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
      // Returns a ticker only when f_46443_ is false and the requested type is
      // CONTRACT_BLOCK_ENTITY; each tick then goes to ContractBlockEntity.serverTick.
      return level.f_46443_ ? null : m_152132_(type, (BlockEntityType)ModBlockEntities.CONTRACT_BLOCK_ENTITY.get(), (tickLevel, tickPos, tickState, blockEntity) -> {
         ContractBlockEntity.serverTick(tickLevel, tickPos, tickState, (ContractBlockEntity)blockEntity);
      });
   }

   /**
    * The order of checks decides which handler wins. It runs the feature toggle first, then main
    * hand only, then a stored contract is required, then the blank-wall ritual, and finally the
    * branches keyed on the contract kind and the held item.
    */
   public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
      if (!IModeFeatures.contractsEnabled()) {
         if (!level.f_46443_) {
            // The warning goes out only where f_46443_ is false, while FAIL is returned on both
            // sides.
            player.m_5661_(Component.m_237113_("Contracts are disabled in this world.").m_130940_(ChatFormatting.RED), true);
         }

         return InteractionResult.FAIL;
      } else if (hand != InteractionHand.MAIN_HAND) {
         return InteractionResult.PASS;
      } else if (!(level.m_7702_(pos) instanceof ContractBlockEntity contractBlockEntity) || !contractBlockEntity.hasContract()) {
         return InteractionResult.PASS;
      } else {
         ItemStack contract = contractBlockEntity.getContractStack();
         ItemStack held = player.m_21120_(hand);
         // Blank contracts on a wall get the chalk ritual first. If its result passes m_19077_ it
         // is returned; otherwise the later branches run with the same contract and held stack.
         if (ContractData.isBlank(contract) && state.m_61143_(FACING).m_122434_() != Direction.Axis.Y) {
            InteractionResult special = handleWallBlankContract(state, level, pos, player, contractBlockEntity, contract, held);
            if (special.m_19077_()) {
               return special;
            }
         }

         // Branch order matters. Reworked contracts plus blood come before the death-debt and
         // legacy blood branches, so a reworked contract never reaches signContract.
         if (ReworkedContractData.isReworked(contract) && held.m_150930_(ModItems.PLAYER_BLOOD.get())) {
            return signReworkedPlacedContract(state, level, pos, player, contractBlockEntity, contract, held);
         } else if (ReworkedContractData.isReworked(contract) && !ReworkedContractData.isSigned(contract) && "set_terms".equals(ReworkedContractData.getKind(contract)) && held.m_41619_() && state.m_61143_(FACING).m_122434_() != Direction.Axis.Y) {
            return openSetTermsBuffUi(level, pos, player, contractBlockEntity, contract);
         } else if (ContractData.isCollectorDeathDebt(contract)) {
            return handleCollectorDeathDebt(level, pos, player, contractBlockEntity, contract, held);
         } else if (held.m_150930_(ModItems.PLAYER_BLOOD.get())) {
            return signContract(level, pos, player, contractBlockEntity, contract, held);
         } else if (held.m_41619_() && player.m_6144_()) {
            if (level.f_46443_) {
               return InteractionResult.SUCCESS;
            } else {
               ItemStack removed = contractBlockEntity.removeContractStack();
               // The stack is taken out before m_7471_ because m_6810_ drops any contract still
               // held when the block changes; the order keeps it from being handed out twice.
               level.m_7471_(pos, false);
               if (!player.m_150109_().m_36054_(removed)) {
                  player.m_36176_(removed, false);
               }

               return InteractionResult.CONSUME;
            }
         } else if (held.m_41619_()) {
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
               IModeNetworking.sendToPlayer(serverPlayer, new OpenRiteBookS2CPacket(contract.m_41786_(), ContractPresentation.createPages(contract, pos)));
            }

            return InteractionResult.m_19078_(level.f_46443_);
         } else {
            return InteractionResult.PASS;
         }
      }
   }

   private static InteractionResult openSetTermsBuffUi(Level level, BlockPos pos, Player player, ContractBlockEntity contractBlockEntity, ItemStack contract) {
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      } else {
         // A blank selection falls back to the first entry of SET_TERMS_BUFFS, the same default
         // every set_terms path in this class uses.
         String selected = contract.m_41784_().m_128461_("iModeSetTermsSelectedBuff");
         if (selected.isBlank()) {
            selected = ReworkedContractData.SET_TERMS_BUFFS[0];
         }

         // An absent or zero strength reads as 0 and becomes 1. For example 0 → 1, while 3 stays
         // 3.
         int strength = Math.max(1, contract.m_41784_().m_128451_("iModeSetTermsStrength"));
         ReworkedContractData.prepareSetTerms(contract, strength, selected);
         // The prepared stack is stored before the packet is built, so the pages show the prepared
         // terms.
         contractBlockEntity.setContractStack(contract);
         if (player instanceof ServerPlayer serverPlayer) {
            IModeNetworking.sendToPlayer(serverPlayer, new OpenRiteBookS2CPacket(contract.m_41786_(), ContractPresentation.createPages(contract, pos)));
         }

         return InteractionResult.CONSUME;
      }
   }

   /**
    * Decides the ritual for a blank contract on a wall from the chalk counts and the held item. It
    * returns PASS only when nothing applies, letting m_6227_ continue with its later branches.
    */
   private static InteractionResult handleWallBlankContract(BlockState state, Level level, BlockPos pos, Player player, ContractBlockEntity contractBlockEntity, ItemStack contract, ItemStack held) {
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      } else if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
         return InteractionResult.CONSUME;
      } else {
         Direction face = state.m_61143_(FACING);
         // A floor or ceiling placement burns the contract instead of reading glyphs.
         if (face.m_122434_() == Direction.Axis.Y) {
            burnPlacedReworkedContract(serverLevel, pos, contractBlockEntity, contract, "Contract rituals must be performed on walls");
            return InteractionResult.CONSUME;
         } else {
            // Each color is counted separately over the same 440 wall positions, so a glyph block
            // adds to every color whose name pattern it matches.
            int redPower = countWallGlyphs(serverLevel, pos, face, "red");
            int whitePower = countWallGlyphs(serverLevel, pos, face, "white");
            int purplePower = countWallGlyphs(serverLevel, pos, face, "purple");
            int cyanPower = countWallGlyphs(serverLevel, pos, face, "cyan");
            int yellowPower = countWallGlyphs(serverLevel, pos, face, "yellow");
            int blackPower = countWallGlyphs(serverLevel, pos, face, "black");
            // A pure red shape needs at least 12 red glyphs and none of the other five colors. For
            // example, red 30 with one white glyph is not pure.
            boolean pureRedShape = redPower >= 12 && whitePower == 0 && purplePower == 0 && cyanPower == 0 && yellowPower == 0 && blackPower == 0;
            // The first Coward's Gambit step needs Items.f_42584_ in hand plus at least 12 purple
            // and 24 red. It marks stage 1 and stores an expiry 1200 after the current m_46467_
            // value.
            if (held.m_150930_(Items.f_42584_) && purplePower >= 12 && redPower >= 24) {
               contract.m_41784_().m_128359_("iModeContractKind", "cowards_gambit");
               contract.m_41784_().m_128405_("iModeCowardStage", 1);
               contract.m_41784_().m_128356_("iModeCowardStageExpiresAt", serverLevel.m_46467_() + 1200L);
               contractBlockEntity.setContractStack(contract);
               if (!player.m_150110_().f_35937_) {
                  held.m_41774_(1);
               }

               serverPlayer.m_5661_(Component.m_237113_("Coward's Gambit started. Pay the Weird Coin within 1 minute.").m_130940_(ChatFormatting.LIGHT_PURPLE), false);
               return InteractionResult.CONSUME;
            } else if (!held.m_150930_(ModItems.WEIRD_COIN.get()) || !"cowards_gambit".equals(contract.m_41784_().m_128461_("iModeContractKind")) || contract.m_41784_().m_128451_("iModeCowardStage") != 1 || serverLevel.m_46467_() > contract.m_41784_().m_128454_("iModeCowardStageExpiresAt")) {
               if (held.m_150930_(ModItems.PLAYER_BLOOD.get())) {
                  // With blood, purple 12+ and red 12+ while white stays under 12 signs
                  // bad_geometry right away, without any unsigned step.
                  if (purplePower >= 12 && redPower >= 12 && whitePower < 12) {
                     ReworkedContractData.makeSignedSimpleSpecial(contract, "bad_geometry", serverPlayer, serverLevel, pos, 3600000L);
                     contractBlockEntity.setContractStack(contract);
                     if (!player.m_150110_().f_35937_) {
                        held.m_41774_(1);
                     }

                     serverPlayer.m_5661_(Component.m_237113_("Contract of Bad Geometry signed. Your next bad-shape ritual is forgiven; wrong offerings become catastrophic.").m_130940_(ChatFormatting.DARK_PURPLE), false);
                     return InteractionResult.CONSUME;
                  } else if (whitePower < 12 || redPower < 12) {
                     // Strength is red/14 clamped to 1..4. For example, red 12 gives 0 and becomes
                     // 1, red 30 gives 2, and red 70 gives 5 and becomes 4.
                     int circles = Math.max(1, Math.min(4, redPower / 14));
                     // Only a pure red shape signs Set Terms here. Any other mix that reached this
                     // branch burns the contract.
                     if (pureRedShape) {
                        String selected = contract.m_41784_().m_128461_("iModeSetTermsSelectedBuff");
                        if (selected.isBlank()) {
                           selected = ReworkedContractData.SET_TERMS_BUFFS[0];
                        }

                        ReworkedContractData.prepareSetTerms(contract, circles, selected);
                        ReworkedContractData.signSetTerms(contract, serverPlayer, serverLevel, pos);
                        contractBlockEntity.setContractStack(contract);
                        if (!player.m_150110_().f_35937_) {
                           held.m_41774_(1);
                        }

                        serverPlayer.m_5661_(Component.m_237113_("Set Terms signed: " + ReworkedContractData.compactBuffName(selected) + " strength " + circles + ".").m_130940_(ChatFormatting.GOLD), false);
                        return InteractionResult.CONSUME;
                     } else {
                        burnPlacedReworkedContract(serverLevel, pos, contractBlockEntity, contract, "Wall contract shape invalid or too weak");
                        serverPlayer.m_5661_(Component.m_237113_("The shape is too weak. The contract burns.").m_130940_(ChatFormatting.DARK_RED), false);
                        return InteractionResult.CONSUME;
                     }
                  } else {
                     // Reached when both white and red are at least 12 and the bad_geometry test
                     // failed, which means purple is under 12.
                     ReworkedContractData.makeSignedSimpleSpecial(contract, "faction_swap", serverPlayer, serverLevel, pos, 28800000L);
                     contractBlockEntity.setContractStack(contract);
                     if (!player.m_150110_().f_35937_) {
                        held.m_41774_(1);
                     }

                     serverPlayer.m_5661_(Component.m_237113_("Faction Swap signed. Evil ignores you; neutral creatures hate you.").m_130940_(ChatFormatting.DARK_RED), false);
                     return InteractionResult.CONSUME;
                  }
               } else {
                  // An empty hand on a pure red shape prepares Set Terms with the computed
                  // strength and opens the book without signing. The contract stays blank-kind for
                  // the later blood-signing path.
                  if (held.m_41619_() && pureRedShape) {
                     int circles = Math.max(1, Math.min(4, redPower / 14));
                     String selected = contract.m_41784_().m_128461_("iModeSetTermsSelectedBuff");
                     if (selected.isBlank()) {
                        selected = ReworkedContractData.SET_TERMS_BUFFS[0];
                     }

                     ReworkedContractData.prepareSetTerms(contract, circles, selected);
                     contractBlockEntity.setContractStack(contract);
                     IModeNetworking.sendToPlayer(serverPlayer, new OpenRiteBookS2CPacket(contract.m_41786_(), ContractPresentation.createPages(contract, pos)));
                     return InteractionResult.CONSUME;
                  }

                  return InteractionResult.PASS;
               }
            } else {
               // The coin paid in time turns the stage-1 gambit into an unsigned cowards_gambit.
               // signReworkedPlacedContract skips its own-blood check for that kind, so anyone may
               // sign it.
               ReworkedContractData.makeUnsignedCowardsGambit(contract);
               contractBlockEntity.setContractStack(contract);
               if (!player.m_150110_().f_35937_) {
                  held.m_41774_(1);
               }

               serverPlayer.m_5661_(Component.m_237113_("Coward's Gambit is written. Any player may sign it with blood.").m_130940_(ChatFormatting.GOLD), false);
               return InteractionResult.CONSUME;
            }
         }
      }
   }

   /**
    * Signs an unsigned reworked contract according to its kind. Each signing branch stores the
    * stack and then takes one blood unless the player's f_35937_ ability flag is set.
    */
   private static InteractionResult signSpecialWallContract(ServerLevel level, BlockPos pos, ServerPlayer player, ContractBlockEntity contractBlockEntity, ItemStack contract, ItemStack blood) {
      String kind = ReworkedContractData.getKind(contract);
      if ("familiar_binding".equals(kind)) {
         // The face is read from the block now at pos. When m_61138_ reports no FACING there, it
         // falls back to NORTH.
         Direction face = level.m_8055_(pos).m_61138_(FACING) ? level.m_8055_(pos).m_61143_(FACING) : Direction.NORTH;
         return FamiliarContractSigning.signPlacedContract(level, pos, player, contractBlockEntity, contract, blood, face);
      } else {
         String selected;
         if ("set_terms".equals(kind)) {
            Direction face = level.m_8055_(pos).m_61138_(FACING) ? level.m_8055_(pos).m_61143_(FACING) : Direction.NORTH;
            // Set Terms checks the wall again at signing time, because chalk may have changed
            // since prepareSetTerms fixed the strength.
            if (!isPureRedSetTermsShape(level, pos, face)) {
               burnPlacedReworkedContract(level, pos, contractBlockEntity, contract, "Set Terms requires a pure red wall circle");
               player.m_5661_(Component.m_237113_("Set Terms accepts only red wall circles. The contract burns.").m_130940_(ChatFormatting.DARK_RED), false);
               return InteractionResult.CONSUME;
            } else {
               selected = contract.m_41784_().m_128461_("iModeSetTermsSelectedBuff");
               if (selected.isBlank()) {
                  selected = ReworkedContractData.SET_TERMS_BUFFS[0];
               }

               ReworkedContractData.signSetTerms(contract, player, level, pos);
               contractBlockEntity.setContractStack(contract);
               if (!player.m_150110_().f_35937_) {
                  blood.m_41774_(1);
               }

               player.m_5661_(Component.m_237113_("Set Terms signed.").m_130940_(ChatFormatting.GOLD), false);
               return InteractionResult.CONSUME;
            }
         } else if ("cowards_gambit".equals(kind)) {
            // The three simple kinds differ only in their kind string, the number passed to
            // makeSignedSimpleSpecial, and the chat line. bad_geometry passes 3600000L where the
            // other two pass 28800000L.
            ReworkedContractData.makeSignedSimpleSpecial(contract, "cowards_gambit", player, level, pos, 28800000L);
            contractBlockEntity.setContractStack(contract);
            if (!player.m_150110_().f_35937_) {
               blood.m_41774_(1);
            }

            player.m_5661_(Component.m_237113_("Coward's Gambit signed.").m_130940_(ChatFormatting.DARK_PURPLE), false);
            return InteractionResult.CONSUME;
         } else if ("faction_swap".equals(kind)) {
            ReworkedContractData.makeSignedSimpleSpecial(contract, "faction_swap", player, level, pos, 28800000L);
            contractBlockEntity.setContractStack(contract);
            if (!player.m_150110_().f_35937_) {
               blood.m_41774_(1);
            }

            player.m_5661_(Component.m_237113_("Faction Swap signed.").m_130940_(ChatFormatting.DARK_RED), false);
            return InteractionResult.CONSUME;
         } else if ("bad_geometry".equals(kind)) {
            ReworkedContractData.makeSignedSimpleSpecial(contract, "bad_geometry", player, level, pos, 3600000L);
            contractBlockEntity.setContractStack(contract);
            if (!player.m_150110_().f_35937_) {
               blood.m_41774_(1);
            }

            player.m_5661_(Component.m_237113_("Contract of Bad Geometry signed.").m_130940_(ChatFormatting.DARK_PURPLE), false);
            return InteractionResult.CONSUME;
         } else {
            // Unknown kinds return PASS, which signReworkedPlacedContract hands straight back to
            // m_6227_.
            return InteractionResult.PASS;
         }
      }
   }

   private static boolean isPureRedSetTermsShape(ServerLevel level, BlockPos center, Direction face) {
      // Floors and ceilings are never a valid Set Terms shape.
      if (face.m_122434_() == Direction.Axis.Y) {
         return false;
      } else {
         int redPower = countWallGlyphs(level, center, face, "red");
         // The && chain stops at the first failing color. Each count scans 440 positions, so a
         // wall with no red costs one scan instead of six.
         return redPower >= 12 && countWallGlyphs(level, center, face, "white") == 0 && countWallGlyphs(level, center, face, "purple") == 0 && countWallGlyphs(level, center, face, "cyan") == 0 && countWallGlyphs(level, center, face, "yellow") == 0 && countWallGlyphs(level, center, face, "black") == 0;
      }
   }

   // Counts chalk blocks of the given color in the 21x21 wall plane around the contract, skipping the center.
   private static int countWallGlyphs(ServerLevel level, BlockPos center, Direction face, String color) {
      int count = 0;
      // A face on the Z axis (north or south) means the wall lies in the X-Y plane. Any other
      // face, here east or west, uses the Z-Y plane, and the vertical offset is always y.
      Direction.Axis horizontal = face.m_122434_();

      for(int horizontalOffset = -10; horizontalOffset <= 10; ++horizontalOffset) {
         for(int y = -10; y <= 10; ++y) {
            // The center is skipped so the contract's own position never counts. That leaves 21 ×
            // 21 − 1 = 440 positions.
            if (horizontalOffset != 0 || y != 0) {
               BlockPos check = horizontal == Direction.Axis.Z ? center.m_7918_(horizontalOffset, y, 0) : center.m_7918_(0, y, horizontalOffset);
               // Positions that fail m_46805_ are skipped and add nothing.
               if (level.m_46805_(check)) {
                  BlockState checkState = level.m_8055_(check);
                  ResourceLocation id = checkState.m_60734_().m_204297_().m_205785_().m_135782_();
                  String path = id.m_135815_();
                  // Only the id path is compared, not the namespace. For example,
                  // "red_chalk_glyph" counts for red through both tests, and any path starting
                  // with "red_chalk" counts too.
                  if (path.startsWith(color + "_chalk") || path.contains(color + "_chalk_glyph")) {
                     ++count;
                  }
               }
            }
         }
      }

      return count;
   }

   private static InteractionResult signReworkedPlacedContract(BlockState state, Level level, BlockPos pos, Player player, ContractBlockEntity contractBlockEntity, ItemStack contract, ItemStack blood) {
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      } else if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
         return InteractionResult.CONSUME;
      } else {
         Direction face = state.m_61143_(FACING);
         // An unsigned special is any reworked contract that is not signed, not broken and not
         // revival. Unsigned revival contracts go through the red-wall check further down instead.
         boolean specialUnsigned = ReworkedContractData.isReworked(contract) && !ReworkedContractData.isSigned(contract) && !ReworkedContractData.isBroken(contract) && !"revival".equals(ReworkedContractData.getKind(contract));
         if (!ReworkedContractData.isUnsignedRevival(contract) && !specialUnsigned) {
            serverPlayer.m_5661_(Component.m_237113_("Only an unsigned wall contract can be blood-signed here.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
         } else {
            Optional<UUID> bloodOwner = BloodIdentityData.getOwnerId(blood);
            // Blood without an owner, or entity blood, drops to the final else and is refused
            // without burning the contract.
            if (!bloodOwner.isEmpty() && !BloodIdentityData.isEntityBlood(blood)) {
               // cowards_gambit accepts any owned blood. Every other kind needs blood whose owner
               // UUID equals the signer's m_20148_ value.
               if (!"cowards_gambit".equals(ReworkedContractData.getKind(contract)) && !bloodOwner.get().equals(serverPlayer.m_20148_())) {
                  serverPlayer.m_5661_(Component.m_237113_("This contract requires your own blood.").m_130940_(ChatFormatting.RED), true);
                  return InteractionResult.CONSUME;
               } else if (face.m_122434_() == Direction.Axis.Y) {
                  // On floors and ceilings, familiar_binding is only refused, while every other
                  // kind burns.
                  if ("familiar_binding".equals(ReworkedContractData.getKind(contract))) {
                     serverPlayer.m_5661_(Component.m_237113_("Familiar contracts must be signed on a vertical red wall shape.").m_130940_(ChatFormatting.RED), true);
                     return InteractionResult.CONSUME;
                  } else {
                     burnPlacedReworkedContract(serverLevel, pos, contractBlockEntity, contract, "Contracts cannot be signed on ground or ceiling");
                     serverPlayer.m_5661_(Component.m_237113_("The contract burns. Contracts must be signed on a vertical red wall shape.").m_130940_(ChatFormatting.DARK_RED), false);
                     return InteractionResult.CONSUME;
                  }
               } else if (specialUnsigned) {
                  return signSpecialWallContract(serverLevel, pos, serverPlayer, contractBlockEntity, contract, blood);
               } else if (!ReworkedContractSigning.hasEnoughRedWallShape(serverLevel, pos, face, contract)) {
                  burnPlacedReworkedContract(serverLevel, pos, contractBlockEntity, contract, "Wall shape invalid or too weak");
                  serverPlayer.m_5661_(Component.m_237113_("The wall shape is invalid or too weak. The contract burns into a Broken Contract.").m_130940_(ChatFormatting.DARK_RED), false);
                  return InteractionResult.CONSUME;
               } else {
                  InteractionResult result = ReworkedContractSigning.trySignPlacedContract(serverLevel, serverPlayer, contract, pos, face);
                  // The stack is stored and blood is taken only when the result passes m_19077_.
                  // Otherwise the result goes back untouched.
                  if (result.m_19077_()) {
                     contractBlockEntity.setContractStack(contract);
                     if (!serverPlayer.m_150110_().f_35937_) {
                        blood.m_41774_(1);
                     }
                  }

                  return result;
               }
            } else {
               serverPlayer.m_5661_(Component.m_237113_("Use Mundane Blood to sign this contract.").m_130940_(ChatFormatting.RED), true);
               return InteractionResult.CONSUME;
            }
         }
      }
   }

   /**
    * The copy, passed through m_41764_(1), is what gets broken and dropped; the original is only
    * removed from the block entity. Emptying the entity before m_7471_ keeps m_6810_ from dropping
    * the stored stack as well.
    */
   public static void burnPlacedReworkedContract(ServerLevel level, BlockPos pos, ContractBlockEntity contractBlockEntity, ItemStack contract, String reason) {
      ItemStack broken = contract.m_41777_();
      broken.m_41764_(1);
      ReworkedContractData.breakContract(broken, reason);
      contractBlockEntity.removeContractStack();
      level.m_7471_(pos, false);
      Block.m_49840_(level, pos, broken);
      level.m_5594_((Player)null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.9F, 0.55F);
      // Two particle bursts and a sound at the block center mark the burn. The block's own removal
      // adds nothing, since it holds no contract by then.
      level.m_8767_(ParticleTypes.f_123744_, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5, 18, 0.25, 0.25, 0.25, 0.03);
      level.m_8767_(ParticleTypes.f_123755_, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5, 10, 0.25, 0.25, 0.25, 0.02);
   }

   private static InteractionResult handleCollectorDeathDebt(Level level, BlockPos pos, Player player, ContractBlockEntity contractBlockEntity, ItemStack contract, ItemStack held) {
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      } else {
         int souls = ContractData.getCollectorDeathDebtSouls(contract);
         int required = ContractData.getCollectorDeathDebtRequiredSouls(contract);
         String ownerName = ContractData.getCollectorDeathDebtOwnerName(contract).orElse("Unknown");
         // Ownership is a UUID match against the debt's stored owner. A debt with no owner matches
         // no one, and its name shows as "Unknown".
         boolean isOwner = ContractData.getCollectorDeathDebtOwner(contract).map((ownerId) -> {
            return ownerId.equals(player.m_20148_());
         }).orElse(false);
         if (!isOwner) {
            player.m_5661_(Component.m_237113_("This death contract belongs to " + ownerName + ".").m_130940_(ChatFormatting.DARK_RED), false);
            return InteractionResult.CONSUME;
         } else if (held.m_150930_(ModItems.MOB_SOUL.get())) {
            // needed is never negative. If the debt is already met, restoring happens without
            // taking any souls.
            int needed = Math.max(0, required - souls);
            if (needed <= 0) {
               restoreCollectorDeathDebt(level, pos, player, contractBlockEntity, contract);
               return InteractionResult.CONSUME;
            } else {
               // Payment is capped by both debt and stack size. For example, required 20 with 14
               // paid and 10 souls held gives needed 6 and paid 6; the debt reaches 20 and
               // restores, and 4 souls stay in hand. Holding 3 instead gives 17/20.
               int paid = Math.min(needed, held.m_41613_());
               if (!player.m_150110_().f_35937_) {
                  // Souls are credited even when the f_35937_ flag keeps them in hand.
                  held.m_41774_(paid);
               }

               int updated = ContractData.addCollectorDeathDebtSouls(contract, paid);
               contractBlockEntity.setContractStack(contract);
               if (updated >= required) {
                  restoreCollectorDeathDebt(level, pos, player, contractBlockEntity, contract);
               } else {
                  player.m_5661_(Component.m_237113_("Soul debt: " + updated + "/" + required).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                  if (level instanceof ServerLevel) {
                     ServerLevel serverLevel = (ServerLevel)level;
                     serverLevel.m_8767_(ParticleTypes.f_123746_, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.2, (double)pos.m_123343_() + 0.5, 12, 0.25, 0.08, 0.25, 0.02);
                  }
               }

               return InteractionResult.CONSUME;
            }
         } else if (held.m_41619_()) {
            // An empty hand only reports progress. Any other held item returns PASS.
            player.m_5661_(Component.m_237113_("Soul debt: " + souls + "/" + required + " Mob Souls. Pay it to recover " + ownerName + "'s retained items.").m_130940_(ChatFormatting.GOLD), false);
            return InteractionResult.CONSUME;
         } else {
            return InteractionResult.PASS;
         }
      }
   }

   /**
    * The nested loops are one filtered pass over the stored list. Entries that are not
    * CompoundTags, or that parse to an empty stack, are skipped and not counted, so a list of
    * three with one unreadable item restores 2.
    */
   private static void restoreCollectorDeathDebt(Level level, BlockPos pos, Player player, ContractBlockEntity contractBlockEntity, ItemStack contract) {
      ListTag storedItems = ContractData.getCollectorDeathDebtItems(contract);
      int restored = 0;
      Iterator tagIterator = storedItems.iterator();

      while(true) {
         CompoundTag itemTag;
         ItemStack stack;
         do {
            Tag tag;
            do {
               if (!tagIterator.hasNext()) {
                  // The contract is removed before m_7471_ so m_6810_ does not drop the paid debt
                  // contract as an item.
                  contractBlockEntity.removeContractStack();
                  level.m_7471_(pos, false);
                  // m_6596_ is called on the inventory after all inserts, once, rather than per
                  // item.
                  player.m_150109_().m_6596_();
                  player.m_5661_(Component.m_237113_("The Collector's debt is paid. Retained items restored: " + restored + ".").m_130940_(ChatFormatting.GREEN), false);
                  if (level instanceof ServerLevel) {
                     ServerLevel serverLevel = (ServerLevel)level;
                     serverLevel.m_5594_((Player)null, pos, SoundEvents.f_12513_, SoundSource.PLAYERS, 0.9F, 1.2F);
                     serverLevel.m_8767_(ParticleTypes.f_123746_, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.4, (double)pos.m_123343_() + 0.5, 48, 0.45, 0.25, 0.45, 0.05);
                  }

                  return;
               }

               tag = (Tag)tagIterator.next();
            } while(!(tag instanceof CompoundTag));

            itemTag = (CompoundTag)tag;
            stack = ItemStack.m_41712_(itemTag);
         } while(stack.m_41619_());

         ++restored;
         // Items that do not fit into the inventory drop at the player, so none are lost.
         if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
         }
      }
   }

   /**
    * Legacy blood signing only reports the message. Neither the blood nor the stored contract is
    * changed, and the interaction is still consumed.
    */
   private static InteractionResult signContract(Level level, BlockPos pos, Player signingPlayer, ContractBlockEntity contractBlockEntity, ItemStack contract, ItemStack blood) {
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      } else {
         signingPlayer.m_5661_(Component.m_237113_("This legacy contract type was removed. Use the current wall-contract system.").m_130940_(ChatFormatting.DARK_RED), false);
         return InteractionResult.CONSUME;
      }
   }

   private static void spawnSigningSpiral(ServerLevel level, BlockPos pos) {
      // Traces 32 points over three full turns (6π as t goes 0 to 1). The radius shrinks from 0.48
      // to 0.216 and the height rises from 0.08 to 1.23 above the block base; every fourth point,
      // 8 of the 32, uses f_123746_.
      for(int step = 0; step < 32; ++step) {
         double t = (double)step / 31.0D;
         double angle = t * 3.141592653589793D * 6.0D;
         double radius = 0.48D * (1.0D - t * 0.55D);
         double x = (double)pos.m_123341_() + 0.5D + Math.cos(angle) * radius;
         double y = (double)pos.m_123342_() + 0.08D + t * 1.15D;
         double z = (double)pos.m_123343_() + 0.5D + Math.sin(angle) * radius;
         level.m_8767_(step % 4 == 0 ? ParticleTypes.f_123746_ : ParticleTypes.f_123784_, x, y, z, 1, 0.01D, 0.01D, 0.01D, 0.002D);
      }

   }

   public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
      // Only a change to a different block counts here. A state change within this block, such as
      // FACING, keeps the contract in place.
      if (oldState.m_60734_() != newState.m_60734_()) {
         BlockEntity blockEntity = level.m_7702_(pos);
         if (!level.f_46443_ && blockEntity instanceof ContractBlockEntity contractBlockEntity && contractBlockEntity.hasContract()) {
            ItemStack stored = contractBlockEntity.getContractStack();
            // Collector traps drop nothing here. Death debts drop unchanged so they can still be
            // paid, while signed reworked contracts and legacy active ones drop as broken
            // contracts.
            if (!ContractData.isCollectorTrap(stored)) {
               if (ContractData.isCollectorDeathDebt(stored)) {
                  Block.m_49840_(level, pos, contractBlockEntity.removeContractStack());
               } else if (ReworkedContractData.isSigned(stored)) {
                  ItemStack broken = contractBlockEntity.removeContractStack();
                  ReworkedContractData.breakContract(broken, "Placed contract removed");
                  Block.m_49840_(level, pos, broken);
               } else if (ContractData.isActive(stored)) {
                  ItemStack inert = contractBlockEntity.removeContractStack();
                  ReworkedContractData.breakContract(inert, "Legacy active contract removed");
                  Block.m_49840_(level, pos, inert);
               } else {
                  Block.m_49840_(level, pos, contractBlockEntity.removeContractStack());
               }
            }
         }

         // m_46747_ is called only when the block type changed, after the contract has been
         // handled, and before the super call.
         level.m_46747_(pos);
      }

      super.m_6810_(oldState, level, pos, newState, movedByPiston);
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
      // FACING is the only property, and it must be registered for the constructor's default state
      // and for m_61143_ reads.
      builder.m_61104_(new Property[]{FACING});
   }

   static {
      FACING = BlockStateProperties.f_61372_;
      // Each plate spans 2 to 14 on its two flat axes and 1/16 in depth. For example,
      // NORTH_WALL_SHAPE fills z 15 to 16, the south edge of the cell.
      FLOOR_SHAPE = Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 1.0D, 14.0D);
      CEILING_SHAPE = Block.m_49796_(2.0D, 15.0D, 2.0D, 14.0D, 16.0D, 14.0D);
      NORTH_WALL_SHAPE = Block.m_49796_(2.0D, 2.0D, 15.0D, 14.0D, 14.0D, 16.0D);
      SOUTH_WALL_SHAPE = Block.m_49796_(2.0D, 2.0D, 0.0D, 14.0D, 14.0D, 1.0D);
      WEST_WALL_SHAPE = Block.m_49796_(15.0D, 2.0D, 2.0D, 16.0D, 14.0D, 14.0D);
      EAST_WALL_SHAPE = Block.m_49796_(0.0D, 2.0D, 2.0D, 1.0D, 14.0D, 14.0D);
   }
}
