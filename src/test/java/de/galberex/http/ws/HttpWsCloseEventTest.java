/*
 * Checks that a close event stored with string-form options restores to an equal event with the
 * same hash code and text. It also checks that a store lacking a status code, or holding the code
 * 4000, is refused with a restoration exception.
 */
package de.galberex.http.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.galberex.pb.PbRestorationException;
import de.galberex.pb.PbRestoreOptions;
import de.galberex.pb.PbStore;
import de.galberex.pb.PbStoreAddress;
import de.galberex.pb.PbStoreOptions;

import org.junit.jupiter.api.Test;

/**
 * Storing and restoring the close event.
 */
class HttpWsCloseEventTest {
	
	@Test
	void restoresWhatItStores() throws Exception {
		HttpWsCloseEvent event = HttpWsCloseEvent.newInstance(HttpWsStatusCode.GOING_AWAY, "bye");
		HttpWsCloseEvent restored = HttpWsCloseEvent.restore(event.store(PbStoreOptions.TO_STRING_INSTANCE),
				PbRestoreOptions.DEFAULT_INSTANCE);
		assertEquals(event, restored);
		assertEquals(event.hashCode(), restored.hashCode());
		// The text form shows the status code as its number, 1001 for GOING_AWAY, next to the
		// reason.
		assertEquals("{statusCode=1001, reason=bye}", event.toString());
	}
	
	@Test
	void refusesAMissingOrUnknownStatusCode() {
		PbStore.Builder noCode = PbStore.Builder.newInstance();
		noCode.setValue(PbStoreAddress.newInstance("reason"), "bye");
		PbStore.Builder unknownCode = PbStore.Builder.newInstance();
		unknownCode.setValueInt(PbStoreAddress.newInstance("statusCode"), 4000);
		unknownCode.setValue(PbStoreAddress.newInstance("reason"), "bye");
		// Both stores hold a reason, so each refusal rests on the status code alone.
		for (PbStore.Builder store : new PbStore.Builder[] {noCode, unknownCode}) {
			assertThrows(PbRestorationException.class,
					() -> HttpWsCloseEvent.restore(store.build(), PbRestoreOptions.DEFAULT_INSTANCE));
		}
	}
}
