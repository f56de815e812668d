// Stand-in for Minecraft's ConfigurationTask: one step of the configuration phase, named by its type.
package net.minecraft.server.network;

public interface ConfigurationTask {
    Type type();

    record Type(String id) {
    }
}
