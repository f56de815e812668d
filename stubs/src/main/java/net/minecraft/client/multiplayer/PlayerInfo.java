// Stand-in for Minecraft's PlayerInfo: one row of the client's player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
    private static final PlayerSkin DEFAULT_SKIN =
            new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    /** No scoreboard teams are kept here. */
    public PlayerTeam getTeam() {
        return null;
    }

    /** Skins from profile textures are not downloaded here: every player has the default one. */
    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }
}
