package elnerix.tresos.flexray;

import static elnerix.tresos.flexray.HostJoin.CONTEXT;
import static org.junit.Assert.assertEquals;

import dreisoft.tresos.datamodel2.api.model.DCtxt;

import org.junit.Test;

/**
 * The clusters here have static slots of 50 macroticks, cycles of 5000 and 60 static slots, so
 * the end of use of an LPdu in slot S of cycle C is at C*5000 + S*50, and an operation of a job
 * at cycle C and macrotick M with operation index I is at C*5000 + M + I.
 */
public class ReconfigurationClassTest {

	/**
	 * Used both inside the XML for the references and as the path of the LPdu container handed to
	 * Reconfig.
	 */
	private static final String LPDUS = "/K/FrIfController/CC/FrIfLPdu";

	/** An LPdu with index idx whose frame triggering, held inside it, sends in the slot from cycle 0 on. */
	private static String lpdu(int idx, int slot, int cycleRepetition) {
		// FrIfReconfigurable holds the only "false" in this text, which versionsNameTheirNodes
		// relies on when it replaces "false" with "true"; another "false" here would be flipped
		// too.
		return "<L" + idx + "><FrIfLPduIdx type='INTEGER' value='" + idx + "'/><FrIfReconfigurable type='BOOLEAN' value='false'/>" +
				"<FrIfVBTriggeringRef ref='" + LPDUS + "/L" + idx + "/T'/><T><FrIfBaseCycle type='INTEGER' value='0'/>" +
				"<FrIfCycleRepetition type='INTEGER' value='" + cycleRepetition + "'/><FrIfSlotId type='INTEGER' value='" +
				slot + "'/></T></L" + idx + ">";
	}

	/** A job; each action names its LPdu after a colon ("PREPARE_LPDU:0") and gets its place as the operation index. */
	private static String job(int cycle, int macrotick, String... actions) {
		// Shows up as JobName in the warnings.
		String name = "J" + cycle + "_" + macrotick;
		String operations = "";
		for (int i = 0; i < actions.length; i++) {
			// Every action needs a colon and an LPdu index; without one, action[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] action = actions[i].split(":");
			operations += "<O" + i + "><FrIfCommunicationAction value='" + action[0] + "'/><FrIfCommunicationOperationIdx type='INTEGER' value='" +
					i + "'/><FrIfLPduIdxRef ref='" + LPDUS + "/L" + action[1] + "'/></O" + i + ">";
		}
		return "<" + name + "><FrIfCycle type='INTEGER' value='" + cycle + "'/><FrIfMacrotick type='INTEGER' value='" + macrotick +
				"'/><FrIfCommunicationOperation>" + operations + "</FrIfCommunicationOperation></" + name + ">";
	}

	/** A cluster whose timing names carry the prefix ("FrIf" for AUTOSAR 4.0). */
	private static String cluster(String prefix, String jobs, String lpdus) {
		// The prefix changes only the three timing names; the job list and controller names stay
		// the same.
		return "<r><K><" + prefix + "GdStaticSlot type='INTEGER' value='50'/><" + prefix + "GMacroPerCycle type='INTEGER' value='5000'/><" +
				prefix + "GNumberOfStaticSlots type='INTEGER' value='60'/><FrIfJobList><FrIfJob>" + jobs +
				"</FrIfJob></FrIfJobList><FrIfController><CC><FrIfLPdu>" + lpdus + "</FrIfLPdu></CC></FrIfController></K></r>";
	}

	private static Object reconfig(String xml, int major, int minor) throws Exception {
		DCtxt root = HostJoin.start(xml);
		// "CC0" and "Cfg0" show up in the warning prefix as CC [CC0] and Configuration "Cfg0".
		return ReconfigurationClass.Reconfig(CONTEXT, root.find(LPDUS), String.valueOf(major), String.valueOf(minor), "CC0", "Cfg0");
	}

	private static void assertGroups(String groups, int count) throws Exception {
		// Each group starts with "#" and every index ends with a space; the count equals the
		// number of groups: "#0 #1 " gives 2, "#1 2 3 " gives 1.
		assertEquals(groups, ReconfigurationClass.GetReconfigString(CONTEXT));
		assertEquals(count, ReconfigurationClass.GetNumberOfReconfLPdu(CONTEXT));
	}

	@Test
	public void lpdusWhoseIntervalsNeverOverlapShareABuffer() throws Exception {
		// LPdu 0 is used in [100, 500], LPdu 1 in [1000, 2000], LPdu 2 in [400, 600]: the groups
		// {0, 1} and {1, 2} are found in that order, and the second shares LPdu 1 with the first.
		Object result = reconfig(cluster("", job(0, 100, "PREPARE_LPDU:0") + job(0, 1000, "PREPARE_LPDU:1") + job(0, 400, "PREPARE_LPDU:2"),
				lpdu(0, 10, 64) + lpdu(1, 40, 64) + lpdu(2, 12, 64)), 3, 0);

		assertEquals(true, result);
		// LPdu 2 ends up in no group: {1, 2} is left out for sharing LPdu 1, and 2 gets no group
		// of its own.
		assertGroups("#0 1 ", 1);
		assertEquals(0, StatusClass.GetErrorsCount(CONTEXT));
		assertEquals(0, StatusClass.GetWarningsCount(CONTEXT));
	}

	@Test
	public void groupRules() throws Exception {
		// Touching at 500 counts as overlapping: LPdu 0 in [100, 500], LPdu 1 in [500, 2000].
		// LPdu 2 sends in slot 61, beyond the 60 static slots, so it takes no part.
		reconfig(cluster("", job(0, 100, "PREPARE_LPDU:0") + job(0, 500, "PREPARE_LPDU:1") + job(0, 2500, "PREPARE_LPDU:2"),
				lpdu(0, 10, 64) + lpdu(1, 40, 64) + lpdu(2, 61, 64)), 3, 0);
		// The overlapping LPdus 0 and 1 each form a group of one; LPdu 2 is in none.
		assertGroups("#0 #1 ", 2);

		// LPdu 0 in [400, 1500] overlaps LPdu 1 in [100, 500] and LPdu 2 in [1000, 2000]; LPdu 3 in
		// [2500, 3000] overlaps none. {0, 3} is found before {1, 2, 3}, but the largest is kept.
		reconfig(cluster("", job(0, 400, "PREPARE_LPDU:0") + job(0, 100, "PREPARE_LPDU:1") + job(0, 1000, "PREPARE_LPDU:2") +
				job(0, 2500, "PREPARE_LPDU:3"), lpdu(0, 30, 64) + lpdu(1, 10, 64) + lpdu(2, 40, 64) + lpdu(3, 60, 64)), 3, 0);
		// LPdu 0 is in no group once {0, 3} is left out for sharing LPdu 3.
		assertGroups("#1 2 3 ", 1);
	}

	@Test
	public void useThatGoesOverTheEndOfTheCyclesOverlaps() throws Exception {
		// Prepared in cycle 63 and sent in cycle 0 of the next round: LPdu 0 from 319000 to 500,
		// LPdu 1 from 319500 to 1000, so both are in use from 319500 to 320500. LPdu 2, in use
		// from 100 to 400 only, overlaps both in cycle 0.
		reconfig(cluster("", job(63, 4000, "PREPARE_LPDU:0") + job(63, 4500, "PREPARE_LPDU:1") + job(0, 100, "PREPARE_LPDU:2"),
				lpdu(0, 10, 64) + lpdu(1, 20, 64) + lpdu(2, 8, 64)), 3, 0);

		// One round is 64 cycles of 5000, 320000 macroticks, so macrotick 500 of cycle 0 in the
		// next round lies at 320500.
		assertGroups("#0 #1 #2 ", 3);
	}

	@Test
	public void misplacedOperationsAreWarnedWithTheirDetails() throws Exception {
		// Sent at 500 and 160500. Prepared at 100, received at 101 and confirmed at 102 before the
		// first send; decoupled at 600 after it; sent again without a prepare; prepared at 165100
		// and again at 165101.
		reconfig(cluster("", job(0, 100, "PREPARE_LPDU:0", "RECEIVE_AND_STORE:0", "TX_CONFIRMATION:0") +
				job(0, 600, "DECOUPLED_TRANSMISSION:0") + job(33, 100, "PREPARE_LPDU:0", "PREPARE_LPDU:0"), lpdu(0, 10, 32)), 3, 0);

		String prefix = "\n\nWarning %d: CC [CC0] Configuration \"Cfg0\" - ";
		// Cycle repetition 32 sends slot 10 at 500 and at 32*5000 + 500 = 160500; the job in cycle
		// 33 lies at 165100 with operation indexes 0 and 1. The texts are compared character for
		// character, spaces included.
		assertEquals(String.format(prefix, 113) + "Some receive operation found before physical use of LPdu " +
				"(FrIfLPduIdx = 0, FrIfCycle = 0, FrIfMacrotick = 100, FrIfCommunicationOperationIdx = 1, JobName = J0_100)." +
				String.format(prefix, 112) + "TX_CONFIRMATION operation found before physical use of LPdu  " +
				"(FrIfLPduIdx = 0, FrIfCycle = 0, FrIfMacrotick = 100, FrIfCommunicationOperationIdx = 2, JobName = J0_100)." +
				String.format(prefix, 111) + "DECOUPLED_TRANSMISION operation found after physical use of LPdu " +
				"(FrIfLPduIdx = 0, FrIfCycle = 0, FrIfMacrotick = 600, FrIfCommunicationOperationIdx = 0, JobName = J0_600)." +
				String.format(prefix, 110) + "Physical use of LPdu occurs 2 times without PREPARE_LPDU operation " +
				"(FrIfLPduIdx = 0, FrIfCycle = 32, Slot = 10)." +
				String.format(prefix, 109) + "PREPARE_LPDU operation occurs 2 times without physical use of LPdu " +
				"(FrIfLPduIdx = 0, FrIfCycle = 33, FrIfMacrotick = 100, FrIfCommunicationOperationIdx = 1, JobName = J33_100).",
				StatusClass.GetWarnings(CONTEXT));
	}

	@Test
	public void versionsNameTheirNodes() throws Exception {
		// LPdu 0 in [100, 500] and LPdu 1 in [1000, 2000] never overlap.
		String jobs = job(0, 100, "PREPARE_LPDU:0") + job(0, 1000, "PREPARE_LPDU:1");
		String lpdus = lpdu(0, 10, 64) + lpdu(1, 40, 64);

		// AUTOSAR 2.1 names the index and its reference after the virtual buffer, and leaves out
		// the reconfigurable LPdu 1.
		String asr21 = cluster("", jobs, lpdu(0, 10, 64) + lpdu(1, 40, 64).replace("false", "true"));
		// The ref name must be replaced before the index name, since "FrIfLPduIdx" is a prefix of
		// "FrIfLPduIdxRef" and would otherwise leave "FrIfVirtualBufferIdxRef".
		reconfig(asr21.replace("FrIfLPduIdxRef", "FrIfVirtualBufferRef").replace("FrIfLPduIdx", "FrIfVirtualBufferIdx"), 2, 1);
		assertGroups("#0 ", 1);

		// With 4.0 the timing names must carry the "FrIf" prefix; both LPdus are
		// non-reconfigurable, so both share one group.
		assertEquals(true, reconfig(cluster("FrIf", jobs, lpdus), 4, 0));
		assertGroups("#0 1 ", 1);

		// 3.0 is accepted with unprefixed names; 3.2 is refused with false and error 600.
		assertEquals(false, reconfig(cluster("", jobs, lpdus), 3, 2));
		assertEquals("\n\nError 600: Unsupported ASR version detected: 3.2", StatusClass.GetErrors(CONTEXT));
	}
}
