/*
 * Builds small Fr and FrIf configurations as XML text, loads them with HostJoin.start, runs
 * CheckClass.CheckConfiguration on the /Fr and /FrIf nodes and compares the messages StatusClass
 * then holds. The messages sit in StatusClass's static state and are read through the shared
 * CONTEXT, so each test reads them right after its check; a later check in the same test leaves
 * none of the earlier messages behind.
 */
package elnerix.tresos.flexray;

import static elnerix.tresos.flexray.HostJoin.CONTEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import elnerix.tresos.flexray.StatusClass.ErrorType;

import org.junit.Test;

public class CheckClassTest {

	/**
	 * Builds one Fr configuration with a single controller C. The type is the type attribute of
	 * SingleChannelModeEnabled; a non-BOOLEAN type such as STRING gives Error 503 even when the
	 * value is "true".
	 */
	private static String frConfig(String name, String channel, String wakeup, String type, String singleChannel) {
		return "<" + name + "><FrController><C><PChannels value='" + channel + "'/><PWakeupChannel value='" + wakeup +
				"'/><VendorSpecific><SingleChannelModeEnabled type='" + type + "' value='" + singleChannel +
				"'/></VendorSpecific></C></FrController></" + name + ">";
	}

	/**
	 * The reference is /Fr/ plus frConfigPath plus /FrController/C, so it resolves only when
	 * frConfigPath names a configuration made by frConfig; lpdus and frameTriggerings go in as raw
	 * XML.
	 */
	private static String frIfController(String name, String frConfigPath, String lpdus, String frameTriggerings) {
		return "<" + name + "><FrIfFrCtrlRef ref='/Fr/" + frConfigPath + "/FrController/C'/><FrIfLPdu>" + lpdus +
				"</FrIfLPdu><FrIfFrameTriggering>" + frameTriggerings + "</FrIfFrameTriggering></" + name + ">";
	}

	/**
	 * The structure reference points at the FrIfFrameStructure container, which check always
	 * creates, so it resolves even when no structure is given.
	 */
	private static String frameTriggering(String name, String channel) {
		return "<" + name + "><FrIfFrameStructureRef ref='/FrIf/FrIfConfig/K/FrIfFrameStructure'/><FrIfChannel value='" +
				channel + "'/></" + name + ">";
	}

	/**
	 * Every controller is placed under cluster L of config K, so the expected message paths start
	 * with K\L or FrIf\FrIfConfig\K.
	 */
	private static void check(String fr, String frIfControllers, String frameStructures) throws Exception {
		DCtxt root = HostJoin.start("<r><Fr>" + fr + "</Fr><FrIf><FrIfConfig><K><FrIfCluster><L><FrIfController>" +
				frIfControllers + "</FrIfController></L></FrIfCluster><FrIfFrameStructure>" + frameStructures +
				"</FrIfFrameStructure></K></FrIfConfig></FrIf></r>");
		CheckClass.CheckConfiguration(CONTEXT, root.find("/Fr"), root.find("/FrIf"));
	}

	@Test
	public void brokenReferencesAreReportedAndStopTheLaterChecks() throws Exception {
		// M0 is referenced by no controller, yet no Error 16 is expected: the broken references
		// stop the checks before configurations are matched to controllers.
		String unusedConfigs = "<FrMultipleConfiguration>" + frConfig("M0", "FR_CHANNEL_A", "FR_CHANNEL_A", "BOOLEAN", "false") +
				"</FrMultipleConfiguration>";
		check(unusedConfigs,
				frIfController("I0", "Nowhere", "<X><FrIfVBTriggeringRef ref='/missing'/></X>",
						"<T><FrIfFrameStructureRef ref='/missing'/></T>"),
				"<S><FrIfPdusInFrame><F><FrFrIfPduRef ref='/missing'/></F></FrIfPdusInFrame></S>");

		String controller = "\"FrIf\\FrIfConfig\\K\\FrIfCluster\\L\\FrIfController\\I0\\";
		assertEquals("\n\nError 18: " + controller + "FrIfLPdu\\X\" contains invalid reference to the frame triggering" +
				"\n\nError 23: " + controller + "FrIfFrameTriggering\\T\" contains invalid reference to the frame structure" +
				"\n\nError 17: " + controller + "FrIfFrCtrlRef\" contains invalid reference to the Fr Controller" +
				"\n\nError 24: \"FrIf\\FrIfConfig\\K\\FrIfFrameStructure\\S\\FrIfPdusInFrame\\F\" contains invalid reference to the FrIf Pdu configuration",
				StatusClass.GetErrors(CONTEXT));

		// A controller without any FrIfFrCtrlRef node gives Error 502 instead of the
		// invalid-reference Error 17.
		check(unusedConfigs, "<I0><FrIfLPdu/><FrIfFrameTriggering/></I0>", "");
		assertEquals("\n\nError 502: Node \"FrIfFrCtrlRef\" cannot be created in the \"CheckFrIfReferences()\" function",
				StatusClass.GetErrors(CONTEXT));
	}

	@Test
	public void eachFrConfigurationIsUsedByExactlyOneController() throws Exception {
		check("<FrMultipleConfiguration>" + frConfig("M0", "FR_CHANNEL_A", "FR_CHANNEL_A", "BOOLEAN", "false") +
				frConfig("M1", "FR_CHANNEL_A", "FR_CHANNEL_A", "BOOLEAN", "false") + "</FrMultipleConfiguration><Spare>" +
				frConfig("MX", "FR_CHANNEL_A", "FR_CHANNEL_A", "BOOLEAN", "false") + "</Spare>",
				frIfController("I0", "FrMultipleConfiguration/M0", "", "") +
				frIfController("I1", "FrMultipleConfiguration/M0", "", "") +
				frIfController("I2", "Spare/MX", "", ""), "");

		// The messages are matched with contains, so their order is left open. MX lies outside
		// FrMultipleConfiguration and is reported as not found, M1 is used by no controller and M0
		// by two.
		String errors = (String) StatusClass.GetErrors(CONTEXT);
		assertEquals(3, StatusClass.GetErrorsCount(CONTEXT));
		assertTrue(errors, errors.contains("\n\nError 504: Fr configuration \"MX\" was not found during processing"));
		assertTrue(errors, errors.contains("\n\nError 16: Fr configuration \"M1\" - there is no FrIf configuration assigned"));
		assertTrue(errors, errors.contains("\n\nError 21: Fr CC in the Fr configuration \"M0\" is referenced more that once:\nK\\L\\I0\nK\\L\\I1"));
	}

	@Test
	public void singleChannelModeChecksTheChannels() throws Exception {
		// M0 pairs single channel mode with both channels, M1 uses channel A with wakeup channel
		// B, and M2 gives its flag a STRING type. T1 on channel B under M1's channel A draws only
		// a warning.
		check("<FrMultipleConfiguration>" + frConfig("M0", "FR_CHANNEL_AB", "FR_CHANNEL_A", "BOOLEAN", "true") +
				frConfig("M1", "FR_CHANNEL_A", "FR_CHANNEL_B", "BOOLEAN", "true") +
				frConfig("M2", "FR_CHANNEL_A", "FR_CHANNEL_A", "STRING", "true") + "</FrMultipleConfiguration>",
				frIfController("I0", "FrMultipleConfiguration/M0", "", frameTriggering("T0", "FRIF_CHANNEL_AB")) +
				frIfController("I1", "FrMultipleConfiguration/M1", "", frameTriggering("T1", "FRIF_CHANNEL_B")) +
				frIfController("I2", "FrMultipleConfiguration/M2", "", ""), "");

		assertEquals("\n\nError 1: M0/C: FR_CHANNEL_AB cannot be used in single channel mode" +
				"\n\nError 20: K/L/I0/T0: channel FRIF_CHANNEL_AB cannot be used, because single channel mode is selected." +
				"\n\nError 19: M1/C: FR_CHANNEL_AB cannot be used in single channel mode" +
				"\n\nError 503: Boolean value expected", StatusClass.GetErrors(CONTEXT));
		assertEquals("\n\nWarning 108: K/L/I1/T1: channel is not consistent with channel used in CC.",
				StatusClass.GetWarnings(CONTEXT));
	}

	@Test
	public void missingModuleIsReportedAfterTheOldMessagesAreCleared() throws Exception {
		// With no Fr node, root.find("/Fr") returns null, so the call must fail with Error 501
		// alone; the error stored just before must not appear.
		DCtxt root = HostJoin.start("<r><FrIf/></r>");
		StatusClass.StoreError(ErrorType.eCCWrongChannel, "left from before");

		assertEquals(false, CheckClass.CheckConfiguration(CONTEXT, root.find("/Fr"), root.find("/FrIf")));
		assertEquals("\n\nError 501: Function CheckConfiguration() has some invalid arguments", StatusClass.GetErrors(CONTEXT));
	}
}
