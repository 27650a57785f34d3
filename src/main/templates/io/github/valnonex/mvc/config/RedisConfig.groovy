/*
 * Declares an empty class with no annotations, fields or methods.
 */
package io.github.valnonex.mvc.config

class RedisConfig {
}
