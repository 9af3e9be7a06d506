package hal8999.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.io.TempDir;

/** For tests: files written to a fresh folder, and a look at a private field. */
public abstract class TempFiles {
    @TempDir
    protected File dir;

    protected File write(String name, int... bytes) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int b : bytes) {
                out.write(b);
            }
        }
        return f;
    }

    protected File text(String name, String s) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /** The field of that name in the object's class or the nearest superclass that has one. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
