/*
 * Stand-in for layoutlib's placeholder view, shown for a control that could not be created (part
 * of the layoutlib stand-in).
 */
package com.android.layoutlib.bridge;

import com.android.tools.idea.layoutlib.StubView;

public class MockView extends StubView
{
}
