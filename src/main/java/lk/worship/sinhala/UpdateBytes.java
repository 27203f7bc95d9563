/*
 * Copies a stream to a target while counting bytes and computing SHA-256, reporting whole-percent
 * progress, and throws unless the stream is exactly the expected length with a matching hash.
 * Bytes reach the target before the hash is checked, so the caller must discard the target when
 * this throws.
 */
package lk.worship.sinhala;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class UpdateBytes {
    interface Progress {
        void report(int percent) throws IOException;
    }

    static void copy(
            InputStream source,
            OutputStream target,
            int expectedLength,
            String expectedSha256,
            Progress progress
    ) throws Exception {
        // Accepts lengths of 1 to 64,000,000 bytes and only lowercase 64-digit hex hashes.
        if (
                expectedLength <= 0
                        || expectedLength > 64 * 1000 * 1000
                        || !expectedSha256.matches("[0-9a-f]{64}")
        ) throw new SecurityException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        int total = 0;
        int previous = -1;
        int read;
        while ((read = source.read(buffer)) != -1) {
            total += read;
            if (total > expectedLength) throw new SecurityException();
            digest.update(buffer, 0, read);
            target.write(buffer, 0, read);
            // The long cast keeps total * 100 from overflowing int; e.g. 16384 of 32768 bytes
            // gives 50, reported once per change.
            int percent = (int) ((long) total * 100 / expectedLength);
            if (previous != percent) {
                progress.report(percent);
                previous = percent;
            }
        }
        if (total != expectedLength) throw new EOFException();
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest())
            actual.append(Integer.toHexString((value & 0xff) + 0x100).substring(1));
        if (!expectedSha256.contentEquals(actual)) throw new SecurityException();
    }
}
