/*
 * Makes core.Logger usable under the util package name.
 */
package util

typealias Logger = core.Logger
