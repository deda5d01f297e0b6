/*
 * The title and text of one push. As a data class, its toString includes both, which is what the
 * example prints.
 */
package app.pay.push

data class PushMessage(val title: String, val text: String)
