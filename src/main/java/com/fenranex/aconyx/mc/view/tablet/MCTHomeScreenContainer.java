package com.fenranex.aconyx.mc.view.tablet;

import com.fenranex.aconyx.mc.view.MCHomeScreen;

/**
 * Tablet twin of MCHomeScreen: the same home screen and sliding home menu, laid out by the tablet
 * resources.
 */
public class MCTHomeScreenContainer extends MCHomeScreen {
}
