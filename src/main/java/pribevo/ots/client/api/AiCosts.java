/*
 * Pairs an image cost with a text cost; DEFAULT sets both to 20.
 */
package pribevo.ots.client.api;

public record AiCosts(int image, int text) {
    public static final AiCosts DEFAULT = new AiCosts(20, 20);
}
