// Stand-in for ModLauncher's ITransformationService (not served by any registry here): the
// members a service implements. Services are found with ServiceLoader and called in this order:
// initialize, onLoad, transformers.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment environment, Set<String> otherServices);

    List<? extends ITransformer<?>> transformers();
}
