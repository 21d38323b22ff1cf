/*
 * Int constants naming style resources; as compile-time constants, their values are copied into
 * every using class.
 */
package app.res.ids;

/**
 * Style resource identifiers.
 */
public final class StyleIds {
    public static final int styleDefault = 2131886343;
    public static final int styleAlternate = 2131886344;
    public static final int styleCompact = 2131886505;
    public static final int styleLarge = 2131886506;
}
