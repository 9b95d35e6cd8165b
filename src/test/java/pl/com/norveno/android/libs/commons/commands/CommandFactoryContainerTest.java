/*
 * Checks that CommandFactoryContainer keeps the first factory registered for a key interface:
 * registerFactoryIfAbsent then returns false and leaves it in place, and returns true when the key
 * is free. The container comes from getInstance(), and the keys are interfaces declared here.
 */
package pl.com.norveno.android.libs.commons.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The edition registers its factories before the base; the base only fills what is empty. */
public class CommandFactoryContainerTest {

    interface AboutFactory {
        Command create();
    }

    interface UnusedFactory {
        Command create();
    }

    @Test
    public void baseRegistrationDoesNotReplaceTheEditionsFactory() {
        CommandFactoryContainer container = CommandFactoryContainer.getInstance();
        // Each lambda is a separate factory whose create() returns a Command that does nothing, so
        // assertSame can tell the two apart.
        AboutFactory edition = () -> () -> { };
        AboutFactory base = () -> () -> { };

        container.registerFactory(AboutFactory.class, edition);
        assertFalse(container.registerFactoryIfAbsent(AboutFactory.class, base));

        assertSame(edition, container.getFactory(AboutFactory.class));
        // A key that was never registered gives null.
        assertNull(container.getFactory(UnusedFactory.class));
        assertTrue(container.registerFactoryIfAbsent(UnusedFactory.class, () -> () -> { }));
    }
}
