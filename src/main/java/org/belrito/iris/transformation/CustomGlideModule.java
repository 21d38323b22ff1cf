package org.belrito.iris.transformation;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds no members, so all behavior comes from the superclass.
 */
public class CustomGlideModule extends AppGlideModule {
}
