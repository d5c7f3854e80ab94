package lev.playerbucket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server in a JVM of its own, as the README's start command does, and types
 * lines into it. After the lines it types an unknown action and reads up to its error line, so
 * that each call returns just what those lines printed.
 */
final class StandInServer implements AutoCloseable {
    private static final String END = "error: unknown action end";

    private final Process process;
    private final Writer input;
    private final BufferedReader output;

    StandInServer(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    static List<String> run(String loader, String... lines) throws IOException {
        try (StandInServer server = new StandInServer(loader)) {
            return server.type(lines);
        }
    }

    List<String> type(String... lines) throws IOException {
        input.write(String.join("\n", lines) + "\nend\n");
        input.flush();
        List<String> printed = new ArrayList<>();
        for (String line = output.readLine(); !END.equals(line); line = output.readLine()) {
            if (line == null) {
                throw new IOException("the server stopped after " + printed);
            }
            printed.add(line);
        }
        return printed;
    }

    @Override
    public void close() throws IOException {
        input.close();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        process.destroy();
    }
}
