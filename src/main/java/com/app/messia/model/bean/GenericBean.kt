/*
 * Holds an optional message string and nothing else.
 */
package com.app.messia.model.bean

class GenericBean(
        val message: String?
)
