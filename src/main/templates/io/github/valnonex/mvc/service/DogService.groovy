/*
 * Marks an empty class as a Spring service bean that component scanning can detect.
 */
package io.github.valnonex.mvc.service

import org.springframework.stereotype.Service

@Service
class DogService {

}
