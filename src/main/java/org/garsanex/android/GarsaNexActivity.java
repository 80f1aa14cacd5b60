/*
 * Final activity that adds nothing to the setup behaviour it inherits.
 */
package org.garsanex.android;

public final class GarsaNexActivity extends RomSetupActivity {
}
