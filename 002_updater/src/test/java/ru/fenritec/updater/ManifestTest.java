package ru.fenritec.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Правила, на которых стоят манифест и JSON. */
class ManifestTest {
    private static final URI AT = URI.create("http://127.0.0.1/pack/manifest.txt");

    @Test
    void readsHeaderEntriesAndClientIds() throws IOException {
        Manifest m = Manifest.parse("""
                # comment

                version= 5.1
                sync=mods/
                sync=shaderpacks
                ABC\t10\tsync\tmods/a.jar
                def\t3\tclient\tmods/c.jar\tminimap
                """, AT);
        assertEquals("5.1", m.version);
        assertEquals(List.of("mods", "shaderpacks"), m.syncDirs);
        assertEquals(new Manifest.Entry("abc", 10, "sync", "mods/a.jar"), m.entries.get(0));
        assertEquals(Map.of("mods/c.jar", "minimap"), m.clientIds);
        assertEquals(URI.create("http://127.0.0.1/pack/files/abc"), m.filesBase.resolve("abc"));
        assertEquals(URI.create("http://127.0.0.1/blobs/abc"),
                Manifest.parse("version=1\nfiles=../blobs", AT).filesBase.resolve("abc"));
    }

    @Test
    void refusesBrokenManifest() {
        assertThrows(IOException.class, () -> Manifest.parse("version=1\nabc\tten\tsync\tmods/a.jar", AT));
        assertThrows(IOException.class, () -> Manifest.parse("version=1\nabc 10 sync mods/a.jar", AT));
        assertThrows(IOException.class, () -> Manifest.parse("abc\t1\tsync\tmods/a.jar", AT));
    }

    @Test
    void jsonKeepsOrderNumbersAndEscapes() throws IOException {
        String text = "{\"b\":1.50,\"a\":[true,null,\"q\\\"\\n\\u00e9\"],\"c\":{}}";
        Object parsed = Json.parse(" " + text + "\n");
        assertEquals(List.of("b", "a", "c"), List.copyOf(((Map<?, ?>) parsed).keySet()));
        assertEquals(new Json.Num("1.50"), ((Map<?, ?>) parsed).get("b"));
        assertEquals("q\"\né", ((List<?>) ((Map<?, ?>) parsed).get("a")).get(2));
        assertEquals(text.replace("\\u00e9", "é"), Json.write(parsed));
        Map<String, Object> built = new LinkedHashMap<>();
        built.put("n", new Json.Num("1"));
        assertEquals("{\"n\":1}", Json.write(built));
        for (String broken : new String[] {"{\"a\":1", "[1,]", "{a:1}", "\"open", "01", "[1] x"}) {
            assertThrows(IOException.class, () -> Json.parse(broken), broken);
        }
    }
}
