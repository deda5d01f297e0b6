/*
 * Sealed, so its subclasses must be declared in this package and module.
 */
package app.pay.core

sealed class PushState
