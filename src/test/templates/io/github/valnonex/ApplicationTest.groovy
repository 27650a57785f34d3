package io.github.valnonex;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Merged into the project's @SpringBootTest class, or copied when it has none; the members are
 * written with full names so that they compile in the class they are merged into.
 */
@SpringBootTest
class ApplicationTest {

    @org.springframework.beans.factory.annotation.Autowired private org.springframework.context.ApplicationContext applicationContext;

    @org.junit.jupiter.api.Test
    void applicationContextStarts() {
        org.junit.jupiter.api.Assertions.assertNotNull(applicationContext);
    }
}
