/*
 * Int constants naming layout resources; the binding's inflate passes layoutPrimary to
 * LayoutInflater.inflate.
 */
package app.res.ids;

/**
 * Layout resource identifiers.
 */
public final class LayoutIds {
    public static final int layoutPrimary = 2131492906;
    public static final int layoutSecondary = 2131492949;
    public static final int layoutTertiary = 2131493007;
    public static final int layoutQuaternary = 2131493016;
}
