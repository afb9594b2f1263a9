/*
 * Stores errors and warnings directly into StatusClass and reads them back through its query
 * functions with the shared CONTEXT. Before each test, start loads an empty configuration and
 * creates the function classes again, so the static message store begins as their constructors set
 * it up.
 */
package elnerix.tresos.flexray;

import static elnerix.tresos.flexray.HostJoin.CONTEXT;
import static org.junit.Assert.assertEquals;

import elnerix.tresos.flexray.StatusClass.ErrorType;
import elnerix.tresos.flexray.StatusClass.WarningType;

import org.junit.Before;
import org.junit.Test;

public class StatusClassTest {

	@Before
	public void start() throws Exception {
		HostJoin.start("<r/>");
	}

	@Test
	public void messagesAreStoredOnceCountedAndRead() throws Exception {
		// Errors 1 and 501 are the numbers of eCCWrongChannel and eBadParameter. A repeat of the
		// same type and text is stored once, while the same text under another type, or another
		// text under the same type, is kept in storing order; warnings follow the same rule.
		StatusClass.StoreError(ErrorType.eCCWrongChannel, "same text");
		StatusClass.StoreError(ErrorType.eCCWrongChannel, "same text");
		StatusClass.StoreError(ErrorType.eBadParameter, "same text");
		StatusClass.StoreError(ErrorType.eCCWrongChannel, "same");
		StatusClass.StoreWarning(WarningType.eFrIfWrongChannel, "warned");
		StatusClass.StoreWarning(WarningType.eFrIfWrongChannel, "warned");

		assertEquals(true, StatusClass.HasErrors(CONTEXT));
		assertEquals(3, StatusClass.GetErrorsCount(CONTEXT));
		assertEquals("\n\nError 1: same text\n\nError 501: same text\n\nError 1: same", StatusClass.GetErrors(CONTEXT));
		assertEquals(true, StatusClass.HasWarnings(CONTEXT));
		assertEquals(1, StatusClass.GetWarningsCount(CONTEXT));
		assertEquals("\n\nWarning 108: warned", StatusClass.GetWarnings(CONTEXT));
	}

	@Test
	public void clearsTakeOnlyTheirOwnMessages() throws Exception {
		StatusClass.StoreError(ErrorType.eBadParameter, "error");
		StatusClass.StoreWarning(WarningType.eFrIfWrongChannel, "warning");

		// Each clear empties only its own list: ClearErrors leaves the warning, ClearWarnings
		// leaves the error, and ClearAllMessages empties both.
		StatusClass.ClearErrors(CONTEXT);
		assertEquals(false, StatusClass.HasErrors(CONTEXT));
		assertEquals(0, StatusClass.GetErrorsCount(CONTEXT));
		assertEquals("", StatusClass.GetErrors(CONTEXT));
		assertEquals(1, StatusClass.GetWarningsCount(CONTEXT));

		StatusClass.StoreError(ErrorType.eBadParameter, "error");
		StatusClass.ClearWarnings(CONTEXT);
		assertEquals(false, StatusClass.HasWarnings(CONTEXT));
		assertEquals("", StatusClass.GetWarnings(CONTEXT));
		assertEquals(1, StatusClass.GetErrorsCount(CONTEXT));

		StatusClass.StoreWarning(WarningType.eFrIfWrongChannel, "warning");
		StatusClass.ClearAllMessages(CONTEXT);
		assertEquals(0, StatusClass.GetErrorsCount(CONTEXT));
		assertEquals(0, StatusClass.GetWarningsCount(CONTEXT));
	}
}
