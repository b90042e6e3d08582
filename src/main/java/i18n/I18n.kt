package i18n

/** English is the only language here: a text translates to itself. */
object I18n {
    fun translate(text: String): String = text
}

typealias Localization = I18n

fun translate(text: String): String = I18n.translate(text)
