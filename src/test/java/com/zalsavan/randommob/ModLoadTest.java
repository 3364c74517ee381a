package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModLoadTest extends ModTestSupport {
    /** Job 1: the mod loaded as FML would: config read, commands and game handlers registered. */
    @Test
    void modLoadsAndRegistersItsParts() {
        assertTrue(Config.SPEC.isLoaded());
        assertTrue(screen().contains("[chat] Welcome!"), screen());
        assertEquals(1, run("/modhelp"));
    }
}
