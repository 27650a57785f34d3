/*
 * Starts a Spring Boot application; scanning and auto-configuration are rooted at this class's
 * package.
 */
package com.example.demo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DemoApplication {

    public static void main(String[] args) {
        // Passes the command-line arguments to Spring, which builds and starts the context.
        SpringApplication.run(DemoApplication.class, args);
    }
}
