// Stand-in for Forge: not the real EntityEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent() {
        this(null);
    }

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
    public static class Size extends EntityEvent {

        private final net.minecraft.world.entity.EntityDimensions oldSize;

        private final float oldEyeHeight;

        private net.minecraft.world.entity.EntityDimensions newSize;

        private float newEyeHeight;

        /**
         * Unlike Forge's Size event, this stub takes no Pose argument and has no getPose.
         */
        public Size(Entity entity, net.minecraft.world.entity.EntityDimensions size, float eyeHeight) {
            super(entity);
            this.oldSize = size;
            this.newSize = size;
            this.oldEyeHeight = eyeHeight;
            this.newEyeHeight = eyeHeight;
        }

        public net.minecraft.world.entity.EntityDimensions getOldSize() {
            return oldSize;
        }

        public net.minecraft.world.entity.EntityDimensions getNewSize() {
            return newSize;
        }

        public void setNewSize(net.minecraft.world.entity.EntityDimensions size) {
            this.newSize = size;
        }

        public float getOldEyeHeight() {
            return oldEyeHeight;
        }

        public float getNewEyeHeight() {
            return newEyeHeight;
        }

        public void setNewEyeHeight(float eyeHeight) {
            this.newEyeHeight = eyeHeight;
        }
    }
}
