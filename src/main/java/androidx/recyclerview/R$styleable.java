package androidx.recyclerview;

public abstract class R$styleable {
    /**
     * Attribute ids for this styleable; array position gives each attribute's index.
     */
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130837533, 2130837534, 2130837535, 2130837536, 2130837537, 2130837564, 2130837591, 2130837614, 2130837625};
}
