// Stand-in for ModLauncher's IEnvironment (not served by any registry here): only the members
// that the updater calls. The launcher, or the example host, hands an instance to the services.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    /** A typed property name. */
    record Key<T>(String name, Class<T> type) {
    }

    final class Keys {
        public static final Supplier<Key<Path>> GAMEDIR = () -> new Key<>("gamedir", Path.class);
        public static final Supplier<Key<String>> LAUNCHTARGET = () -> new Key<>("launchtarget", String.class);

        private Keys() {
        }
    }
}
