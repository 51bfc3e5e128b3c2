/*
 * Three consecutive int constants name style identifiers; the final class has no behavior.
 */
package app.resources;

public final class StyleIds {
    public static final int CustomButtonBarButtonStyle = 2131951841;
    public static final int CustomButtonBarStyle = 2131951842;
    public static final int CustomLollipopDialogStyle = 2131951843;
}
