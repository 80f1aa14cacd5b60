/*
 * Part of the engine STAND-IN (see Engine.java): the ShadowProvider through which Robolectric runs
 * the engine's @Resetter after each test, as it does for its own shadows. The shadows themselves
 * are registered in robolectric.properties, so it provides none.
 */
package org.garsanex.android.stubs;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public final class ResetEngine implements ShadowProvider {
  @Override public void reset(ClassTracker tracker) { Engine.Game.resetEngine(); }
  @Override public String[] getProvidedPackageNames() { return new String[0]; }
  @Override public Collection<Map.Entry<String, String>> getShadows() { return List.of(); }
}
