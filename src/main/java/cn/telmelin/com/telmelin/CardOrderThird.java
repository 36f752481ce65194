/*
 * Adds the six main-page cards with the test-speed card first, consume second and app-speed fifth;
 * the hint card stays last.
 */
package cn.telmelin.com.telmelin;

class CardOrderThird implements CardLayoutArranger {

    final MainActivity activity;

    CardOrderThird(MainActivity activity) {
        this.activity = activity;
    }

    public void arrange() {
        // Appending order is display order.
        activity.parentLayout.addView(activity.testSpeedCard);
        activity.parentLayout.addView(activity.consumeCard);
        activity.parentLayout.addView(activity.firewallCard);
        activity.parentLayout.addView(activity.stealCard);
        activity.parentLayout.addView(activity.appSpeedCard);
        activity.parentLayout.addView(activity.hintCard);
    }
}
