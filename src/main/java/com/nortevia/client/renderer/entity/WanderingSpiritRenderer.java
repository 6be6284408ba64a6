/*
 * Applies SpiritRenderer's body copy, tint, hover and visibility culling unchanged to
 * WanderingSpiritEntity.
 */
package com.nortevia.client.renderer.entity;

import com.nortevia.entity.WanderingSpiritEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 游荡者渲染器：显示一个半透明的逻辑实体模型。
 */
public class WanderingSpiritRenderer extends SpiritRenderer<WanderingSpiritEntity> {
    public WanderingSpiritRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
