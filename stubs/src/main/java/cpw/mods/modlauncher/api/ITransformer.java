// Stand-in for ModLauncher's ITransformer (not served by any registry here): the updater only
// names the type in an empty list.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
