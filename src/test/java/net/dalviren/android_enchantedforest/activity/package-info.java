/** Real Path, Region, Canvas and PNG output for every test here. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package net.dalviren.android_enchantedforest.activity;

import org.robolectric.annotation.GraphicsMode;
