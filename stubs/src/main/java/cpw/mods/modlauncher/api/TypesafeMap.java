// Stand-in for ModLauncher's TypesafeMap (not served by any registry here): only its Key, the typed
// name of an environment property; each key is one instance.
package cpw.mods.modlauncher.api;

public final class TypesafeMap {
    private TypesafeMap() {
    }

    public static final class Key<T> {
        Key() {
        }
    }
}
