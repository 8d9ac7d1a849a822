/*
 * Runs shell commands through su and reads integer secure settings with them. run() drains stdout
 * on a helper thread and waits up to 15 seconds. It returns the trimmed lines only on exit code 0,
 * or null on timeout, failure or any throwable. The process is destroyed in every case.
 * readSecure() batches all keys into one such call.
 */
package io.github.zenleza;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class Root {
    private Root() {
    }

    static List<String> run(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Reading on a separate thread keeps waitFor from blocking on a full output pipe; the
            // join makes every collected line visible here.
            Thread drain = new Thread(() -> {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) lines.add(line.trim());
                } catch (Exception ignored) {
                }
            });
            drain.start();
            if (!process.waitFor(15, TimeUnit.SECONDS)) return null;
            drain.join();
            return process.exitValue() == 0 ? lines : null;
        } catch (Throwable exception) {
            return null;
        } finally {
            if (process != null) process.destroy();
        }
    }

    static int[] readSecure(String[] keys) {
        StringBuilder command = new StringBuilder();
        for (String key : keys) {
            command.append("settings get secure ").append(key).append(';');
        }
        List<String> lines = run(command.toString());
        if (lines == null || lines.size() < keys.length) return null;
        int[] values = new int[keys.length];
        for (int index = 0; index < keys.length; index++) {
            try {
                values[index] = Integer.parseInt(lines.get(index));
            } catch (NumberFormatException exception) {
                values[index] = Feature.defaultFor(keys[index]);
            }
        }
        return values;
    }
}
