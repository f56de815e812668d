// Stand-in for ModLauncher's IEnvironment (not served by any registry here): only the members
// that the updater calls. The launcher, or the example host, hands an instance to the services.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(TypesafeMap.Key<T> key);

    final class Keys {
        private static final TypesafeMap.Key<Path> GAMEDIR_KEY = new TypesafeMap.Key<>();
        private static final TypesafeMap.Key<String> LAUNCHTARGET_KEY = new TypesafeMap.Key<>();
        public static final Supplier<TypesafeMap.Key<Path>> GAMEDIR = () -> GAMEDIR_KEY;
        public static final Supplier<TypesafeMap.Key<String>> LAUNCHTARGET = () -> LAUNCHTARGET_KEY;

        private Keys() {
        }
    }
}
