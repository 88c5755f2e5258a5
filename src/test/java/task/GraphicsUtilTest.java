package task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GraphicsUtilTest {

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        IntQuad a = new IntQuad(0, 0, 16, 16);
        assertTrue(GraphicsUtil.rectsOverlap(a, new IntQuad(15, 15, 16, 16)));
        assertFalse(GraphicsUtil.rectsOverlap(a, new IntQuad(16, 0, 16, 16)));
        assertFalse(GraphicsUtil.rectsOverlap(a, new IntQuad(0, 16, 16, 16)));
        // A wide, flat rectangle below a tall, narrow one: the constructor must keep x, y, w, h.
        assertFalse(GraphicsUtil.rectsOverlap(new IntQuad(0, 0, 4, 40), new IntQuad(10, 0, 40, 4)));
    }

    @Test
    public void eachDirectionProbesItsOwnStrip() {
        IntQuad player = new IntQuad(32, 32, 16, 16);
        IntQuad above = new IntQuad(32, 22, 16, 16);  // reaches y 38: meets the top strip 37..41
        IntQuad below = new IntQuad(32, 42, 16, 16);  // starts at y 42: meets the bottom strip 41..45
        IntQuad left = new IntQuad(18, 32, 15, 16);   // ends at x 33: meets the left strip 32..33
        IntQuad right = new IntQuad(47, 32, 16, 16);  // starts at x 47: meets the right strip 46..47
        assertTrue(GraphicsUtil.hitsEdge(player, above, (byte) 0));
        assertFalse(GraphicsUtil.hitsEdge(player, above, (byte) 2));
        assertTrue(GraphicsUtil.hitsEdge(player, below, (byte) 2));
        assertFalse(GraphicsUtil.hitsEdge(player, below, (byte) 0));
        assertTrue(GraphicsUtil.hitsEdge(player, left, (byte) 3));
        assertFalse(GraphicsUtil.hitsEdge(player, left, (byte) 1));
        assertTrue(GraphicsUtil.hitsEdge(player, right, (byte) 1));
        assertFalse(GraphicsUtil.hitsEdge(player, right, (byte) 3));
        assertFalse(GraphicsUtil.hitsEdge(player, above, (byte) 4));
    }
}
