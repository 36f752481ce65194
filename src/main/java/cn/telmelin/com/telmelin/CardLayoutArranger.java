/*
 * Strategy for adding the main page's cards to their parent layout in a chosen order.
 */
package cn.telmelin.com.telmelin;

public interface CardLayoutArranger {

    public abstract void arrange();
}
