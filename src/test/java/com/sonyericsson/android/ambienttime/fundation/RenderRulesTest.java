/*
 * Checks two rules with fixed numbers: how TimeMoveRender's getRenderAlpha turns the battery level
 * attribute into _renderAlpha while itself returning 255, and which touch points
 * ObjectParameter.hitRect accepts.
 */
package com.sonyericsson.android.ambienttime.fundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.android.ambienttime.util.PairArray;
import com.sonyericsson.android.ambienttime.view.TimeMoveRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the renders and touches rest on: battery alpha and an orb's hit area. */
@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {

    @Test
    public void renderAlphaFollowsTheBatteryLevelThresholds() {
        RenderInterface render = new TimeMoveRender();
        PairArray<Integer, Object> attributes = new PairArray<Integer, Object>(Integer.class, Object.class);
        // Each pair is a level and the alpha the test expects, placed on both sides of each
        // threshold: 51 gives 255 but 50 gives 128, 30 gives 30 and 5 gives 0.
        int[][] levelAlpha = {{100, 255}, {51, 255}, {50, 128}, {31, 128}, {30, 30}, {6, 30}, {5, 0}, {0, 0}};
        for (int[] pair : levelAlpha) {
            attributes.replace(65536, pair[0]);
            assertEquals(255, render.getRenderAlpha(attributes));
            assertEquals("level " + pair[0], pair[1], render._renderAlpha);
        }
        // With no level attribute at all, the alpha falls back to 255.
        attributes.removeAll();
        render.getRenderAlpha(attributes);
        assertEquals(255, render._renderAlpha);
    }

    @Test
    public void hitRectIsTheLogicalSizeAroundTheCentreEdgesIncluded() {
        ObjectParameter orb = new ObjectParameter();
        orb._cx = 100;
        orb._cy = 50;
        orb._locicalSize.x = 40;
        orb._locicalSize.y = 20;
        // Half the logical size reaches each way from the centre, so x runs 80 to 120 and y 40 to
        // 60 with both ends inside; 79 and 61 lie one pixel outside.
        assertTrue(orb.hitRect(80, 40));
        assertTrue(orb.hitRect(120, 60));
        assertFalse(orb.hitRect(79, 50));
        assertFalse(orb.hitRect(100, 61));
    }
}
