/*
 * Adds the six main-page cards to the parent layout with the consume card first, test-speed second
 * and app-speed fifth; the hint card stays last.
 */
package cn.telmelin.com.telmelin;

class CardOrderAlternate implements CardLayoutArranger {

    final MainActivity activity;

    CardOrderAlternate(MainActivity activity) {
        this.activity = activity;
    }

    public void arrange() {
        // addView appends, so call order is on-screen order.
        activity.parentLayout.addView(activity.consumeCard);
        activity.parentLayout.addView(activity.testSpeedCard);
        activity.parentLayout.addView(activity.firewallCard);
        activity.parentLayout.addView(activity.stealCard);
        activity.parentLayout.addView(activity.appSpeedCard);
        activity.parentLayout.addView(activity.hintCard);
    }
}
