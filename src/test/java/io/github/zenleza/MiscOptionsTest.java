package io.github.zenleza;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class MiscOptionsTest {
    @Test
    public void parseKeepsPackageNamesAndJoinWritesThemBack() {
        Set<String> stored = MiscOptions.parse(" b.app ,a.app,,null,x';reboot;',a.app");
        assertEquals(new TreeSet<>(Arrays.asList("a.app", "b.app")), stored);
        assertEquals("a.app,b.app", MiscOptions.join(stored));
        assertEquals(stored, MiscOptions.parse(MiscOptions.join(stored)));
        assertEquals("", MiscOptions.join(MiscOptions.parse(null)));
    }
}
