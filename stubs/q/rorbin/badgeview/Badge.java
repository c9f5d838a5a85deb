// Stand-in for the q.rorbin badgeview library (q.rorbin.badgeview), which is not served here: a
// badge drawn over a target view. The setters return the badge, so calls can be chained.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    /**
     * Text on the badge; an empty text draws a plain dot, null hides the badge.
     */
    Badge setBadgeText(String badgeText);

    /**
     * Corner or edge of the target where the badge sits, as Gravity flags (TOP | END by default).
     */
    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offset, boolean isDpValue);

    /**
     * Distance of the badge from the edges its gravity names.
     */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    /**
     * Draws the badge over this view, which must have a parent.
     */
    Badge bindTarget(View view);

    void hide(boolean animate);
}
