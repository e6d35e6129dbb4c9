// Stand-in for the uni-app runtime's file helper.
package io.dcloud.common.adapter.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DHFile {
    public static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
