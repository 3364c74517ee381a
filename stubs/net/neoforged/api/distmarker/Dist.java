// Stand-in for NeoForge's Dist (host stand-in, not NeoForge's code).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
