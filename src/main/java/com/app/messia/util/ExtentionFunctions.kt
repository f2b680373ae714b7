package com.app.messia.util

/**
 * Empty class; its name only supplies the TAG value in ExtentionFunctionsKt.
 */
class ExtentionFunctions
