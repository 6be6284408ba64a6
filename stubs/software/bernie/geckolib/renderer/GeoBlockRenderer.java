// Stand-in for GeckoLib: not the real GeoBlockRenderer; declares only what the mod uses.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.model.GeoModel;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.Direction;
import net.minecraft.client.renderer.MultiBufferSource;
import com.mojang.math.Axis;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    /** The renderer's model. */
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** render: centres the model in the block and turns it by the block's facing; the stand-in draws nothing more. */
    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 0.0, 0.5);
        rotateBlock(getFacing(blockEntity), poseStack);
        poseStack.m_85837_(-0.5, 0.0, -0.5);
        poseStack.m_85849_();
    }

    /** The facing in the block entity's state; NORTH when it has none. */
    protected Direction getFacing(BlockEntity blockEntity) {
        BlockState state = blockEntity.m_58900_();
        // A null state gives NORTH here; GeckoLib reads the state without this check.
        if (state == null) {
            return Direction.NORTH;
        }
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            return state.m_61143_(BlockStateProperties.f_61374_);
        }
        if (state.m_61138_(BlockStateProperties.f_61372_)) {
            return state.m_61143_(BlockStateProperties.f_61372_);
        }
        return Direction.NORTH;
    }

    /** Turns the pose so the model faces that way; NORTH is the model's own orientation. */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        switch (facing) {
            case SOUTH -> poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            case WEST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(90f));
            case EAST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(-90f));
            case UP -> poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
            case DOWN -> poseStack.m_252781_(Axis.f_252529_.m_252977_(-90f));
            default -> { }
        }
    }
}
