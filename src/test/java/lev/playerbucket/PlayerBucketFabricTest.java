package lev.playerbucket;

import static lev.playerbucket.StandInServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class PlayerBucketFabricTest {
    /**
     * Loader name passed to StandInServer as the server's first argument.
     */
    private static final String FABRIC = "fabric";

    @Test
    void catchPutsThePlayerIntoTheCatchersBucket() throws Exception {
        // The whole output is compared, so join, give and use must print nothing beyond these two
        // messages. The catch renames the single bucket to "B Bucket" and points B's camera at A.
        assertEquals(List.of(
                "[A] You caught B in a bucket!",
                "[B] You were caught by A! Use /escape to get out.",
                "A survival 0.5 64.0 0.5 camera=A hand=B Bucket x1",
                "B spectator 0.5 64.0 0.5 camera=A hand=air x0"
        ), run(FABRIC, "join A", "join B", "give A bucket", "use A B", "list"));
    }

    @Test
    void refusedCatchesChangeNothing() throws Exception {
        // A starts with two buckets, so after catching B one plain bucket is still in hand. "use D
        // E" prints nothing because D holds no bucket, and D is immune only because of "op D".
        List<String> printed = run(FABRIC, "join A", "join B", "join C", "join D", "join E",
                "give A bucket 2", "give C bucket", "give E bucket", "use A B", "op D",
                "use C B", "use A C", "use E D", "use D E", "list");
        assertEquals(List.of(
                "[A] You caught B in a bucket!",
                "[B] You were caught by A! Use /escape to get out.",
                "[C] B is already in a bucket!",
                "[A] You already have a player in your bucket!",
                "[E] D is immune to being caught!",
                "A survival 0.5 64.0 0.5 camera=A hand=bucket x1",
                "B spectator 0.5 64.0 0.5 camera=A hand=air x0",
                "C survival 0.5 64.0 0.5 camera=C hand=bucket x1",
                "D survival 0.5 64.0 0.5 camera=D hand=air x0",
                "E survival 0.5 64.0 0.5 camera=E hand=bucket x1"
        ), printed);
    }

    @Test
    void aFullInventoryDropsTheBucketForAnyoneToPickUpAtOnce() throws Exception {
        // 576 buckets fill every inventory slot at 16 a slot. The catch takes one from the held
        // stack, leaving x15, and the filled bucket has nowhere to go but the ground.
        List<String> printed = run(FABRIC, "join A", "join B", "join C", "give A bucket 576", "use A B", "list",
                "pickup C", "list", "cmd B escape", "list");
        // subList(2, 9) skips the two catch messages. The item line follows C in the first list,
        // and "pickup C" prints nothing before the second list.
        assertEquals(List.of(
                "A survival 0.5 64.0 0.5 camera=A hand=bucket x15",
                "B spectator 0.5 64.0 0.5 camera=A hand=air x0",
                "C survival 0.5 64.0 0.5 camera=C hand=air x0",
                "item B Bucket x1 at 0.5 64.0 0.5",
                "A survival 0.5 64.0 0.5 camera=A hand=bucket x15",
                "B spectator 0.5 64.0 0.5 camera=A hand=air x0",
                "C survival 0.5 64.0 0.5 camera=C hand=B Bucket x1"
        ), printed.subList(2, 9));
        // Releasing turns every copy of that bucket into a plain bucket.
        assertEquals("C survival 0.5 64.0 0.5 camera=C hand=bucket x1", printed.get(printed.size() - 1));
    }

    @Test
    void usingTheBucketReleasesAtTheCatcherWithTheEarlierGameMode() throws Exception {
        List<String> printed = run(FABRIC, "join A", "join B", "mode B creative", "give A bucket", "use A B",
                "tp A 3 64 3", "useitem A", "list");
        // A stands at 3.0 after the teleport, and B lands at 3.5, the centre of A's block, back in
        // creative as before the catch.
        assertEquals(List.of(
                "[A] You released B from the bucket!",
                "[B] You were released from the bucket!",
                "A survival 3.0 64.0 3.0 camera=A hand=bucket x1",
                "B creative 3.5 64.0 3.5 camera=B hand=air x0"
        ), printed.subList(2, 6));
        // A bucket left lying after its player escaped frees no one.
        printed = run(FABRIC, "join A", "join B", "join C", "give A bucket 576", "use A B", "cmd B escape",
                "mode B creative", "pickup C", "useitem C", "list");
        // B was in survival when caught, so a release would have set survival again. Still reading
        // creative shows the stale bucket changed nothing.
        assertTrue(printed.contains("B creative 0.5 64.0 0.5 camera=B hand=air x0"), printed::toString);
    }

    @Test
    void releasingOntoABlockMovesToTheNearestSafeSpot() throws Exception {
        List<String> printed = run(FABRIC, "join A", "join B", "give A bucket", "block 0 63 0 magma_block",
                "use A B", "useblock A 0 63 0 up", "list",
                // Nothing within reach is safe in mid-air, so the spot stays as it was.
                "use A B", "tp A 0.3 100 0.3", "useitem A", "list");
        // The block under the spawn is magma, so B ends one block away diagonally at -0.5. In
        // mid-air B keeps A's exact 0.3 rather than a block centre.
        assertTrue(printed.contains("B survival -0.5 64.0 -0.5 camera=B hand=air x0"), printed::toString);
        assertTrue(printed.contains("B survival 0.3 100.0 0.3 camera=B hand=air x0"), printed::toString);
    }

    @Test
    void escapeFreesWhereCaughtAndTellsTheCatcher() throws Exception {
        // B is moved to 5 64 5 while caught, yet escape puts B back at 0.5 64 0.5, where the catch
        // happened. A's own escape is refused.
        List<String> printed = run(FABRIC, "join A", "join B", "give A bucket", "use A B", "tp B 5 64 5",
                "cmd B escape", "cmd A escape", "list");
        assertEquals(List.of(
                "[B] You escaped from the bucket!",
                "[A] B escaped from your bucket!",
                "[A] You are not caught in a bucket!",
                "A survival 0.5 64.0 0.5 camera=A hand=bucket x1",
                "B survival 0.5 64.0 0.5 camera=B hand=air x0"
        ), printed.subList(2, 7));
    }

    @Test
    void everyTickKeepsTheCaughtPlayerSpectating() throws Exception {
        assertEveryTickKeepsTheCaughtPlayerSpectating(FABRIC);
    }

    @Test
    void deathOrDisconnectOfEitherPlayerFreesTheCaughtPlayer() throws Exception {
        assertDeathOrLeavingOfEitherPlayerFreesTheCaughtPlayer(FABRIC);
    }

    static void assertEveryTickKeepsTheCaughtPlayerSpectating(String loader) throws Exception {
        // B is switched to survival while caught, and the list that follows already shows
        // spectator again with the camera on A.
        List<String> printed = run(loader, "join A", "join B", "give A bucket", "use A B", "mode B survival", "list");
        assertTrue(printed.contains("B spectator 0.5 64.0 0.5 camera=A hand=air x0"), printed::toString);
    }

    static void assertDeathOrLeavingOfEitherPlayerFreesTheCaughtPlayer(String loader) throws Exception {
        // One server runs all four cases in turn, so each case must free B and leave A able to
        // catch again. After "quit A", A rejoins and gets a new bucket.
        try (StandInServer server = new StandInServer(loader)) {
            server.type("join A", "join B", "give A bucket");
            String freed = "B survival 0.5 64.0 0.5 camera=B hand=air x0";
            assertTrue(server.type("use A B", "die B", "list").contains(freed));
            assertTrue(server.type("use A B", "die A", "list").contains(freed));
            assertTrue(server.type("use A B", "quit A", "list").contains(freed));
            // When the caught player leaves, the catcher's filled bucket turns back into one plain
            // bucket.
            assertTrue(server.type("join A", "give A bucket", "use A B", "quit B", "list")
                    .contains("A survival 0.5 64.0 0.5 camera=A hand=bucket x1"));
        }
    }
}
