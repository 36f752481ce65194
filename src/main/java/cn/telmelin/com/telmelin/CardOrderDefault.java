/*
 * Adds the six main-page cards to the parent layout with the app-speed card first and the hint
 * card last.
 */
package cn.telmelin.com.telmelin;

class CardOrderDefault implements CardLayoutArranger {

    final MainActivity activity;

    CardOrderDefault(MainActivity activity) {
        this.activity = activity;
    }

    public void arrange() {
            // Each addView appends, so the order of these calls is the order the cards appear in.
            activity.parentLayout.addView(activity.appSpeedCard);
            activity.parentLayout.addView(activity.consumeCard);
            activity.parentLayout.addView(activity.testSpeedCard);
            activity.parentLayout.addView(activity.firewallCard);
            activity.parentLayout.addView(activity.stealCard);
            activity.parentLayout.addView(activity.hintCard);
    }
}
