/*
 * Tests four rules: a retained user stays usable until its last reference is cleaned up, alerts
 * count only turns to set, a signal fires once and reaches late signalables at once, and IRI
 * conversion encodes only non-ASCII characters.
 */
package de.galberex.pb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.galberex.pb.rc.PbRcReferences;
import de.galberex.usr.UsrUser;
import de.galberex.xzwo.iri.Iri;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The rules of reference counting, alerts and signals, and the IRI conversion.
 */
class PbRulesTest {
	
	@Test
	void releasesOnTheLastReferenceOnly() {
		UsrUser user = UsrUser.newInstance("user");
		// The retain adds a second reference, which expected holds, so the first cleanup leaves
		// the user usable.
		PbExpected<UsrUser> expected = PbExpected.of(PbRcReferences.retain(user));
		PbRcReferences.cleanup(user);
		assertEquals("user", user.getName());
		PbRcReferences.cleanup(expected);
		assertThrows(IllegalStateException.class, user::getName);
		assertThrows(IllegalStateException.class, () -> PbRcReferences.retain(user));
	}
	
	@Test
	void alertsOnEachTurnToSetOnce() {
		PbAlert alert = PbAlert.newInstance();
		AtomicInteger alerts = new AtomicInteger();
		PbAlertable alertable = alerts::incrementAndGet;
		alert.addAlertable(alertable);
		// The same alertable is registered twice, yet the count is 2 for two turns to set, so it
		// is called once per turn.
		alert.addAlertable(alertable);
		alert.set();
		alert.set();
		alert.unset();
		alert.set();
		assertEquals(2, alerts.get());
	}
	
	@Test
	void signalsOnceAndLateSignalablesAtOnce() {
		PbSignal signal = PbSignal.newInstance();
		AtomicInteger signals = new AtomicInteger();
		signal.addSignalable(signals::incrementAndGet);
		signal.setAsserted();
		signal.setAsserted();
		// This late signalable is called at once because the signal is already asserted, giving
		// one call from each signalable.
		signal.addSignalable(signals::incrementAndGet);
		assertEquals(2, signals.get());
	}
	
	@Test
	void percentEncodesNonAsciiOnly() {
		// The ä becomes two UTF-8 bytes and the surrogate pair four, while the space, "?" and "="
		// stay as they are.
		assertEquals("wss://h/%C3%A4 %F0%9F%98%80?a=b", Iri.newInstance("wss://h/ä \uD83D\uDE00?a=b").convertToUri());
	}
}
