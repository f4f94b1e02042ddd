/*
 * Declares an empty class with no fields or methods.
 */
package io.github.calnezo.publish

class AGPHelper {
}
