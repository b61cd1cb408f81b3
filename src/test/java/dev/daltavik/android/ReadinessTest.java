package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A profile's requirements judged against the probe's facts, the way the readiness screen does it. */
public class ReadinessTest {
    @Test
    public void requirementsAgainstFacts() {
        Readiness.minSdk = 33;
        Map<String, String> facts = Readiness.merge("gpu.name=Adreno 740\ngpu.api=1.3.250\n", 3.8, 34);
        List<Readiness.Check> checks = Readiness.evaluate(facts,
                Readiness.parseReqs("ram.gib>=6|Memory; ?gpu.api>=1.3; gpu.name~adreno; vk.ext~mesh"));
        assertEquals(4, checks.size());
        assertEquals(Readiness.Status.FAIL, checks.get(0).status);    // 3.8 GiB of 6
        assertEquals(Readiness.Status.PASS, checks.get(1).status);    // 1.3.250 counts as 1.3
        assertEquals(Readiness.Status.PASS, checks.get(2).status);    // contains, ignoring case
        assertEquals(Readiness.Status.INFO, checks.get(3).status);    // no such fact: not judged
        assertTrue(Readiness.any(checks, Readiness.Status.FAIL));
        assertTrue(checks.get(0).toString().startsWith("FAIL  Memory: "));

        // A miss of a "?" requirement only warns; Android below minSdk adds a failing row.
        List<Readiness.Check> old = Readiness.evaluate(Readiness.merge("gpu.api=1.1", 8, 31),
                Readiness.parseReqs("?gpu.api>=1.3"));
        assertEquals(Readiness.Status.WARNING, old.get(0).status);
        assertEquals(1, Readiness.of(old, Readiness.Status.FAIL).size());
        assertFalse(Readiness.any(Readiness.evaluate(facts, Readiness.parseReqs("")), Readiness.Status.FAIL));
    }
}
