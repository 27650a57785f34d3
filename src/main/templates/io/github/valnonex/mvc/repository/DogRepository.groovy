/*
 * Declares an empty plain class with no annotations, fields or methods.
 */
package io.github.valnonex.mvc.repository

class DogRepository {
}
