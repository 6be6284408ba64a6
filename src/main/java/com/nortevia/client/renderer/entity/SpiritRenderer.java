/*
 * Draws a spirit by rendering a separate entity of another type named by the spirit, reusing that
 * type's own renderer, model and animations. For each spirit, a body is built from its type id and
 * data and cached by entity id. On every frame the body is synced to the spirit's position, yaw,
 * tick and walk animation, then drawn by its renderer through a buffer wrapper. The wrapper forces
 * the body's texture, tints colours, caps alpha at half opacity and fixes the light value. Spirits
 * the viewer should not see are culled first.
 */
package com.nortevia.client.renderer.entity;

import com.nortevia.client.WitchSightHudOverlay;
import com.nortevia.entity.CopiedSpiritBody;
import com.nortevia.entity.SpiritInteractionHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * 游荡者与其它幽灵实体共用的渲染基类。
 */
public class SpiritRenderer<T extends LivingEntity & CopiedSpiritBody> extends EntityRenderer<T> {
    private static final ResourceLocation FALLBACK_TEXTURE =
            new ResourceLocation("imode", "textures/entity/wandering_spirit.png");
    private static final float OPACITY = 0.5F;

    /** 每个精灵对应一个真实胶囊体实体，用于复用原生模型和动画。 */
    private final Map<Integer, CachedBody> bodyCache = new HashMap<>();
    private Level cachedLevel;

    public SpiritRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    /**
     * Spirits or ghosts hidden from the local player, with witch sight taken into account, are
     * culled here before the parent's frustum check; any other entity goes straight to the parent.
     */
    @Override
    public boolean m_5523_(T entity, Frustum camera, double camX, double camY, double camZ) {
        if (SpiritInteractionHelper.isSpiritOrGhost(entity)
                && !SpiritInteractionHelper.isSpiritVisibleToViewer(entity, Minecraft.m_91087_().f_91074_, WitchSightHudOverlay.isActive())) {
            return false;
        }
        return super.m_5523_(entity, camera, camX, camY, camZ);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Without a usable body only the parent's render runs. Otherwise the body is drawn first,
        // lifted by the hover offset inside its own push/pop so the offset does not reach the
        // parent call.
        Entity body = getBodyEntity(entity);
        if (body != null) {
            syncBodyEntity(entity, body, entityYaw);
            EntityRenderer<? super Entity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(body);
            ResourceLocation bodyTexture = renderer.m_5478_(body);
            poseStack.m_85836_();
            poseStack.m_85837_(0.0D, hoverOffset(entity, partialTick), 0.0D);
            // The texture is read first because the wrapper binds every buffer request to it;
            // 0xF000F0 is passed in place of the given packedLight.
            renderer.m_7392_(body, entityYaw, partialTick, poseStack, new SpiritBodyBufferSource(bufferSource, bodyTexture), 0xF000F0);
            poseStack.m_85849_();
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, 0xF000F0);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return FALLBACK_TEXTURE;
    }

    /**
     * Returns the cached body while the type id and data hash still match, and otherwise builds a
     * new one; null means there is no body to draw.
     */
    private Entity getBodyEntity(T spirit) {
        Level level = spirit.m_9236_();
        // A changed level drops the whole cache, so no body created in an earlier level is reused.
        if (cachedLevel != level) {
            bodyCache.clear();
            cachedLevel = level;
        }

        String id = spirit.getBodyTypeId();
        if (id == null || id.isBlank()) return null;
        CompoundTag bodyData = spirit.getBodyData();
        // Data is compared by hash, so changing the spirit's body data produces a fresh body on
        // the next frame.
        int dataHash = bodyData.hashCode();
        CachedBody cached = bodyCache.get(spirit.m_19879_());
        if (cached != null && cached.matches(id, dataHash)) return cached.body();
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return null;
        Optional<EntityType<?>> type = BuiltInRegistries.f_256780_.m_6612_(key);
        // A body of the spirit's own type is refused, since drawing it would go back through a
        // spirit renderer and recurse.
        if (type.isEmpty() || type.get() == spirit.m_6095_()) return null;
        Entity body = type.get().m_20615_(level);
        if (body == null) return null;
        applyBodyData(body, bodyData);
        body.f_19794_ = true;
        body.m_20242_(true);
        body.m_20225_(true);
        // The new entry replaces any older one for this entity id.
        bodyCache.put(spirit.m_19879_(), new CachedBody(id, dataHash, body));
        return body;
    }

    /**
     * Sets health to at least 1 and zeroes the counters f_20916_ and f_20919_; syncBodyEntity
     * reasserts the same values every frame.
     */
    private static void applyBodyData(Entity body, CompoundTag bodyData) {
        if (!bodyData.m_128456_()) body.m_20258_(bodyData.m_6426_());
        body.f_19794_ = true;
        body.m_20242_(true);
        body.m_20225_(true);
        if (body instanceof LivingEntity living) {
            living.m_21153_(Math.max(1.0F, living.m_21233_()));
            living.f_20916_ = 0;
            living.f_20919_ = 0;
        }
    }

    private static void syncBodyEntity(LivingEntity spirit, Entity body, float entityYaw) {
        // Kept before being overwritten, so a difference means the spirit has advanced a tick
        // since the body was last synced.
        int previousBodyTick = body.f_19797_;
        body.f_19797_ = spirit.f_19797_;
        body.f_19854_ = spirit.f_19854_;
        body.f_19855_ = spirit.f_19855_;
        body.f_19856_ = spirit.f_19856_;
        body.f_19860_ = spirit.f_19860_;
        body.f_19859_ = spirit.f_19859_;
        body.m_6842_(false);
        body.m_146915_(false);
        body.m_20242_(true);
        body.f_19794_ = true;
        body.m_20256_(spirit.m_20184_());
        // The yaw handed to render, not the spirit's own rotation field, sets the position yaw and
        // the living body's body and head yaw.
        body.m_7678_(spirit.m_20185_(), spirit.m_20186_(), spirit.m_20189_(), entityYaw, spirit.m_146909_());
        if (body instanceof LivingEntity living) {
            living.f_20884_ = entityYaw;
            living.f_20886_ = entityYaw;
            living.m_5618_(entityYaw);
            living.m_5616_(entityYaw);
            living.m_21153_(Math.max(1.0F, living.m_21233_()));
            living.f_20916_ = 0;
            living.f_20919_ = 0;
            syncMovementAnimation(spirit, living, previousBodyTick != spirit.f_19797_);
        }
    }

    private static void syncMovementAnimation(LivingEntity spirit, LivingEntity body, boolean newTick) {
        double motion = spirit.m_20184_().m_165924_();
        // 自动插值不一定传入精灵真实移动向量；同时使用位置差保证移动时一定播放行走动画。
        double positionDelta = Math.sqrt(horizontalDistanceSqr(
                spirit.m_20185_() - spirit.f_19854_, spirit.m_20189_() - spirit.f_19856_));
        double drift = Math.max(motion, positionDelta);
        // Drift 0.1 gives speed 0.5, drift 0.01 gives 0.05 raised to 0.08, and drift 0.3 is capped
        // at 1; drift at or below 0.0025 counts as standing still.
        float speed = drift > 0.0025D
                ? Mth.m_14036_((float) (drift * 5.0D), 0.08F, 1.0F)
                : 0.0F;
        // 每 tick 只推进一次原版内部行走计时。
        if (newTick) {
            body.f_267362_.m_267566_(speed, 0.55F);
        } else {
            // Frames within the same tick call m_267771_ with the speed instead of m_267566_.
            body.f_267362_.m_267771_(speed);
        }
    }

    private static double horizontalDistanceSqr(double deltaX, double deltaZ) {
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Bobs up to 0.115 above and below the spirit's position, repeating about every 84 ticks (2π /
     * 0.075), and is smoothed between ticks by partialTick.
     */
    private static double hoverOffset(LivingEntity spirit, float partialTick) {
        return Math.sin((spirit.f_19797_ + partialTick) * 0.075D) * 0.115D;
    }

    /**
     * Ignores the requested render type and always asks the delegate for RenderType.m_110473_ with
     * the body's texture. Every part of the body therefore shares one render type and texture,
     * wrapped in the tint.
     */
    private static final class SpiritBodyBufferSource implements MultiBufferSource {
        private final MultiBufferSource delegate;
        private final ResourceLocation texture;

        private SpiritBodyBufferSource(MultiBufferSource delegate, ResourceLocation texture) {
            this.delegate = delegate;
            this.texture = texture;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return new SpiritTintVertexConsumer(
                    delegate.m_6299_(RenderType.m_110473_(texture)));
        }
    }

    private static final class SpiritTintVertexConsumer implements VertexConsumer {
        /**
         * Math.round(127.5) is 128, so no vertex alpha exceeds 128 of 255; lower alphas pass
         * through unchanged.
         */
        private static final int ALPHA = Math.round(255.0F * OPACITY);
        private final VertexConsumer delegate;

        private SpiritTintVertexConsumer(VertexConsumer delegate) {
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            delegate.m_6122_(tintRed(red), tintGreen(green), tintBlue(blue),
                    Math.min(alpha, ALPHA));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // Both ints are discarded, and the fixed 0xF000F0 is written through m_85969_ instead.
            delegate.m_85969_(0xF000F0);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            delegate.m_7404_(tintRed(red), tintGreen(green), tintBlue(blue),
                    Math.min(alpha, ALPHA));
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }

        /**
         * Each channel is scaled down and offset upward, lifting dark colours toward blue: black
         * becomes (52, 42, 62), and white becomes (210, 255, 255) after the 255 cap.
         */
        private static int tintRed(int red) {
            return Math.min(255, Math.round(red * 0.62F + 52.0F));
        }

        private static int tintGreen(int green) {
            return Math.min(255, Math.round(green * 0.88F + 42.0F));
        }

        private static int tintBlue(int blue) {
            return Math.min(255, Math.round(blue * 0.95F + 62.0F));
        }
    }

    /**
     * Remembers the type id and data hash a body was built from, so getBodyEntity can tell when
     * the body must be rebuilt.
     */
    private record CachedBody(String typeId, int dataHash, Entity body) {
        private boolean matches(String otherTypeId, int otherDataHash) {
            return typeId.equals(otherTypeId) && dataHash == otherDataHash;
        }
    }
}
