package lev.playerbucket;

import static lev.playerbucket.StandInServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerBucketForgeTest {
    private static final String FORGE = "forge";
    /**
     * Prefix of the chat line that carries the problem; the text after it is what PROBLEMS is
     * matched against.
     */
    private static final String PROBLEM = "[B] Solve to escape: ";
    /** The four kinds of problem, each with the numbers its answer is worked out from. */
    private static final List<Pattern> PROBLEMS = List.of(
            Pattern.compile("\\((-?\\d+) x (-?\\d+)\\) - (-?\\d+) \\+ (-?\\d+)"),
            Pattern.compile("\\((-?\\d+) - (-?\\d+)\\) / (-?\\d+)"),
            Pattern.compile("(-?\\d+)x \\+ (-?\\d+) = (-?\\d+)"),
            Pattern.compile("\\(sqrt\\((\\d+)\\) \\+ (-?\\d+)\\) x (-?\\d+)"));

    @Test
    void catchFillsTheBucketAndShowsAProblem() throws Exception {
        // Operators can be caught unless the server config says otherwise.
        List<String> printed = run(FORGE, "join A", "join B", "op B", "give A bucket", "use A B", "list");
        assertEquals(List.of(
                "sound minecraft:item.bucket.fill",
                "[A] You caught B in a bucket!",
                "[B] You were caught by A! You are now seeing their POV."
        ), printed.subList(0, 3));
        // The problem is random, so only its prefix is checked here.
        assertTrue(printed.get(3).startsWith(PROBLEM), printed::toString);
        assertEquals(List.of(
                "[B] Type only the full-number answer in chat. Do not use /.",
                "A survival 0.5 64.0 0.5 camera=A hand=B Bucket x1",
                "B spectator 0.5 64.0 0.5 camera=A hand=air x0"
        ), printed.subList(4, 7));
    }

    @Test
    void refusedCatchesChangeNothing() throws Exception {
        try (StandInServer server = new StandInServer(FORGE)) {
            List<String> before = server.type("join A", "join B", "join C", "join D",
                    "give A bucket 2", "give C bucket", "give D bucket", "use A B", "hit C D", "list");
            // C hit D just before, so D may not catch C for the default 10 seconds.
            assertEquals(List.of(
                    "[C] B is already in a bucket!",
                    "[A] You already have a player in your bucket!",
                    "[D] You cannot catch the player who just hit you. Wait 10 second(s)."
            ), server.type("use C B", "use A C", "use D C"));
            // The last four lines of the earlier list are the four players, and the refused
            // catches must leave them exactly as they were.
            assertEquals(before.subList(before.size() - 4, before.size()), server.type("list"));
        }
    }

    @Test
    void releaseWaitsForTheCooldownThenFindsASafeSpot() throws Exception {
        try (StandInServer server = new StandInServer(FORGE)) {
            server.type("join A", "join B", "mode B creative", "give A bucket", "block 0 63 0 magma_block", "use A B");
            // Using the bucket straight after the catch prints nothing while the release cooldown
            // runs. After "wait 500" it works.
            assertEquals(List.of(), server.type("useitem A"));
            assertEquals(List.of(
                    "[A] You released B from the bucket!",
                    "sound minecraft:item.bucket.empty",
                    "[B] You were released from the bucket!",
                    "A survival 0.5 64.0 0.5 camera=A hand=bucket x1",
                    "B creative -0.5 64.0 -0.5 camera=B hand=air x0"
            ), server.type("wait 500", "useblock A 0 63 0 up", "list"));
            // Nothing within reach is safe in mid-air, so B lands on top of the column.
            assertTrue(server.type("use A B", "wait 500", "tp A 0.5 100 0.5", "useitem A", "list")
                    .contains("B creative 0.5 64.0 0.5 camera=B hand=air x0"));
        }
    }

    @Test
    void theAnswerToEachKindOfProblemFreesWhereCaught() throws Exception {
        try (StandInServer server = new StandInServer(FORGE)) {
            server.type("join A", "join B", "join C", "give A bucket");
            // B's wrong answer is not passed on to A as chat, while C's ordinary chat is.
            List<String> printed = server.type("use A B", "chat B x", "chat C hi");
            assertTrue(printed.contains("[B] Wrong answer! Try again."), printed::toString);
            assertFalse(printed.contains("[A] <B> x"), printed::toString);
            assertTrue(printed.contains("[A] <C> hi"), printed::toString);

            Set<Integer> kinds = new HashSet<>();
            // Problems come at random, so B is caught again up to 200 times until all four kinds
            // have been seen. The assertion after the loop fails if some kind never came up.
            for (int round = 0; round < 200 && kinds.size() < PROBLEMS.size(); round++) {
                // Takes the problem from the latest catch's output; orElseThrow fails the test if
                // none was shown.
                String problem = printed.stream().filter(line -> line.startsWith(PROBLEM)).findFirst().orElseThrow().substring(PROBLEM.length());
                int kind = 0;
                Matcher numbers = PROBLEMS.get(kind).matcher(problem);
                // Tries the kinds in PROBLEMS order until one pattern matches the whole problem,
                // and keeps that kind's Matcher for answer().
                while (!numbers.matches()) {
                    numbers = PROBLEMS.get(++kind).matcher(problem);
                }
                kinds.add(kind);
                // B is teleported first, so the freed line at 0.5 64 0.5 shows the escape puts B
                // where it was caught, not where B stands.
                List<String> escaped = server.type("tp B 7 64 7", "chat B " + answer(kind, numbers), "list");
                assertTrue(escaped.containsAll(List.of(
                        "[B] You escaped from the bucket!",
                        "[A] B escaped from your bucket!",
                        "B survival 0.5 64.0 0.5 camera=B hand=air x0"
                )), problem + " " + escaped);
                // The next catch's output becomes the source of the next problem.
                printed = server.type("use A B");
            }
            assertEquals(PROBLEMS.size(), kinds.size());
        }
    }

    /**
     * Parses every group as an int and applies the kind's formula. For "(3 x 4) - 5 + 6", kind 0
     * gives 12 - 5 + 6 = 13, and for "2x + 3 = 11", kind 2 gives (11 - 3) / 2 = 4. Division
     * truncates, and kind 3 keeps the whole part of the root, so "(sqrt(10) + 1) x 2" gives (3 +
     * 1) * 2 = 8.
     */
    private static int answer(int kind, Matcher numbers) {
        int[] n = new int[numbers.groupCount()];
        for (int group = 0; group < n.length; group++) {
            n[group] = Integer.parseInt(numbers.group(group + 1));
        }
        return switch (kind) {
            case 0 -> n[0] * n[1] - n[2] + n[3];
            case 1 -> (n[0] - n[1]) / n[2];
            case 2 -> (n[2] - n[1]) / n[0];
            default -> ((int) Math.sqrt(n[0]) + n[1]) * n[2];
        };
    }

    @Test
    void escapeCommandPointsToTheAnswer() throws Exception {
        // Indexes 7 and 8 follow the seven lines of the catch and list. On Forge, escape only
        // repeats the hint to type the answer.
        assertEquals(List.of(
                "[B] Type only the full-number answer in chat. Do not use /.",
                "[A] You are not caught in a bucket!"
        ), run(FORGE, "join A", "join B", "give A bucket", "use A B", "list", "cmd B escape", "cmd A escape")
                .subList(7, 9));
    }

    @Test
    void everyTickKeepsTheCaughtPlayerSpectating() throws Exception {
        PlayerBucketFabricTest.assertEveryTickKeepsTheCaughtPlayerSpectating(FORGE);
    }

    @Test
    void aTossedBucketPickedUpByAnotherPlayerIsTheirsToRelease() throws Exception {
        try (StandInServer server = new StandInServer(FORGE)) {
            server.type("join A", "join B", "join C", "give A bucket", "use A B", "toss A", "wait 2000", "pickup C");
            // Straight after the pickup, C's use prints nothing. After a further 500 ms C can
            // release, and B lands at the centre of C's block.
            assertEquals(List.of(), server.type("useitem C"));
            List<String> printed = server.type("wait 500", "tp C 3 64 3", "useitem C", "list");
            assertTrue(printed.containsAll(List.of(
                    "[C] You released B from the bucket!",
                    "B survival 3.5 64.0 3.5 camera=B hand=air x0",
                    "C survival 3.0 64.0 3.0 camera=C hand=bucket x1"
            )), printed::toString);
        }
        // A catcher who holds someone else leaves the bucket lying, and still releases their own.
        List<String> printed = run(FORGE, "join A", "join B", "join C", "join D", "give A bucket", "give C bucket",
                "use A B", "use C D", "toss A", "wait 2000", "pickup C", "wait 500", "useitem C", "list");
        // B's bucket is still on the ground at A's spot, shown by its item line.
        assertTrue(printed.containsAll(List.of("[C] You released D from the bucket!", "item B Bucket x1 at 0.5 64.0 0.5")),
                printed::toString);
    }

    @Test
    void aDroppedBucketThatDespawnsFreesWhereItLay() throws Exception {
        List<String> printed = run(FORGE, "join A", "join B", "give A bucket 576", "use A B", "list",
                "tp A 9 64 9", "despawn", "list");
        // The dropped bucket first shows as an item where A stood. After A moves to 9 64 9 and the
        // item despawns, B is freed at the item's spot, not at A's.
        assertTrue(printed.contains("item B Bucket x1 at 0.5 64.0 0.5"), printed::toString);
        assertTrue(printed.containsAll(List.of(
                "[B] The bucket despawned - you were released!",
                "B survival 0.5 64.0 0.5 camera=B hand=air x0"
        )), printed::toString);
    }

    @Test
    void deathOrLogoutOfEitherPlayerFreesTheCaughtPlayer() throws Exception {
        PlayerBucketFabricTest.assertDeathOrLeavingOfEitherPlayerFreesTheCaughtPlayer(FORGE);
    }

    @Test
    void theServerConfigSetsCooldownOpsAndRevenge(@TempDir Path world) throws Exception {
        // The file goes under the world folder passed as the server's second argument.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/playerbucket-server.toml"), String.join("\n",
                "[player_bucket]",
                "release_input_cooldown_millis = 0",
                "allow_catching_ops = false",
                "revenge_catch_block_seconds = 3"));
        try (StandInServer server = new StandInServer(FORGE, world.toString())) {
            // With the cooldown at 0, "useitem A" releases D at once. Op B is immune, and C
            // hitting A blocks A from catching C for the configured 3 seconds.
            List<String> printed = server.type("join A", "join B", "join C", "join D", "give A bucket",
                    "op B", "use A B", "hit C A", "use A C", "use A D", "useitem A");
            assertTrue(printed.containsAll(List.of(
                    "[A] B is immune to being caught!",
                    "[A] You cannot catch the player who just hit you. Wait 3 second(s).",
                    "[A] You caught D in a bucket!",
                    "[A] You released D from the bucket!"
            )), printed::toString);
        }
    }
}
