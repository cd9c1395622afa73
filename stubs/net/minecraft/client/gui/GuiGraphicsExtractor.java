// Stands in for the game: what a HUD renderer draws with; nothing in the mod draws to it yet.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
