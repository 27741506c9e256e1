/*
 * Unit tests of StatusEngineImpl: collecting appender data per interval, deciding when the early
 * daily status is due, and refusing a register request that has no client session.
 */
package de.pridanex.core.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServletParameter;
import de.lanvotix.generic.GenericException;

import java.time.LocalDate;
import java.time.LocalTime;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StatusEngineImplTest {

    /**
     * Test appender returning one object per interval; giving null for both makes pullStatus
     * throw, which plays a broken appender.
     */
    private static StatusAppender appender(String name, JSONObject continuous, JSONObject earlyDaily) {
        return new StatusAppender() {
            public String getName() { return name; }
            public JSONObject pullStatus(Interval interval) {
                if (continuous == null && earlyDaily == null) throw new IllegalStateException("kaputt");
                return interval == Interval.Continuous ? continuous : earlyDaily;
            }
        };
    }

    @Test
    void pullStatusCollectsAppendersWithDataAndSkipsFailingOnes() {
        StatusEngineImpl engine = new StatusEngineImpl(null);
        engine.addStatusAppender(appender("a", new JSONObject().put("x", 1), null));
        engine.addStatusAppender(appender("b", null, new JSONObject().put("y", 2)));
        engine.addStatusAppender(appender("defekt", null, null));

        // Results are keyed by appender name; "b" is absent because it returns null for
        // Continuous, and the throwing "defekt" does not stop the others.
        JSONObject continuous = engine.pullStatus(StatusAppender.Interval.Continuous);
        assertEquals(1, continuous.getJSONObject("a").getInt("x"));
        assertFalse(continuous.has("b"));
        assertEquals(2, engine.pullStatus(StatusAppender.Interval.EarlyDaily).getJSONObject("b").getInt("y"));
    }

    @Test
    void earlyDailyIsDueOncePerDayFromTheMorningOn() {
        StatusEngineImpl engine = new StatusEngineImpl(null);
        LocalDate today = LocalDate.of(2026, 3, 2);
        // 04:59 is not yet due and 05:00 is; the 14:00 check follows that due check on the same
        // day and is not due, while the next day is due again at 09:30.
        assertFalse(engine.isEarlyDailyDue(today, LocalTime.of(4, 59)));
        assertTrue(engine.isEarlyDailyDue(today, LocalTime.of(5, 0)));
        assertFalse(engine.isEarlyDailyDue(today, LocalTime.of(14, 0)));
        assertTrue(engine.isEarlyDailyDue(today.plusDays(1), LocalTime.of(9, 30)));
    }

    @Test
    void registerWithoutClientSessionIsRefused() {
        // Uses the process-wide context; the parameter is built with two nulls and an empty JSON
        // object, and register must fail with GenericException.
        StatusEngineImpl engine = new StatusEngineImpl(ServerContext.getSingleInstance());
        assertThrows(GenericException.class, () -> engine.genericServletRequest("register", new GenericServletParameter(null, null, new JSONObject())));
    }
}
