/*
 * Draws a thrown snowball either as its item sprite or as glowing light geometry, chosen for each
 * projectile by boolean flags in the item's tag. When either flag is set, a colour is fetched from
 * SpellPresentationSettings using the tag's spell id and lifted if it is too dark. That colour is
 * used to emit hand-built quads: tapered tubes trailing opposite the motion and nested spheres at
 * the entity's origin. Every quad goes through quad and vertex into a single consumer of
 * IModeEffectRenderTypes.FLUX_PROJECTILE_LIGHT.
 */
package com.nortevia.client.renderer.entity;

import com.nortevia.client.IModeEffectRenderTypes;
import com.nortevia.client.SpellPresentationSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FluxSnowballRenderer extends ThrownItemRenderer<Snowball> {
    /**
     * Tag keys for the two glow flags and for the spell id that picks the colour.
     */
    private static final String LIGHT_BODY = "FluxLightBody";
    private static final String LIGHT_TRAIL = "FluxLightTrail";
    private static final String SPELL_ID = "FluxPresentationSpellId";
    /**
     * Tessellation counts: 12 longitude by 6 latitude steps give 72 quads per sphere, and each
     * trail ring has 10 sides.
     */
    private static final int LONGITUDES = 12;
    private static final int LATITUDES = 6;
    private static final int TRAIL_SIDES = 10;

    public FluxSnowballRenderer(EntityRendererProvider.Context context) {
        super(context, 1.0F, true);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(Snowball entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        ItemStack item = entity.m_7846_();
        CompoundTag tag = item.m_41783_();
        // Without a tag both flags are false, so only the item sprite is drawn before the early
        // return below.
        boolean lightBody = tag != null && tag.m_128471_(LIGHT_BODY);
        boolean lightTrail = tag != null && tag.m_128471_(LIGHT_TRAIL);
        // The glowing body replaces the item sprite, while a trail on its own is drawn on top of
        // the normal sprite.
        if (!lightBody) {
            super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        }
        if (!lightBody && !lightTrail) {
            return;
        }

        String spellId = tag == null ? "" : tag.m_128461_(SPELL_ID);
        float red = SpellPresentationSettings.red(spellId);
        float green = SpellPresentationSettings.green(spellId);
        float blue = SpellPresentationSettings.blue(spellId);
        float max = Math.max(red, Math.max(green, blue));
        // Brighten very dark colours so the glow stays visible
        if (max < 0.28F) {
            // With red 0.1, green 0.05 and blue 0, the max is 0.1 and the scale is 2.8, giving
            // 0.28, 0.14 and 0. The hue is kept because every channel is scaled alike. The 0.01
            // floor prevents division by zero, so pure black stays black.
            float scale = 0.28F / Math.max(0.01F, max);
            red = Math.min(1.0F, red * scale);
            green = Math.min(1.0F, green * scale);
            blue = Math.min(1.0F, blue * scale);
        }

        // Must stay paired with m_85849_ at the end. All vertices below are offsets from the
        // entity origin, transformed by this matrix.
        poseStack.m_85836_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffers.m_6299_(
            IModeEffectRenderTypes.FLUX_PROJECTILE_LIGHT);

        if (lightTrail) {
            Vec3 motion = entity.m_20184_();
            double speed = motion.m_82553_();
            // Unit vector opposite the motion; a nearly stopped projectile has no usable
            // direction, so it falls back to (0, 0, -1).
            Vec3 backward = speed > 0.000001D
                ? motion.m_82490_(-1.0D / speed)
                : new Vec3(0.0D, 0.0D, -1.0D);
            // Length is seven times the speed, held between 0.65 and 4.2: speed 0.3 gives 2.1, and
            // speed 1 is clamped to 4.2.
            double length = Mth.m_14008_(speed * 7.0D, 0.65D, 4.20D);
            // Three layers run from wide and faint to thin and nearly opaque; the white core is
            // shortest, so only colour shows at the tail end.
            renderTube(consumer, matrix, backward, length, 0.220D, red, green, blue, 0.16F);
            renderTube(consumer, matrix, backward, length * 0.88D, 0.105D, red, green, blue, 0.58F);
            renderTube(consumer, matrix, backward, length * 0.58D, 0.045D, 1.0F, 1.0F, 1.0F, 0.82F);
        }

        if (lightBody) {
            // Nested spheres form a faint wide halo, a stronger coloured shell and a small white
            // core, drawn after the trail into the same consumer.
            renderSphere(consumer, matrix, 0.310D, red, green, blue, 0.14F);
            renderSphere(consumer, matrix, 0.190D, red, green, blue, 0.62F);
            renderSphere(consumer, matrix, 0.095D, 1.0F, 1.0F, 1.0F, 0.94F);
        }

        poseStack.m_85849_();
    }

    private static void renderSphere(VertexConsumer consumer, Matrix4f matrix, double radius,
                                     float red, float green, float blue, float alpha) {
        for (int latitude = 0; latitude < LATITUDES; latitude++) {
            // phi runs from -pi/2 to pi/2, so the bands go from one pole to the other while theta
            // sweeps a full turn.
            double phi0 = -Math.PI / 2.0D + Math.PI * latitude / LATITUDES;
            double phi1 = -Math.PI / 2.0D + Math.PI * (latitude + 1) / LATITUDES;
            for (int longitude = 0; longitude < LONGITUDES; longitude++) {
                double theta0 = Math.PI * 2.0D * longitude / LONGITUDES;
                double theta1 = Math.PI * 2.0D * (longitude + 1) / LONGITUDES;
                Vec3 a = spherePoint(radius, phi0, theta0);
                Vec3 b = spherePoint(radius, phi1, theta0);
                Vec3 c = spherePoint(radius, phi1, theta1);
                Vec3 d = spherePoint(radius, phi0, theta1);
                quad(consumer, matrix, a, b, c, d, red, green, blue, alpha);
            }
        }
    }

    /**
     * phi is the elevation and theta the angle around the vertical axis; the ring radius shrinks
     * as cos(phi) and reaches zero at the poles.
     */
    private static Vec3 spherePoint(double radius, double phi, double theta) {
        double horizontal = Math.cos(phi) * radius;
        return new Vec3(Math.cos(theta) * horizontal, Math.sin(phi) * radius,
            Math.sin(theta) * horizontal);
    }

    private static void renderTube(VertexConsumer consumer, Matrix4f matrix, Vec3 backward,
                                   double length, double radius, float red, float green,
                                   float blue, float alpha) {
        // The reference must not be parallel to backward, or the cross product would be near zero
        // and unstable, so X replaces Y when the trail is nearly vertical.
        Vec3 reference = Math.abs(backward.f_82480_) > 0.92D
            ? new Vec3(1.0D, 0.0D, 0.0D)
            : new Vec3(0.0D, 1.0D, 0.0D);
        // axisA and axisB are unit vectors perpendicular to backward and to each other, and they
        // span the plane of each ring.
        Vec3 axisA = backward.m_82537_(reference).m_82541_();
        Vec3 axisB = axisA.m_82537_(backward).m_82541_();
        int segments = 5;
        for (int segment = 0; segment < segments; segment++) {
            double t0 = (double) segment / segments;
            double t1 = (double) (segment + 1) / segments;
            Vec3 center0 = backward.m_82490_(length * t0);
            Vec3 center1 = backward.m_82490_(length * t1);
            // Radius tapers as (1 - t)^0.72 and reaches zero at the far end, so the tube closes to
            // a point; at t = 0.2 it is about 0.85 of the start.
            double radius0 = radius * Math.pow(1.0D - t0, 0.72D);
            double radius1 = radius * Math.pow(1.0D - t1, 0.72D);
            // Alpha is taken at each segment's near edge, so the first segment has full alpha and
            // the last, at t0 = 0.8, about 0.41 of it.
            float localAlpha = alpha * (float) Math.pow(1.0D - t0, 0.55D);
            for (int side = 0; side < TRAIL_SIDES; side++) {
                double angle0 = Math.PI * 2.0D * side / TRAIL_SIDES;
                double angle1 = Math.PI * 2.0D * (side + 1) / TRAIL_SIDES;
                Vec3 a = ringPoint(center0, axisA, axisB, angle0, radius0);
                Vec3 b = ringPoint(center1, axisA, axisB, angle0, radius1);
                Vec3 c = ringPoint(center1, axisA, axisB, angle1, radius1);
                Vec3 d = ringPoint(center0, axisA, axisB, angle1, radius0);
                quad(consumer, matrix, a, b, c, d, red, green, blue, localAlpha);
            }
        }
    }

    private static Vec3 ringPoint(Vec3 center, Vec3 axisA, Vec3 axisB, double angle, double radius) {
        return center.m_82549_(axisA.m_82490_(Math.cos(angle) * radius))
            .m_82549_(axisB.m_82490_(Math.sin(angle) * radius));
    }

    /**
     * Emits the corners in the order a, b, c, d with UVs at the texture corners; both callers pass
     * them in the same winding around the surface.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, float red, float green, float blue, float alpha) {
        vertex(consumer, matrix, a, red, green, blue, alpha, 0.0F, 0.0F);
        vertex(consumer, matrix, b, red, green, blue, alpha, 0.0F, 1.0F);
        vertex(consumer, matrix, c, red, green, blue, alpha, 1.0F, 1.0F);
        vertex(consumer, matrix, d, red, green, blue, alpha, 1.0F, 0.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                               float red, float green, float blue, float alpha, float u, float v) {
        // Every vertex uses the fixed packed light 15728880 instead of the entity's packedLight,
        // the overlay OverlayTexture.f_118083_, and an upward normal.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_5601_(0.0F, 1.0F, 0.0F)
            .m_5752_();
    }
}
