/*
 * Lets Glide's annotation processor generate the app's Glide API.
 */
package com.app.messia

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
