/*
 * Classifies view class names by package prefix and maps AppCompat widget names to their framework
 * equivalents.
 */
package mono.android;

class AppCompatHelper {

	public static final String SupportPackageBasePrefix     = "android.support";
	public static final String AndroidXPackageBasePrefix     = "androidx";
	/**
	 * Resolves to android.support.v7.widget; the next constant appends ".AppCompat".
	 */
	public static final String AppCompatWidgetPkgPrefix     = SupportPackageBasePrefix + ".v7.widget";
	public static final String AppCompatWidgetBasePrefix    = AppCompatWidgetPkgPrefix + ".AppCompat";

	/**
	 * True for names starting with android.support or androidx; null gives false.
	 */
	public static boolean isExtendedAndroidName (String name)
	{
		return (isAndroidXName (name) || isAppCompatName (name));
	}

	public static boolean isAndroidXName (String name)
	{
		return name != null && name.startsWith(AndroidXPackageBasePrefix);
	}

	public static boolean isAppCompatName (String name)
	{
		return name != null && name.startsWith(SupportPackageBasePrefix);
	}

	public static boolean isAppCompatWidgetName (String name)
	{
		return name != null && name.startsWith(AppCompatWidgetBasePrefix);
	}

	/**
	 * Expects a name accepted by isAppCompatWidgetName: android.support.v7.widget.AppCompatButton
	 * loses the prefix, leaving Button, and becomes android.widget.Button.
	 */
	public static String getFrameworkWidgetForAppCompatWidget (String name)
	{
		String widgetName = name.substring (AppCompatWidgetBasePrefix.length ());

		return "android.widget." + widgetName;
	}

	/**
	 * Returns whether the attribute is a ConstraintLayout attribute that refers to another
	 * view, i.e. its name has the form {@code layout_constraint...Of}.
	 *
	 * @param name XML attr name
	 */
	public static boolean isConstraintLayoutIdAttribute(String name)
	{
		// For example, layout_constraintTop_toBottomOf matches, while layout_constraintGuide_begin
		// does not.
		return name != null
			//  invariant: attr name begins and ends with these
			&& name.startsWith("layout_constraint") && name.endsWith("Of");
	}
}
