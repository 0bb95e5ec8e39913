/*
 * Holds the attribute id array that RecyclerView styled attributes are read against: three
 * platform attributes followed by numeric resource ids.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525, 2130837548, 2130837566, 2130837588, 2130837596};
}
