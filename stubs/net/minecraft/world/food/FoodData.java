// Stand-in for Minecraft 1.20.1: not the real FoodData; declares only what the mod uses.
package net.minecraft.world.food;

/** A player's hunger and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    /** getFoodLevel */
    public int m_38702_() {
        return foodLevel;
    }

    /** setFoodLevel */
    public void m_38705_(int value) {
        foodLevel = value;
    }

    /** getSaturationLevel */
    public float m_38722_() {
        return saturationLevel;
    }

    /** setSaturation */
    public void m_38717_(float value) {
        saturationLevel = value;
    }

    /** eat: food up to 20, saturation up to the food level */
    public void m_38707_(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    /** addExhaustion */
    public void m_38703_(float amount) {
        exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
    }

    /** needsFood */
    public boolean m_38721_() {
        return foodLevel < 20;
    }

    /** getFoodLevel, by its plain name */
    public int getFoodLevel() {
        return m_38702_();
    }

    /** eat, by its plain name */
    public void eat(int food, float saturationModifier) {
        m_38707_(food, saturationModifier);
    }
}
