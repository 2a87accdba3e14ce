package j9;

/**
 * Outlined snippet of v2/BillInfoLatestFragment (page transformer scale).
 */
public class PageScale {

    /**
     * (a - b) * c + d; the pager passes (1, minScale, |position|, minScale), which gives a width
     * scale that grows from minScale at the centre to 1 at one page away.
     */
    public static float interpolate(float a, float b, float c, float d) {
        // With minScale 0.85, |position| 0 gives 0.85, 0.5 gives 0.925 and 1 gives 1.0.
        return (a - b) * c + d;
    }
}
