/*
 * Declares a Spring REST controller with no handler methods, so it maps no requests.
 */
package io.github.valnonex.mvc.controller

import org.springframework.web.bind.annotation.RestController

@RestController
class HelloController {
}
